/*
 * Each constant's name is the printed code and its message the text after it, e.g.
 * "PL_I_RESPONSE_RECEIVED: Campaign response received".
 */
package so.plotline.insights.Helpers;

/**
 * Coded log messages, printed by DebugHelper.logCode.
 */
public enum LogCodes {
    PL_I_RESPONSE_RECEIVED("Campaign response received"),
    PL_E_RESOURCE_LOADING_FAILED("Campaign resources failed to load"),
    PL_E_ACTIVE_CAMPAIGN_SHOWING("Campaign not shown: another is showing or no activity can host it");

    public final String message;

    LogCodes(String message) {
        this.message = message;
    }
}
