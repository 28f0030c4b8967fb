/*
 * Tests the web element finder attached to a WebView in a Robolectric activity. Each test issues
 * requests and answers them by calling, directly, the object the finder registered as the
 * PlotlineNative JavaScript interface, as page script would. The test class is itself the result
 * listener: every callback appends its argument to results, so assertions read answers by order of
 * arrival. Before each test the finder's static instance is cleared and the library is initialized
 * against the base class's server.
 */
package so.plotline.insights.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.RectF;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.Plotline;
import so.plotline.insights.ServerTestBase;

@RunWith(RobolectricTestRunner.class)
public class WebElementFinderTest extends ServerTestBase implements WebElementFinder.ResultListener {

    /**
     * Callback values in arrival order. A null position is stored too, so each index matches the
     * request that produced it.
     */
    private final List<Object> results = new ArrayList<>();
    private ActivityController<FragmentActivity> controller;
    private WebView webView;
    private WebElementFinder.NativeBridge page;

    @Before
    public void attachWebView() throws Exception {
        // Resets the finder's static instance before init and initialize run, as the base class
        // does for the library's other statics.
        WebElementFinder.instance = null;
        init();
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        webView = new WebView(controller.get());
        controller.get().setContentView(webView);
        WebElementFinder.getInstance().initialize(webView, controller.get());
        // Taken from the WebView's shadow, so the tests call the same methods that page JavaScript
        // reaches through the PlotlineNative interface.
        page = (WebElementFinder.NativeBridge) shadowOf(webView).getJavascriptInterface("PlotlineNative");
    }

    @Override
    public void onAllElements(JSONArray elements) {
        results.add(elements);
    }

    @Override
    public void onViewPosition(RectF rect) {
        results.add(rect);
    }

    @Override
    public void onViewsPresent(List<ElementSearchObject> elementSearchObjectsPresent) {
        results.add(elementSearchObjectsPresent);
    }

    /** The id of the one pending request, after checking that the loaded script carries it. */
    private String pendingRequest() throws Exception {
        // Queued work must run first, so that the script is loaded into the WebView before the
        // pending id and the last URL are read.
        settle();
        // Takes the first key, so exactly one request must be pending. Each test answers a request
        // before it issues the next one.
        String requestId = WebElementFinder.getInstance().listeners.keySet().iterator().next();
        String url = shadowOf(webView).getLastLoadedUrl();
        // Ties the id to the injected javascript: URL, so an answer sent with this id is one the
        // page would have echoed back.
        assertTrue(url.startsWith("javascript:") && url.contains(requestId + ", JSON.stringify"));
        return requestId;
    }

    @Test
    public void pageIsActiveWhileItsActivityIsResumed() {
        // The page key is "a:" followed by the activity's local class name.
        assertEquals("a:" + controller.get().getLocalClassName(), WebElementFinder.getInstance().currentPage);
        assertTrue(WebElementFinder.isCurrentPageActive());
        controller.pause();
        // Pausing this activity and resuming another is what the test uses to make the page count
        // as inactive.
        Robolectric.buildActivity(Activity.class).setup();
        assertFalse(WebElementFinder.isCurrentPageActive());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void requestsAreAnsweredThroughTheBridge() throws Exception {
        WebElementFinder.findAllElements(this);
        // The answer is written with unquoted names, which org.json's lenient parsing accepts; the
        // listener still receives "pay".
        page.allElements(pendingRequest(), "[{clientElementId: pay}]");
        assertEquals("pay", ((JSONArray) results.get(0)).getJSONObject(0).getString("clientElementId"));

        WebElementFinder.findElementPosition("shop.example", "pay", this);
        // The xhdpi qualifier gives density 2, so the page's box is scaled. Left is 10*2 = 20, top
        // is 5*2 = 10, right is (10+50)*2 = 120 and bottom is (5+20)*2 = 50.
        page.viewPosition(pendingRequest(), "{x: 10, y: 5, width: 50, height: 20}");
        WebElementFinder.findElementPosition("shop.example", "gone", this);
        // An empty answer reaches onViewPosition as null, which is checked at results index 2.
        page.viewPosition(pendingRequest(), "");
        settle();
        assertEquals(new RectF(20, 10, 120, 50), results.get(1));
        assertNull(results.get(2));

        List<ElementSearchObject> wanted = List.of(new ElementSearchObject(new JSONObject("{clientFragmentId: shop.example, clientElementId: pay}")));
        WebElementFinder.checkElementsPresent(wanted, this);
        page.areViewsPresentJS(pendingRequest(), "[{clientFragmentId: shop.example, clientElementId: pay}]");
        assertEquals("pay", ((List<ElementSearchObject>) results.get(3)).get(0).clientElementId);

        // With eleven listeners already pending, a further findAllElements adds none, and the map
        // stays at 11.
        for (int i = 0; i < 11; i++) WebElementFinder.getInstance().listeners.put("held" + i, this);
        WebElementFinder.findAllElements(this);
        assertEquals(11, WebElementFinder.getInstance().listeners.size());
    }

    @Test
    public void pageCallsReachTheLibrary() throws Exception {
        // The properties arrive as JSON text, and the event is sent to /events/register. The
        // one-argument track below takes the same path.
        page.track("Web Signup", "{\"plan\": \"pro\"}");
        page.identify("{\"plan\": \"pro\"}");
        page.logMessage("hello from the page");
        settle();
        assertEquals("Web Signup", server.bodies("/events/register").get(0).getString("eventName"));
        assertEquals("pro", server.bodies("/identify").get(0).getJSONObject("attributes").getString("plan"));
        assertTrue(ShadowLog.getLogsForTag("Plotline").stream().anyMatch(l -> l.msg.equals("hello from the page")));
        // The page's visibility check follows setStudyShown on the library instance.
        assertFalse(page.isPlotlineVisible());
        Plotline.getInstance().setStudyShown(true);
        assertTrue(page.isPlotlineVisible());
        page.track("Web Logout");
        settle();
        assertEquals("Web Logout", server.bodies("/events/register").get(1).getString("eventName"));
    }
}
