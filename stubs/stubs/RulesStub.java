// Stands in for the rules engine server: the user's controllable devices and installed rules.
package stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RulesStub extends StubHandler {
    static final class Item {
        String id;
        String name;
        boolean active;
        String warningMessage;

        Item(String id, String name, boolean active, String warningMessage) {
            this.id = id;
            this.name = name;
            this.active = active;
            this.warningMessage = warningMessage;
        }
    }

    private final List<Item> devices = new ArrayList<>();
    private final List<Item> rules = new ArrayList<>();

    public synchronized void addDevice(String id, String name) {
        devices.add(new Item(id, name, false, null));
    }

    public synchronized void addRule(String id, String name, boolean active, String warningMessage) {
        rules.add(new Item(id, name, active, warningMessage));
    }

    public synchronized void clear() {
        devices.clear();
        rules.clear();
    }

    /** The held rule's state, null when there is no such rule. */
    public synchronized Boolean isActive(String id) {
        for (Item rule : rules) {
            if (rule.id.equals(id)) return rule.active;
        }
        return null;
    }

    // GET /rules/devices, GET /rules/rules, PUT /rules/rules/{id} {"active": b}, DELETE /rules/rules/{id}
    @Override
    protected Object handle(String method, String path, Map<String, String> query, String body,
                            byte[] rawBody, Map<String, List<String>> headers) throws StubError {
        if (method.equals("GET") && path.equals("/rules/devices")) return devices;
        if (method.equals("GET") && path.equals("/rules/rules")) return rules;
        if (path.startsWith("/rules/rules/") && (method.equals("PUT") || method.equals("DELETE"))) {
            String id = path.substring("/rules/rules/".length());
            for (Item rule : rules) {
                if (!rule.id.equals(id)) continue;
                if (method.equals("PUT")) {
                    rule.active = GSON.fromJson(body, Item.class).active;
                } else {
                    rules.remove(rule);
                }
                return rule;
            }
            throw new StubError(404, "rule not found: " + id);
        }
        throw new StubError(404, "no such request: " + method + " " + path);
    }
}
