/*
 * Models a study, built by Campaign from JSON keyed by studyId with type STUDY.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A study, keyed by studyId.
 */
public class StudyCampaign extends Campaign {

    public StudyCampaign(JSONObject json) throws JSONException {
        super(json, "studyId", "STUDY");
    }
}
