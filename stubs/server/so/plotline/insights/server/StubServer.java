/*
 * Stand-in for the campaign server, which can't be had here: a small in-process HTTP server on
 * 127.0.0.1 that answers the library's wire format from a JSON data file (stubs/campaigns.json).
 * It keeps every request it receives and computes each answer from the request and its data.
 */
package so.plotline.insights.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

    // {"init": the /init answer, "server": per-campaign parts, controlGroup ids, widgets}
    public final JSONObject data;
    // Every request: {path, apiKey, userId, body}
    public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<>());
    // "userId/journeyId" for each journey a user has entered
    private final Set<String> enteredJourneys = new HashSet<>();
    private HttpServer server;

    public StubServer(JSONObject data) {
        this.data = data;
    }

    public static JSONObject load() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/campaigns.json")), StandardCharsets.UTF_8));
    }

    /** Starts on a free port and returns the base URL. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The bodies received on one path, in order. */
    public List<JSONObject> bodies(String path) {
        List<JSONObject> bodies = new ArrayList<>();
        synchronized (requests) {
            for (JSONObject request : requests) {
                if (request.optString("path").equals(path)) bodies.add(request.optJSONObject("body"));
            }
        }
        return bodies;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            String path = exchange.getRequestURI().getPath();
            String userId = exchange.getRequestHeaders().getFirst("userId");
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            requests.add(new JSONObject().put("path", path).put("apiKey", exchange.getRequestHeaders().getFirst("apiKey"))
                    .put("userId", userId).put("body", body));
            answer = new JSONObject().put("data", answer(path, userId, body)).toString();
        } catch (Exception e) {
            status = 500;
            answer = String.valueOf(e);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String path, String userId, JSONObject body) throws JSONException {
        JSONObject server = data.getJSONObject("server");
        switch (path) {
            case "/init":
                return data.getJSONObject("init");
            case "/events/metrics":
                return metrics(server.getJSONArray("widgets"), body.getJSONArray("events"));
            case "/campaigns/trigger":
                return trigger(server, userId, body.getJSONArray("campaigns"));
            case "/events/register":
            case "/studies/response":
            case "/identify":
                return new JSONObject();
            default:
                throw new IllegalArgumentException("unknown path " + path);
        }
    }

    /** The widgets whose events name one of the received events. */
    private JSONObject metrics(JSONArray widgets, JSONArray events) throws JSONException {
        Set<String> names = new HashSet<>();
        for (int i = 0; i < events.length(); i++) names.add(events.getJSONObject(i).getString("eventName"));
        JSONArray updated = new JSONArray();
        for (int i = 0; i < widgets.length(); i++) {
            JSONArray widgetEvents = widgets.getJSONObject(i).getJSONArray("events");
            for (int j = 0; j < widgetEvents.length(); j++) {
                if (names.contains(widgetEvents.getString(j))) {
                    updated.put(widgets.getJSONObject(i));
                    break;
                }
            }
        }
        return new JSONObject().put("updatedWidgets", updated);
    }

    /**
     * Reports control-group candidates and picks the first other known one: a flow, a study, or a
     * journey (its next flow when not yet entered by the user, else that flow's steps).
     */
    private JSONObject trigger(JSONObject server, String userId, JSONArray candidates) throws JSONException {
        JSONObject answer = new JSONObject().put("campaignType", "NONE");
        Set<String> controlGroup = new HashSet<>();
        for (int i = 0; i < server.getJSONArray("controlGroup").length(); i++) controlGroup.add(server.getJSONArray("controlGroup").getString(i));
        JSONArray flowsNotShown = new JSONArray();
        JSONArray journeysNotEntered = new JSONArray();
        for (int i = 0; i < candidates.length(); i++) {
            String id = candidates.getJSONObject(i).getString("id");
            String type = candidates.getJSONObject(i).getString("type");
            if (controlGroup.contains(id)) {
                if (type.equals("FLOW")) flowsNotShown.put(id);
                if (type.equals("JOURNEY")) journeysNotEntered.put(id);
            } else if (!answer.getString("campaignType").equals("NONE")) {
                continue;
            } else if (type.equals("FLOW") && server.getJSONObject("flows").has(id)) {
                JSONObject flow = new JSONObject(server.getJSONObject("flows").getJSONObject(id).toString());
                answer.put("campaignType", "FLOW").put("flowData", flow.put("flowId", id));
            } else if (type.equals("STUDY") && server.getJSONObject("studies").has(id)) {
                JSONObject study = new JSONObject(server.getJSONObject("studies").getJSONObject(id).toString());
                answer.put("campaignType", "STUDY").put("studyData", study.put("studyId", id));
            } else if (type.equals("JOURNEY") && server.getJSONObject("journeys").has(id)) {
                JSONObject journey = server.getJSONObject("journeys").getJSONObject(id);
                JSONObject nextFlow = journey.getJSONObject("nextFlow");
                if (enteredJourneys.add(userId + "/" + id)) {
                    answer.put("campaignType", "JOURNEY").put("journeyData", new JSONObject().put("nextFlow", nextFlow));
                } else {
                    answer.put("campaignType", "FLOW").put("flowData", new JSONObject().put("flowId", nextFlow.getString("flowId"))
                            .put("journeyId", id).put("flowSteps", journey.getJSONArray("flowSteps")));
                }
            }
        }
        if (flowsNotShown.length() > 0) answer.put("newFlowsNotShown", flowsNotShown);
        if (journeysNotEntered.length() > 0) answer.put("newJourneysNotEntered", journeysNotEntered);
        return answer;
    }
}
