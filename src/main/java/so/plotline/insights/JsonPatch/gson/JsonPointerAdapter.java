/*
 * A Gson TypeAdapter in which null maps to JSON null both ways; reading passes the string to the
 * JsonPointer constructor, which throws IllegalArgumentException for a nonempty path not starting
 * with "/".
 */
package so.plotline.insights.JsonPatch.gson;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import so.plotline.insights.JsonPatch.JsonPointer;

/**
 * Writes a JsonPointer as its path string and reads one back from it.
 */
public class JsonPointerAdapter extends TypeAdapter<JsonPointer> {

    @Override
    public void write(JsonWriter out, JsonPointer pointer) throws IOException {
        out.value(pointer == null ? null : pointer.toString());
    }

    @Override
    public JsonPointer read(JsonReader in) throws IOException {
        // The null token must be consumed here, or the reader stays on it.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return new JsonPointer(in.nextString());
    }
}
