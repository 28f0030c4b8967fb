package so.plotline.insights.JsonPatch.operation;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import java.util.List;

import so.plotline.insights.JsonPatch.JsonPointer;

/**
 * Sets an object member, inserts into an array at an index or at "-" (the end), or replaces the root.
 */
public class AddOperation extends PatchOperation {

    private final JsonElement value;

    public AddOperation(JsonPointer path, JsonElement value) {
        super("add", path);
        this.value = value == null ? JsonNull.INSTANCE : value;
    }

    @Override
    public void apply(PatchContext context) {
        // A copy keeps later operations from mutating this patch's value
        JsonElement copy = value.deepCopy();
        if (path.isRoot()) {
            context.setRoot(copy);
            return;
        }
        JsonElement parent = path.parent(context.getRoot());
        String token = path.last();
        if (parent.isJsonObject()) {
            parent.getAsJsonObject().add(token, copy);
        } else if (parent.isJsonArray()) {
            List<JsonElement> list = parent.getAsJsonArray().asList();
            list.add(token.equals("-") ? list.size() : JsonPointer.index(token, list.size()), copy);
        } else {
            throw new IllegalArgumentException("Cannot add to a primitive at " + path);
        }
    }
}
