package so.plotline.insights.Helpers;

import android.util.Log;

/**
 * Writes the library's diagnostics to android.util.Log under the "Plotline" tag.
 */
public class DebugHelper {

    public static final String TAG = "Plotline";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logException(Exception e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    /**
     * Logs a coded message with its parameters, e.g. "PL_I_RESPONSE_RECEIVED: Campaign response received {studyId=s1}".
     */
    public static void logCode(LogCodes code, LogParams params) {
        Log.i(TAG, code.name() + ": " + code.message + " " + params);
    }
}
