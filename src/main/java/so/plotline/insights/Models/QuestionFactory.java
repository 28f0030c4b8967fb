/*
 * Turns the server's JSON question array into Question models, keeping SINGLE_CHOICE and TEXT
 * entries in array order; each entry is parsed in its own try, so one bad entry is logged and
 * skipped while the rest still load.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

/**
 * Builds a study's questions from the server's JSON.
 */
public class QuestionFactory {

    /**
     * Parses SINGLE_CHOICE (with options) and TEXT questions; entries of another type or
     * malformed ones are skipped.
     */
    public static List<Question> parseQuestions(JSONArray questionArray) {
        List<Question> questions = new ArrayList<>();
        for (int i = 0; i < questionArray.length(); i++) {
            try {
                JSONObject json = questionArray.getJSONObject(i);
                String type = json.getString("type");
                // TEXT questions keep this empty list, so options is never null.
                List<String> options = new ArrayList<>();
                if (type.equals("SINGLE_CHOICE")) {
                    JSONArray optionArray = json.getJSONArray("options");
                    for (int j = 0; j < optionArray.length(); j++) options.add(optionArray.getString(j));
                } else if (!type.equals("TEXT")) {
                    continue;
                }
                // A missing questionId or text throws here and drops just this entry.
                questions.add(new Question(json.getString("questionId"), type, json.getString("text"), options));
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
        return questions;
    }
}
