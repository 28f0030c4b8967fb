/*
 * Applies an RFC 6902 replace: it first looks up the target so that a missing one throws, then
 * swaps the root, or sets the member or array slot, to a fresh deep copy of the value.
 */
package so.plotline.insights.JsonPatch.operation;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import so.plotline.insights.JsonPatch.JsonPointer;

/**
 * Replaces an existing value, or the root, with a new one.
 */
public class ReplaceOperation extends PatchOperation {

    private final JsonElement value;

    public ReplaceOperation(JsonPointer path, JsonElement value) {
        super("replace", path);
        this.value = value == null ? JsonNull.INSTANCE : value;
    }

    @Override
    public void apply(PatchContext context) {
        path.get(context.getRoot()); // throws when the target is missing
        if (path.isRoot()) {
            context.setRoot(value.deepCopy());
            return;
        }
        JsonElement parent = path.parent(context.getRoot());
        if (parent.isJsonArray()) {
            // The lookup above has already checked this index, so set stays within the array.
            parent.getAsJsonArray().set(Integer.parseInt(path.last()), value.deepCopy());
        } else {
            parent.getAsJsonObject().add(path.last(), value.deepCopy());
        }
    }
}
