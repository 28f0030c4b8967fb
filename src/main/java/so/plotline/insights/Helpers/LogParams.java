package so.plotline.insights.Helpers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ordered key=value pairs attached to a coded log message; values may be null.
 */
public class LogParams {

    public final Map<String, Object> params = new LinkedHashMap<>();

    /**
     * Takes alternating keys and values: of("journeyId", null, "flowId", "f1").
     */
    public static LogParams of(Object... keysAndValues) {
        LogParams logParams = new LogParams();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            logParams.params.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return logParams;
    }

    @Override
    public String toString() {
        return params.toString();
    }
}
