/*
 * Checks JsonPatch parsing and application on Gson trees. The cases are a six-step patch mixing
 * add, replace, remove and move with escaped pointer tokens, whole-document pointers, rejected
 * patches, and a round trip through toString. Results are compared with Gson's structural equals.
 */
package so.plotline.insights.JsonPatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonPatchTest {

    private static final String DOC = "{\"a\":{\"b\":1},\"list\":[1,2],\"x/y\":1,\"m~n\":2,\"old\":true}";
    /**
     * Steps run in order. "/list/1" inserts before index 1, giving [1,5,2], and "/list/-" then
     * appends, giving [1,5,2,3]. "~1" reads as "/" and "~0" as "~", so x/y is replaced and m~n is
     * removed. The move takes old out of the root and puts it under a.
     */
    private static final String PATCH = "[{\"op\":\"add\",\"path\":\"/a/c\",\"value\":2},"
            + "{\"op\":\"add\",\"path\":\"/list/1\",\"value\":5},{\"op\":\"add\",\"path\":\"/list/-\",\"value\":3},"
            + "{\"op\":\"replace\",\"path\":\"/x~1y\",\"value\":\"s\"},{\"op\":\"remove\",\"path\":\"/m~0n\"},"
            + "{\"op\":\"move\",\"from\":\"/old\",\"path\":\"/a/moved\"}]";

    private static JsonElement json(String text) {
        return JsonParser.parseString(text);
    }

    private static JsonElement apply(String patch, String doc) {
        return JsonPatch.parse(patch).apply(json(doc));
    }

    @Test
    public void appliesOperationsInOrderWithoutTouchingInput() {
        JsonElement input = json(DOC);
        JsonElement result = JsonPatch.parse(PATCH).apply(input);
        assertEquals(json("{\"a\":{\"b\":1,\"c\":2,\"moved\":true},\"list\":[1,5,2,3],\"x/y\":\"s\"}"), result);
        // The parsed input is still equal to DOC, so apply must not alter the tree it is given.
        assertEquals(json(DOC), input);
    }

    @Test
    public void rootPointerReplacesDocument() {
        // An empty path points at the root, so add, replace and move each substitute the whole
        // document.
        assertEquals(json("[1]"), apply("[{\"op\":\"add\",\"path\":\"\",\"value\":[1]}]", "{}"));
        assertEquals(json("\"s\""), apply("[{\"op\":\"replace\",\"path\":\"\",\"value\":\"s\"}]", "{\"a\":1}"));
        assertEquals(json("{\"b\":2}"), apply("[{\"op\":\"move\",\"from\":\"/a\",\"path\":\"\"}]", "{\"a\":{\"b\":2}}"));
    }

    @Test
    public void rejectsInvalidPatches() {
        // parse returns null both for truncated JSON and for an operation that has no path.
        assertNull(JsonPatch.parse("[{\"op\":"));
        assertNull(JsonPatch.parse("[{\"op\":\"add\",\"value\":1}]"));
        assertEquals(json("{\"a\":1}"), apply("[{\"op\":\"copy\",\"from\":\"/a\",\"path\":\"/b\"},"
                + "{\"op\":\"test\",\"path\":\"/a\",\"value\":2}]", "{\"a\":1}"));
        // Removing a missing member, or replacing past the end of an array, throws a
        // RuntimeException.
        assertThrows(RuntimeException.class, () -> apply("[{\"op\":\"remove\",\"path\":\"/b\"}]", "{\"a\":1}"));
        assertThrows(RuntimeException.class, () -> apply("[{\"op\":\"replace\",\"path\":\"/a/5\",\"value\":1}]", "{\"a\":[]}"));
    }

    @Test
    public void toStringParsesBackToSamePatch() {
        JsonPatch patch = JsonPatch.parse(PATCH);
        assertEquals(patch.apply(json(DOC)), JsonPatch.parse(patch.toString()).apply(json(DOC)));
    }
}
