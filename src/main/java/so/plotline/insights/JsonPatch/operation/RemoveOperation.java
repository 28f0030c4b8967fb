package so.plotline.insights.JsonPatch.operation;

import com.google.gson.JsonElement;

import so.plotline.insights.JsonPatch.JsonPointer;

/**
 * Removes an existing object member or array element; the root cannot be removed.
 */
public class RemoveOperation extends PatchOperation {

    public RemoveOperation(JsonPointer path) {
        super("remove", path);
    }

    @Override
    public void apply(PatchContext context) {
        remove(context);
    }

    /**
     * Removes the target and returns it.
     */
    JsonElement remove(PatchContext context) {
        if (path.isRoot()) throw new IllegalArgumentException("Cannot remove the root");
        JsonElement removed = path.get(context.getRoot());
        JsonElement parent = path.parent(context.getRoot());
        if (parent.isJsonArray()) {
            parent.getAsJsonArray().remove(Integer.parseInt(path.last()));
        } else {
            parent.getAsJsonObject().remove(path.last());
        }
        return removed;
    }
}
