/*
 * Holds the client's studies in a map filled from a JSON array by CampaignStore.addCampaigns,
 * which builds each entry as a StudyCampaign.
 */
package so.plotline.insights;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import so.plotline.insights.Models.StudyCampaign;

/**
 * The studies known to the client.
 */
public class StudyStore extends CampaignStore {

    public Map<String, StudyCampaign> studies = new HashMap<>();

    public void addStudies(JSONArray studyArray) {
        addCampaigns(studyArray, studies, StudyCampaign::new);
    }
}
