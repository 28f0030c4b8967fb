package so.plotline.insights.JsonPatch.operation;

import com.google.gson.JsonElement;

/**
 * The document being patched; an operation on the root pointer swaps it for a new one.
 */
public class PatchContext {

    private JsonElement root;

    public PatchContext(JsonElement root) {
        this.root = root;
    }

    public JsonElement getRoot() {
        return root;
    }

    public void setRoot(JsonElement root) {
        this.root = root;
    }
}
