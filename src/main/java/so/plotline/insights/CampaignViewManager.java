package so.plotline.insights;

/**
 * Decides which campaign has the screen.
 */
public class CampaignViewManager {

    public static CampaignViewManager instance = null;

    public static CampaignViewManager getInstance() {
        if (instance == null) {
            instance = new CampaignViewManager();
        }
        return instance;
    }

    /**
     * Ends the active flow so the study has the screen.
     */
    public void prepareForStudy() {
        Plotline.getInstance().getFlowStore().activeFlowId = null;
    }
}
