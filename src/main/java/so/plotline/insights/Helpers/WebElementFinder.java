/*
 * Locates HTML elements inside a WebView by injecting JavaScript and getting results back through
 * a JavaScript interface. A shared singleton holds the WebView, the screen name it was attached
 * under, and a map of pending listeners keyed by a random request id. Each static query method
 * stores its listener and posts a script. The script calls one bridge method with the same id,
 * which finds the listener, delivers the parsed result and removes the entry. initialize must run
 * before any query, since queries use the stored WebView and the scripts' callbacks need the
 * registered bridge.
 */
package so.plotline.insights.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.DpConverter;
import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.Plotline;

public class WebElementFinder {

    public static WebElementFinder instance = null;
    public boolean enabled = false;
    public WebView webView;
    /**
     * Set by attach to "a:" plus the activity's local class name, and compared in
     * isCurrentPageActive.
     */
    public String currentPage = "";
    // Pending JS requests, keyed by request id, waiting for a callback from the page
    public Map<String, ResultListener> listeners = Collections.synchronizedMap(new HashMap<>());

    public static WebElementFinder getInstance() {
        if (instance == null) {
            instance = new WebElementFinder();
        }
        return instance;
    }

    /**
     * Returns a decimal string from 0 to 9999999, such as "4821", used both as the map key and as
     * the id the script echoes back.
     */
    public static String generateRequestId() {
        SecureRandom random = new SecureRandom();
        return String.valueOf(random.nextInt(10000000));
    }

    /**
     * True only when lookups are enabled and the screen recorded at attach equals the app-level
     * singleton's current page, for example "a:MainActivity" on both sides.
     */
    public static boolean isCurrentPageActive() {
        return WebElementFinder.getInstance().isEnabled() && WebElementFinder.getInstance().currentPage.equals(Plotline.getInstance().getCurrentPage());
    }

    public static void findAllElements(final ResultListener listener) {
        // The size check below lets up to eleven entries be pending; a twelfth request returns at
        // once and its listener is never called.
        final String requestId = generateRequestId();
        // Drop the request when too many are still pending
        if (WebElementFinder.getInstance().listeners.size() > 10) return;
        // Stored before the script is posted, so the entry is already in the map however quickly
        // the page answers.
        getInstance().listeners.put(requestId, listener);
        // Posting moves the loadUrl call onto the WebView's UI thread, so this method can be
        // called from any thread.
        getInstance().webView.post(new Runnable() {
            @Override
            public void run() {
                // The script keeps each element with an id and a nonzero box lying fully inside
                // the viewport, with 1px slack at the bottom and right. It tags each element with
                // the page hostname and passes the list to allElements as a JSON string, with
                // positions as rounded viewport pixels.
                String js = "javascript:(function() { " +
                        "var url = new URL(window.location.href);" +
                        "var hostname = url.hostname;" +
                        "var elements = document.getElementsByTagName('*');" +
                        "function isHidden(el) {" +
                        "var rect = el.getBoundingClientRect(); " +
                        "return (el.offsetParent === null || rect.width == 0 || rect.height == 0 || !el.id || rect.top < 0 || rect.left < 0 " +
                        "|| rect.bottom > (window.innerHeight || document.documentElement.clientHeight) + 1 || rect.right > (window.innerWidth || document.documentElement.clientWidth) + 1)};" +
                        "var elementsArray = [];" +
                        "for (var i = 0; i < elements.length; i++) {" +
                        "var element = elements[i];" +
                        "var rect = element.getBoundingClientRect();" +
                        "var elementObject = {" +
                        "    'clientFragmentId':  hostname," +
                        "    'clientElementId': element.id," +
                        "    'position': {" +
                        "        'x': Math.round(rect.left)," +
                        "        'y': Math.round(rect.top)," +
                        "        'width': Math.round(rect.width)," +
                        "        'height': Math.round(rect.height)," +
                        "     }" +
                        "};" +
                        "if (!isHidden(element)) elementsArray.push(elementObject);" +
                        "}" +
                        "window.PlotlineNative.allElements(" + requestId + ", JSON.stringify(elementsArray));" +
                        "})()";
                getInstance().webView.loadUrl(js);
            }
        });
    }

    /**
     * Answers through viewPosition with an empty string when the page hostname differs from
     * clientFragmentId or the element is missing or hidden; otherwise it answers with the
     * element's rounded box.
     */
    public static void findElementPosition(String clientFragmentId, String clientElementId, final ResultListener listener) {
        final String requestId = generateRequestId();
        if (WebElementFinder.getInstance().listeners.size() > 10) return;
        WebElementFinder.getInstance().listeners.put(requestId, listener);
        WebElementFinder.getInstance().webView.post(new Runnable() {
            @Override
            public void run() {
                // JSONObject.quote escapes quotes and backslashes, so each id is embedded as a
                // proper JavaScript string literal.
                String js = "javascript:(function() { " +
                        "var url = new URL(window.location.href);" +
                        "var hostname = url.hostname;" +
                        "function isHidden(el) {" +
                        "var rect = el.getBoundingClientRect(); " +
                        "return (el.offsetParent === null || rect.width == 0 || rect.height == 0 || !el.id || rect.top < 0 || rect.left < 0 " +
                        "|| rect.bottom > (window.innerHeight || document.documentElement.clientHeight) + 1 || rect.right > (window.innerWidth || document.documentElement.clientWidth) + 1)};" +
                        "if (hostname !== " + JSONObject.quote(clientFragmentId) + ") {" +
                        "window.PlotlineNative.viewPosition('" + requestId + "', \"\"); " +
                        "return;" +
                        "}" +
                        "var element = document.getElementById(" + JSONObject.quote(clientElementId) + ");" +
                        "if (!element || isHidden(element)) {" +
                        "window.PlotlineNative.viewPosition('" + requestId + "', \"\"); " +
                        "return;" +
                        "}" +
                        "var rect = element.getBoundingClientRect();" +
                        "var position = {" +
                        "        'x': Math.round(rect.left)," +
                        "        'y': Math.round(rect.top)," +
                        "        'width': Math.round(rect.width)," +
                        "        'height': Math.round(rect.height)," +
                        "};" +
                        "window.PlotlineNative.viewPosition(" + requestId + ", JSON.stringify(position));" +
                        "})()";
                WebElementFinder.getInstance().webView.loadUrl(js);
            }
        });
    }

    /**
     * The search objects are serialized on the caller's thread and embedded directly as a
     * JavaScript array literal. The page returns the items whose hostname matches and whose
     * element exists and is not hidden.
     */
    public static void checkElementsPresent(List<ElementSearchObject> elementSearchObjects, final ResultListener listener) {
        final String requestId = generateRequestId();
        if (WebElementFinder.getInstance().listeners.size() > 10) return;
        WebElementFinder.getInstance().listeners.put(requestId, listener);
        final JSONArray elementsArray = new JSONArray();
        for (ElementSearchObject obj: elementSearchObjects) {
            elementsArray.put(obj.toJSON());
        }
        getInstance().webView.post(new Runnable() {
            @Override
            public void run() {
                String js = "javascript:(function() { " +
                        "function isHidden(el) {" +
                        "var rect = el.getBoundingClientRect(); " +
                        "return (el.offsetParent === null || rect.width == 0 || rect.height == 0 || !el.id || rect.top < 0 || rect.left < 0 " +
                        "|| rect.bottom > (window.innerHeight || document.documentElement.clientHeight) + 1 || rect.right > (window.innerWidth || document.documentElement.clientWidth) + 1)};" +
                        "var url = new URL(window.location.href);" +
                        "var hostname = url.hostname;" +
                        "var elementSearchObjects = " + elementsArray.toString() + ";" +
                        "var elementSearchObjectsPresent = [];" +
                        "for (let i = 0; i < elementSearchObjects.length; i++) {" +
                        "   var searchObj = elementSearchObjects[i];" +
                        "   if (searchObj.clientFragmentId !== hostname) continue;" +
                        "   var element = document.getElementById(searchObj.clientElementId);" +
                        "   if (!element || isHidden(element)) continue;" +
                        "       elementSearchObjectsPresent.push(searchObj);" +
                        "}" +
                        " window.PlotlineNative.areViewsPresentJS(" + requestId + ", JSON.stringify(elementSearchObjectsPresent));" +
                        "})()";
                getInstance().webView.loadUrl(js);
            }
        });
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * When no activity is passed, one is found by unwrapping the WebView's context.
     */
    public void attach(WebView webView, Activity activity) {
        this.webView = webView;
        if (activity == null) activity = findActivity(webView);
        this.currentPage = "a:" + activity.getLocalClassName();
    }

    /**
     * Stores the WebView, enables lookups and registers the bridge under the name the injected
     * scripts call.
     */
    public void initialize(WebView webView, Activity activity) {
        getInstance().attach(webView, activity);
        getInstance().setEnabled(true);
        getInstance().webView.addJavascriptInterface(new NativeBridge(webView.getContext()), "PlotlineNative");
    }

    /**
     * Follows getBaseContext through nested ContextWrappers until it reaches an Activity, and
     * returns null if it reaches a context that is not a wrapper first.
     */
    public final Activity findActivity(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    // Exposed to page scripts as window.PlotlineNative
    public class NativeBridge {
        public Context context;

        public NativeBridge(Context context) {
            this.context = context;
        }

        /**
         * Bridge methods run on the WebView's JavaScript thread, so onAllElements is called there
         * and not on the main thread. The entry is removed after parsing whether or not the JSON
         * was valid.
         */
        @JavascriptInterface
        public void allElements(String requestId, String jsonString) {
            try {
                JSONArray results = new JSONArray(jsonString);
                if (listeners.containsKey(requestId) && listeners.get(requestId) != null) {
                    listeners.get(requestId).onAllElements(results);
                }
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
            if (listeners.containsKey(requestId)) listeners.remove(requestId);
        }

        @JavascriptInterface
        public void viewPosition(String requestId, final String jsonString) {
            // Unlike the other callbacks, this one hands off to the main looper. It captures the
            // listener first because the map entry is removed right after posting.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            if (listeners.containsKey(requestId) && listeners.get(requestId) != null) {
                final ResultListener l = listeners.get(requestId);
                mainHandler.post(() -> {
                    try {
                        // An empty string is the script's not-found signal and becomes a null
                        // rect.
                        if (!jsonString.equals("")) {
                            JSONObject position = new JSONObject(jsonString);
                            // Each field goes through dpToPx and is truncated to int. Right and
                            // bottom are the converted origin plus the converted size, so x mapped
                            // to 25 and width mapped to 100 give right 125.
                            int x = (int) DpConverter.dpToPx(position.getInt("x"));
                            int y = (int) DpConverter.dpToPx(position.getInt("y"));
                            int width = (int) DpConverter.dpToPx(position.getInt("width"));
                            int height = (int) DpConverter.dpToPx(position.getInt("height"));
                            l.onViewPosition(new RectF(x, y, x + width, y + height));
                        } else {
                            l.onViewPosition(null);
                        }
                    } catch (JSONException e) {
                        DebugHelper.logException(e);
                        // A malformed position is reported as null, so the listener still gets one
                        // answer.
                        l.onViewPosition(null);
                    }
                });
            }
            if (listeners.containsKey(requestId)) listeners.remove(requestId);
        }

        @JavascriptInterface
        public void areViewsPresentJS(String requestId, String jsonString) {
            // If any item fails to parse, the listener is not called at all, though the entry is
            // still removed.
            List<ElementSearchObject> elementSearchObjectsPresent = new ArrayList<>();
            try {
                JSONArray jsonArr = new JSONArray(jsonString);
                for (int i = 0; i< jsonArr.length(); i++) {
                    ElementSearchObject obj = new ElementSearchObject(jsonArr.getJSONObject(i));
                    elementSearchObjectsPresent.add(obj);
                }
                if (listeners.containsKey(requestId) && listeners.get(requestId) != null) {
                    listeners.get(requestId).onViewsPresent(elementSearchObjectsPresent);
                }
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
            if (listeners.containsKey(requestId)) listeners.remove(requestId);
        }

        @JavascriptInterface
        public void logMessage(String message) {
            Log.d("Plotline", message);
        }

        @JavascriptInterface
        public boolean isPlotlineVisible() {
            // Lets page scripts read the app-level singleton's study-shown flag.
            return Plotline.getInstance().getStudyShown();
        }

        @JavascriptInterface
        public void track(String eventName) {
            Plotline.track(eventName);
        }

        /**
         * props must be a JSON object string; invalid JSON is logged and no event is sent.
         */
        @JavascriptInterface
        public void track(String eventName, String props) {
            try {
                JSONObject jsonProps = new JSONObject(props);
                Plotline.track(eventName, jsonProps);
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }

        @JavascriptInterface
        public void identify(String props) {
            // Invalid JSON is logged and identify is not called.
            try {
                JSONObject jsonProps = new JSONObject(props);
                Plotline.identify(jsonProps);
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }

    }

    /**
     * One listener type serves all three queries, and each request triggers only the callback that
     * matches its query.
     */
    public interface ResultListener {
        void onAllElements(JSONArray elements);
        void onViewPosition(RectF rect);
        void onViewsPresent(List<ElementSearchObject> elementSearchObjectsPresent);
    }

}
