/*
 * Holds an ordered list of patch operations parsed from a JSON array of objects with op, path and,
 * depending on op, value or from. It applies them to a Gson tree. parse builds the list; apply
 * runs each operation in order against a shared PatchContext over a copy of the input. toString
 * writes the list back out with pointers serialized through JsonPointerAdapter.
 */
package so.plotline.insights.JsonPatch;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.LinkedList;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.JsonPatch.gson.JsonPointerAdapter;
import so.plotline.insights.JsonPatch.operation.AddOperation;
import so.plotline.insights.JsonPatch.operation.MoveOperation;
import so.plotline.insights.JsonPatch.operation.PatchContext;
import so.plotline.insights.JsonPatch.operation.PatchOperation;
import so.plotline.insights.JsonPatch.operation.RemoveOperation;
import so.plotline.insights.JsonPatch.operation.ReplaceOperation;

public class JsonPatch extends LinkedList<PatchOperation> {

    /**
     * Any parse error, such as non-array input or an entry without op or path, is logged and
     * yields null rather than a partial patch. Ops other than add, remove, replace and move are
     * skipped, so [{"op":"test","path":"/a"}] gives an empty patch.
     */
    public static JsonPatch parse(String json) {
        try {
            JsonPatch jsonPatch = new JsonPatch();
            JsonParser jsonParser = new JsonParser();
            JsonArray jsonArray = jsonParser.parse(json).getAsJsonArray();
            for (JsonElement jsonElement : jsonArray) {
                String opString = jsonElement.getAsJsonObject().getAsJsonPrimitive("op").getAsString();
                JsonPointer jsonPointer = new JsonPointer(jsonElement.getAsJsonObject().getAsJsonPrimitive("path").getAsString());
                // Unknown operations are skipped
                switch (opString) {
                    case "add":
                        // A missing value key gives Java null, which is passed to the operation as
                        // it is.
                        JsonElement value = jsonElement.getAsJsonObject().get("value");
                        jsonPatch.add(new AddOperation(jsonPointer, value));
                        break;
                    case "remove":
                        jsonPatch.add(new RemoveOperation(jsonPointer));
                        break;
                    case "replace":
                        value = jsonElement.getAsJsonObject().get("value");
                        jsonPatch.add(new ReplaceOperation(jsonPointer, value));
                        break;
                    case "move":
                        // from is the source and path the target, and the constructor takes them
                        // in that order.
                        JsonPointer from = new JsonPointer(jsonElement.getAsJsonObject().getAsJsonPrimitive("from").getAsString());
                        jsonPatch.add(new MoveOperation(from, jsonPointer));
                        break;
                }
            }
            return jsonPatch;
        } catch (Exception exception) {
            DebugHelper.logException(exception);
            return null;
        }
    }

    public JsonElement apply(JsonElement node) {

        // Work on a deep copy so the original is left untouched
        JsonParser jsonParser = new JsonParser();
        node = jsonParser.parse(node.toString());
        PatchContext context = new PatchContext(node);
        // Operations run in list order, each seeing the changes made by earlier ones; an exception
        // from any of them propagates with only the copy partly changed.
        for (PatchOperation patchOperation : this) {
            patchOperation.apply(context);
        }
        return context.getRoot();
    }

    @Override
    public String toString() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        JsonPointerAdapter jsonPointerAdapter = new JsonPointerAdapter();
        // Registering the adapter makes each operation's JsonPointer fields serialize through it
        // instead of by reflection.
        gsonBuilder.registerTypeAdapter(JsonPointer.class, jsonPointerAdapter);
        Gson gson = gsonBuilder.create();
        return gson.toJson(this);
    }

}
