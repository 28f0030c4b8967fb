package so.plotline.insights.JsonPatch;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * An RFC 6901 pointer such as "/a/0": "" is the whole document, "~1" stands for "/" and "~0" for "~".
 */
public class JsonPointer {

    private final String path;
    private final List<String> tokens = new ArrayList<>();

    public JsonPointer(String path) {
        if (!path.isEmpty() && !path.startsWith("/")) {
            throw new IllegalArgumentException("Invalid JSON pointer: " + path);
        }
        this.path = path;
        if (path.isEmpty()) return;
        for (String token : path.substring(1).split("/", -1)) {
            tokens.add(token.replace("~1", "/").replace("~0", "~"));
        }
    }

    public boolean isRoot() {
        return tokens.isEmpty();
    }

    /**
     * The unescaped last member name or array index.
     */
    public String last() {
        return tokens.get(tokens.size() - 1);
    }

    /**
     * Returns the container of the target, throwing when any step on the way is missing.
     */
    public JsonElement parent(JsonElement root) {
        JsonElement node = root;
        for (String token : tokens.subList(0, tokens.size() - 1)) {
            node = child(node, token);
        }
        return node;
    }

    /**
     * Returns the target, throwing when it is missing.
     */
    public JsonElement get(JsonElement root) {
        return isRoot() ? root : child(parent(root), last());
    }

    /**
     * Parses an array index (digits, no leading zero) of at most max.
     */
    public static int index(String token, int max) {
        if (!token.matches("0|[1-9][0-9]{0,8}") || Integer.parseInt(token) > max) {
            throw new IndexOutOfBoundsException("Invalid array index " + token);
        }
        return Integer.parseInt(token);
    }

    private JsonElement child(JsonElement node, String token) {
        JsonElement child = null;
        if (node.isJsonObject()) {
            child = node.getAsJsonObject().get(token);
        } else if (node.isJsonArray()) {
            child = node.getAsJsonArray().get(index(token, node.getAsJsonArray().size() - 1));
        }
        if (child == null) throw new IllegalArgumentException("No value at " + path);
        return child;
    }

    @Override
    public String toString() {
        return path;
    }
}
