package so.plotline.insights.JsonPatch.operation;

import so.plotline.insights.JsonPatch.JsonPointer;

/**
 * One RFC 6902 operation; its fields are serialised as the patch entry by JsonPatch.toString().
 */
public abstract class PatchOperation {

    protected final String op;
    protected final JsonPointer path;

    protected PatchOperation(String op, JsonPointer path) {
        this.op = op;
        this.path = path;
    }

    public abstract void apply(PatchContext context);
}
