package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

/**
 * Works out which composite events an event with these properties makes.
 */
public class CompositeEventHelper {

    /**
     * The names of the composites ({name, rules: [{property, operator, value}]}) all of whose
     * rules hold for the properties.
     */
    public static Set<String> resolve(ArrayList<JSONObject> composites, JSONObject properties) {
        Set<String> names = new HashSet<>();
        for (JSONObject json : composites) {
            try {
                JSONArray rules = json.getJSONArray("rules");
                boolean holds = true;
                for (int i = 0; i < rules.length() && holds; i++) {
                    holds = ruleHolds(rules.getJSONObject(i), properties);
                }
                if (holds) names.add(json.getString("name"));
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
        return names;
    }

    /**
     * equals and notEquals compare numbers as numbers and anything else as text; greaterThan and
     * lessThan need numbers. A missing property fails.
     */
    private static boolean ruleHolds(JSONObject rule, JSONObject properties) throws JSONException {
        String property = rule.getString("property");
        if (!properties.has(property)) return false;
        Object actual = properties.get(property);
        Object expected = rule.get("value");
        boolean numbers = actual instanceof Number && expected instanceof Number;
        int comparison = numbers
                ? Double.compare(((Number) actual).doubleValue(), ((Number) expected).doubleValue())
                : String.valueOf(actual).compareTo(String.valueOf(expected));
        switch (rule.getString("operator")) {
            case "equals":
                return comparison == 0;
            case "notEquals":
                return comparison != 0;
            case "greaterThan":
                return numbers && comparison > 0;
            case "lessThan":
                return numbers && comparison < 0;
            default:
                return false;
        }
    }
}
