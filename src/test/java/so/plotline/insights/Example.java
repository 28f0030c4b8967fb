package so.plotline.insights;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import so.plotline.insights.Modal.StudyModal;

/**
 * The example: Robolectric is the Android host and the base class has started the server
 * stand-in and set ApiClient.baseUrl. Run with: mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example extends ServerTestBase {

    @Test
    public void run() throws Exception {
        Plotline.track("App Opened", new JSONObject().put("source", "launcher"));
        Plotline.init(RuntimeEnvironment.getApplication(), "example-key", "user-42");
        settle();
        Robolectric.buildActivity(FragmentActivity.class).setup();

        // A purchase over 100 makes the composite "Big Purchase", which study s1 listens to
        Plotline.track("Purchase", new JSONObject().put("amount", 150));
        settle();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

        answer("Hard", null);
        answer("Next", "Show the total earlier");
        answer("Close", null);
        settle();
        System.out.println("Server received:");
        for (JSONObject request : server.requests) {
            System.out.println("  " + request.getString("path") + " " + request.getJSONObject("body"));
        }
    }

    /** Prints the study's screen, types the text if any, and clicks the button. */
    private static void answer(String button, String text) {
        ViewGroup layout = (ViewGroup) StudyModal.current.dialog.findViewById(android.R.id.content);
        layout = (ViewGroup) layout.getChildAt(0);
        View clicked = null;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (view instanceof EditText) ((EditText) view).setText(text);
            else if (view instanceof Button) System.out.println("Study shows button: " + ((Button) view).getText());
            else if (view instanceof TextView) System.out.println("Study shows: " + ((TextView) view).getText());
            if (view instanceof Button && ((Button) view).getText().toString().equals(button)) clicked = view;
        }
        if (text != null) System.out.println("Typed: " + text);
        System.out.println("Clicked: " + button);
        clicked.performClick();
    }
}
