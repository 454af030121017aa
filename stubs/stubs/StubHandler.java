// Stand-in base: the request/answer plumbing shared by the stand-ins for the app's servers.
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class StubHandler implements HttpHandler {
    protected static final Gson GSON = new Gson();

    /** An error answer: sent as {"message": message} with the status. */
    public static final class StubError extends Exception {
        public final int status;

        public StubError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    protected abstract Object handle(String method, String path, Map<String, String> query, String body,
                                     byte[] rawBody, Map<String, List<String>> headers) throws StubError;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] raw = exchange.getRequestBody().readAllBytes();
        Map<String, String> query = new HashMap<>();
        String q = exchange.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        int status;
        Object answer;
        String type = "application/json";
        try {
            synchronized (this) {
                answer = handle(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query,
                        new String(raw, StandardCharsets.UTF_8), raw, exchange.getRequestHeaders());
            }
            status = answer == null ? 204 : 200;
            if (answer instanceof String) type = "text/plain";
            else if (answer != null) answer = GSON.toJson(answer);
        } catch (StubError e) {
            status = e.status;
            answer = GSON.toJson(Collections.singletonMap("message", e.getMessage()));
        }
        byte[] out = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
