/*
 * Runs the campaign paths under Robolectric against the recording test server: a study shown as a
 * dialog and answered, cases where a study cannot show, the session limit, flow and journey
 * triggering, a running flow closing an open study, and finding an activity to host a study. Each
 * test edits the server data where it needs to, inits, tracks events, then calls settle or
 * waitSeconds so background and main-thread work finish before checking the recorded bodies, the
 * stores, StudyModal.current, logs and metric events.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerImpl;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import so.plotline.insights.Modal.StudyModal;
import so.plotline.insights.Models.QuestionFactory;

@RunWith(RobolectricTestRunner.class)
public class CampaignPathTest extends ServerTestBase {

    /** Refuses new windows while asked to, as the system does once the activity is gone. */
    @Implements(value = WindowManagerImpl.class, isInAndroidSdk = false)
    public static class RefusingWindowManager extends ShadowWindowManagerImpl {
        /**
         * Static so the test can switch refusal on and off without reaching the shadow instance;
         * the test sets it back to false after use.
         */
        static boolean refuse;

        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            // Throws before the window is added, so the dialog never appears.
            if (refuse) throw new WindowManager.BadTokenException("activity is gone");
            super.addView(view, params);
        }
    }

    private static List<View> views(View view) {
        List<View> all = new ArrayList<>();
        all.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.addAll(views(((ViewGroup) view).getChildAt(i)));
        }
        return all;
    }

    /**
     * The first TextView in the dialog whose text matches exactly, or null if there is none.
     */
    private static TextView withText(Dialog dialog, String text) {
        for (View view : views(dialog.getWindow().getDecorView())) {
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        }
        return null;
    }

    /**
     * Ids of the campaigns sent in the given /campaigns/trigger request, counting from 0.
     */
    private List<String> triggeredIds(int request) throws Exception {
        List<String> ids = new ArrayList<>();
        JSONArray campaigns = server.bodies("/campaigns/trigger").get(request).getJSONArray("campaigns");
        for (int i = 0; i < campaigns.length(); i++) ids.add(campaigns.getJSONObject(i).getString("id"));
        return ids;
    }

    /**
     * Settles first so delayed posts get queued, moves the main looper clock forward so posts
     * delayed up to that long run, then settles the work those posts start.
     */
    private static void waitSeconds(int seconds) throws Exception {
        settle();
        ShadowLooper.idleMainLooper(seconds * 1000L, java.util.concurrent.TimeUnit.MILLISECONDS);
        settle();
    }

    @Test
    public void studyShowsAndSendsAnswers() throws Exception {
        // A limit of 1, which showing the study must reach, as hasExceededFlowsLimit confirms once
        // the dialog is up.
        server.data.getJSONObject("init").put("sessionLimit", 1);
        init();
        Robolectric.buildActivity(FragmentActivity.class).setup();
        Plotline.track("Purchase", new JSONObject().put("amount", 150));
        settle();
        // The trigger reply alone shows nothing; the study opens only after the main looper
        // advances one second.
        assertNull(StudyModal.current);
        waitSeconds(1);
        Dialog dialog = StudyModal.current.dialog;
        assertTrue(dialog.isShowing());
        assertTrue(Plotline.getInstance().hasExceededFlowsLimit());
        // No other study is asked for while this one shows
        Plotline.track("Purchase", new JSONObject().put("amount", 200));
        settle();
        assertEquals(1, server.bodies("/campaigns/trigger").size());

        withText(dialog, "How was checkout?");
        // Easy answers the choice question q1, the text field answers q2, and Next sends both in
        // question order.
        withText(dialog, "Easy").performClick();
        ((EditText) views(dialog.getWindow().getDecorView()).stream().filter(v -> v instanceof EditText).findFirst().get()).setText("Nothing");
        withText(dialog, "Next").performClick();
        settle();
        JSONObject response = server.bodies("/studies/response").get(0);
        assertEquals("s1", response.getString("studyId"));
        assertEquals("[{\"questionId\":\"q1\",\"answer\":\"Easy\"},{\"questionId\":\"q2\",\"answer\":\"Nothing\"}]", response.getJSONArray("responses").toString());
        // After sending, the dialog shows the thank-you text along with a Close button.
        assertTrue(withText(dialog, "Thanks for telling us!") != null);
        withText(dialog, "Close").performClick();
        // Closing clears the shown flag so that another study can be asked for.
        assertFalse(Plotline.getInstance().getStudyShown());

        // The shown metric carries the study id, both timings and the study's labels.
        JSONObject shown = metricEvent("Plotline Study Shown").getJSONObject("properties");
        assertEquals("s1", shown.getString("studyId"));
        assertTrue(shown.has("apiTime") && shown.has("loadTime"));
        assertEquals("research", shown.getJSONObject("labels").getString("team"));
    }

    @Test
    @Config(shadows = RefusingWindowManager.class)
    public void studyNeedsAnActivityAndQuestions() throws Exception {
        init();
        Plotline.track("Purchase", new JSONObject().put("amount", 150));
        waitSeconds(1);
        // With no activity set up, the study is not shown and a log line under the Plotline tag
        // starts with that code.
        assertNull(StudyModal.current);
        assertTrue(ShadowLog.getLogsForTag("Plotline").stream().anyMatch(l -> l.msg.startsWith("PL_E_ACTIVE_CAMPAIGN_SHOWING")));

        // A window that turns the dialog away leaves no study shown
        Robolectric.buildActivity(FragmentActivity.class).setup();
        // An activity now exists, but its window refuses the dialog, so the shown flag must stay
        // false.
        RefusingWindowManager.refuse = true;
        Plotline.track("Purchase", new JSONObject().put("amount", 150));
        waitSeconds(1);
        RefusingWindowManager.refuse = false;
        assertFalse(Plotline.getInstance().getStudyShown());

        // Only an unsupported RATING entry remains, which parseQuestions skips, so no study opens
        // even though this third Purchase still sends a trigger.
        server.data.getJSONObject("server").getJSONObject("studies").getJSONObject("s1").put("questions", new JSONArray("[{type: RATING}]"));
        Robolectric.buildActivity(FragmentActivity.class).setup();
        Plotline.track("Purchase", new JSONObject().put("amount", 150));
        waitSeconds(1);
        assertEquals(3, server.bodies("/campaigns/trigger").size());
        assertNull(StudyModal.current);
        assertFalse(Plotline.getInstance().getStudyShown());
    }

    @Test
    public void pastTheSessionLimitOnlyBypassingCampaignsAreSent() throws Exception {
        // Limit 1, with only the first flow f1 allowed to bypass it.
        server.data.getJSONObject("init").put("sessionLimit", 1).getJSONArray("flows").getJSONObject(0).put("bypassSessionLimit", true);
        init();
        // One counted session reaches the limit before anything is tracked.
        Plotline.getInstance().incrementSessionCount();
        Plotline.track("Checkout");
        Plotline.track("Onboard");
        settle();
        // Onboard sends no trigger request because none of its candidates bypasses the limit, and
        // Checkout's request carries f1 alone.
        assertEquals(1, server.bodies("/campaigns/trigger").size());
        assertEquals(List.of("f1"), triggeredIds(0));
    }

    @Test
    public void flowAnswerStartsTheFlow() throws Exception {
        init();
        Plotline.track("Checkout");
        settle();
        // f3 has a valid element selector, so events do not trigger it
        assertEquals(List.of("f1", "f2"), triggeredIds(0).stream().sorted().collect(java.util.stream.Collectors.toList()));
        FlowStore flows = Plotline.getInstance().getFlowStore();
        // The trigger reply makes f1 the active flow and fills in its steps, which FlowCampaign's
        // constructor leaves null, with one step.
        assertEquals("f1", flows.activeFlowId);
        assertEquals(1, flows.flows.get("f1").steps.length());
        JSONObject target = metricEvent("Plotline Target Group Assigned").getJSONObject("properties");
        assertEquals("f1", target.getString("flowId"));
        assertEquals("growth", target.getJSONObject("labels").getString("team"));
        // f2 lands in the control group and is reported with its own metric.
        assertEquals("f2", metricEvent("Plotline Control Group Assigned").getJSONObject("properties").getString("flowId"));
    }

    @Test
    public void journeyEntersThenStartsItsNextFlow() throws Exception {
        init();
        Plotline.track("Onboard");
        settle();
        // Onboard enters journey j1; its flow jf1 carries j1 as journeyId, and the target metric
        // names the journey.
        assertTrue(Plotline.getInstance().getJourneyStore().enteredJourneys.contains("j1"));
        assertEquals("j1", Plotline.getInstance().getFlowStore().flows.get("jf1").journeyId);
        assertEquals("j1", metricEvent("Plotline Target Group Assigned").getJSONObject("properties").getString("journeyId"));

        Plotline.track("Onboard");
        settle();
        // The journey's flow is not triggered by events itself
        assertEquals(List.of("j1"), triggeredIds(1));
        // The second Onboard goes to the entered journey, which starts jf1 as the active flow.
        assertEquals("jf1", Plotline.getInstance().getFlowStore().activeFlowId);
    }

    @Test
    public void activeFlowDefersTheCheckAndClosesTheStudy() throws Exception {
        init();
        Plotline.track("Checkout");
        settle();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A TEXT study is opened directly and flagged as shown, as if the server had triggered it.
        StudyModal.create(activity, "s1", QuestionFactory.parseQuestions(new JSONArray("[{questionId: q, type: TEXT, text: Why}]")), false, "", true).show();
        Plotline.getInstance().setStudyShown(true);

        Plotline.track("Checkout");
        // The study stays open until the queued background check runs; after settling, the running
        // flow has closed it.
        assertTrue(StudyModal.current != null);
        settle();
        assertNull(StudyModal.current);
        // The running flow f1 is ineligible
        assertEquals(List.of("f2"), triggeredIds(1));
    }

    @Test
    public void findsTheActivityThatCanShowAStudy() throws Exception {
        init();
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).create();
        FragmentActivity activity = controller.get();
        // findActivity unwraps a context wrapper to the activity inside it and gives null for the
        // application context.
        assertSame(activity, Track.findActivity(new ContextThemeWrapper(activity, 0)));
        assertNull(Track.findActivity(RuntimeEnvironment.getApplication()));
        // getActivityIfResumed gives null before start, the passed activity once started, the
        // resumed one when passed null, and null for both after pause and stop.
        assertNull(Track.getActivityIfResumed(activity));
        controller.start();
        assertSame(activity, Track.getActivityIfResumed(activity));
        controller.resume();
        assertSame(activity, Track.getActivityIfResumed(null));
        controller.pause().stop();
        assertNull(Track.getActivityIfResumed(activity));
        assertNull(Track.getActivityIfResumed(null));
    }
}
