package so.plotline.insights.JsonPatch.operation;

import com.google.gson.JsonElement;

import so.plotline.insights.JsonPatch.JsonPointer;

/**
 * Removes the value at from and adds it at path; moving into one's own child fails at the add.
 */
public class MoveOperation extends PatchOperation {

    private final JsonPointer from;

    public MoveOperation(JsonPointer from, JsonPointer path) {
        super("move", path);
        this.from = from;
    }

    @Override
    public void apply(PatchContext context) {
        JsonElement value = new RemoveOperation(from).remove(context);
        new AddOperation(path, value).apply(context);
    }
}
