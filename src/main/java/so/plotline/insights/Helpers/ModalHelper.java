package so.plotline.insights.Helpers;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import so.plotline.insights.Models.Question;

/**
 * Readies what a campaign's modal needs before it shows.
 */
public class ModalHelper {

    public interface ModalCallback {
        void onLoaded();
        void onFailed(String reason);
    }

    /**
     * On the main thread: fails when the activity is finishing or destroyed, else reports loaded.
     * Questions carry no remote resources, so nothing is fetched.
     */
    public static void loadResources(Activity activity, List<Question> questions, ModalCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                callback.onFailed("Activity is finishing or destroyed");
            } else {
                callback.onLoaded();
            }
        });
    }
}
