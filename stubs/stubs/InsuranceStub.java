// Stands in for the insurance server (security.repository.NeosuranceRepository): the insurance user of a logged-in
// e-mail, and the wallet (balance, activations, token) of a user's e-mail and homixUid.
package stubs;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InsuranceStub extends StubHandler {
    private static final class Activation {
        String uid;
        long activationTime, deactivationTime;
        Map<String, Boolean> parameters = new HashMap<>();
    }

    private static final class Wallet {
        long balance;
        List<Activation> activations = new ArrayList<>();
        Activation currentActivation;
    }

    private static final class Account {
        String homixUid, token;
        Wallet wallet = new Wallet();
    }

    private final Map<String, Map<String, Object>> users = new HashMap<>(); // e-mail -> user info
    private final Map<String, Account> accounts = new HashMap<>();          // e-mail -> wallet account

    /** The insurance user that GET /insurance/user?email= answers. */
    public synchronized void putUser(String email, String homixUid, boolean insuranceEnabled,
                                     String firstname, String lastname, String address, String city, String zipCode) {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("email", email);
        u.put("homixUid", homixUid);
        u.put("insuranceEnabled", insuranceEnabled);
        u.put("firstname", firstname);
        u.put("lastname", lastname);
        u.put("address", address);
        u.put("city", city);
        u.put("zipCode", zipCode);
        users.put(email, u);
    }

    /** A wallet with no activations; balance in seconds. */
    public synchronized void putWallet(String email, String homixUid, String token, long balance) {
        Account a = new Account();
        a.homixUid = homixUid;
        a.token = token;
        a.wallet.balance = balance;
        accounts.put(email, a);
    }

    /** Adds a past activation (times in epoch ms) to the e-mail's wallet. */
    public synchronized void addActivation(String email, String uid, long activationTime, long deactivationTime, boolean claimed) {
        accounts.get(email).wallet.activations.add(activation(uid, activationTime, deactivationTime, claimed));
    }

    /** The activation running now in the e-mail's wallet. */
    public synchronized void setCurrentActivation(String email, String uid, long activationTime) {
        accounts.get(email).wallet.currentActivation = activation(uid, activationTime, 0, false);
    }

    private static Activation activation(String uid, long activationTime, long deactivationTime, boolean claimed) {
        Activation a = new Activation();
        a.uid = uid;
        a.activationTime = activationTime;
        a.deactivationTime = deactivationTime;
        a.parameters.put("claimed", claimed);
        return a;
    }

    @Override
    protected Object handle(String method, String path, Map<String, String> query, String body, byte[] rawBody,
                            Map<String, List<String>> headers) throws StubError {
        if ("GET".equals(method) && "/insurance/user".equals(path)) {
            Map<String, Object> user = users.get(query.get("email"));
            if (user == null) throw new StubError(404, "Unknown user");
            return user;
        }
        if ("POST".equals(method) && "/insurance/wallet".equals(path)) {
            JsonObject in = GSON.fromJson(body, JsonObject.class);
            Account a = accounts.get(in.get("email").getAsString());
            if (a == null || !a.homixUid.equals(in.get("homixUid").getAsString())) throw new StubError(404, "Unknown user");
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("token", a.token);
            answer.put("wallet", a.wallet);
            return answer;
        }
        throw new StubError(404, "Not found: " + method + " " + path);
    }
}
