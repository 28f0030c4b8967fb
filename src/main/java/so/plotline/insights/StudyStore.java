package so.plotline.insights;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.StudyCampaign;

/**
 * The studies known to the client.
 */
public class StudyStore extends CampaignStore {

    public Map<String, StudyCampaign> studies = new HashMap<>();

    public void addStudies(JSONArray studyArray) {
        for (int i = 0; i < studyArray.length(); i++) {
            try {
                StudyCampaign study = new StudyCampaign(studyArray.getJSONObject(i));
                studies.put(study.id, study);
                indexTriggerEvents(study);
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
    }
}
