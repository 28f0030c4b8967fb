package so.plotline.insights.FlowViews;

import android.content.res.Resources;

/**
 * Converts dp to screen pixels with the system display density.
 */
public class DpConverter {

    public static float dpToPx(int dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
