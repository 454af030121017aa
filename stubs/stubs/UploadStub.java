// Stand-in for the app's upload server: location reports, log uploads and the live audio stream.
package stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class UploadStub extends StubHandler {
    private final List<Map<String, Object>> locations = new ArrayList<>();
    private final List<String> logs = new ArrayList<>();
    private final List<byte[]> audio = new ArrayList<>();
    private boolean failNextLocation;

    /** Location reports received: latitude, longitude, accuracy, caller, callerName. */
    public synchronized List<Map<String, Object>> locations() {
        return new ArrayList<>(locations);
    }

    public synchronized List<String> logs() {
        return new ArrayList<>(logs);
    }

    /** Each audio upload's mu-law bytes. */
    public synchronized List<byte[]> audio() {
        return new ArrayList<>(audio);
    }

    /** The next location report is refused with 503. */
    public synchronized void failNextLocationReport() {
        failNextLocation = true;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Object handle(String method, String path, Map<String, String> query, String body, byte[] rawBody,
                            Map<String, List<String>> headers) throws StubError {
        if (!method.equals("POST")) throw new StubError(405, "POST expected");
        switch (path) {
            case "/upload/location": {
                if (failNextLocation) {
                    failNextLocation = false;
                    throw new StubError(503, "Location service unavailable");
                }
                Map<String, Object> report = GSON.fromJson(body, Map.class);
                if (report == null || !(report.get("latitude") instanceof Number) || !(report.get("longitude") instanceof Number)) {
                    throw new StubError(400, "latitude and longitude required");
                }
                locations.add(report);
                return Collections.singletonMap("reports", locations.size());
            }
            case "/upload/log": {
                Map<String, Object> upload = GSON.fromJson(body, Map.class);
                if (upload == null || !(upload.get("log") instanceof String)) throw new StubError(400, "log required");
                logs.add((String) upload.get("log"));
                return Collections.singletonMap("length", ((String) upload.get("log")).length());
            }
            case "/upload/audio": {
                List<String> type = headers.get("Content-Type");
                if (type == null || !type.contains("audio/basic")) throw new StubError(415, "audio/basic expected");
                audio.add(rawBody);
                return Collections.singletonMap("bytes", rawBody.length);
            }
            default:
                throw new StubError(404, "No such upload: " + path);
        }
    }
}
