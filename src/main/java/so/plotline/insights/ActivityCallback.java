/*
 * Keeps Plotline's record of the resumed activity in step with the Android lifecycle: each resume
 * stores the activity, and a pause clears the record only while the paused activity is still the
 * stored one. The other lifecycle callbacks do nothing. A static helper closes whichever study
 * dialog is current.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import so.plotline.insights.Modal.StudyModal;

/**
 * Follows the app's activities so Plotline knows which one is resumed.
 */
public class ActivityCallback implements Application.ActivityLifecycleCallbacks {

    /**
     * Dismisses the study modal on screen, if any.
     */
    public static void dismissStudy() {
        if (StudyModal.current != null) {
            StudyModal.current.dismiss();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Plotline.getInstance().setResumedActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Compared by identity, so pausing an activity that is no longer the stored one leaves the
        // stored one in place.
        if (Plotline.getInstance().getResumedActivity() == activity) {
            Plotline.getInstance().setResumedActivity(null);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
