// Stands in for the account server (auth.AuthRepository): sign-in, partner sign-in, sign-up, and the login that a
// one-time code confirms (after a forgotten password: the code and a new password).
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class AuthStub extends StubHandler {
    private static final class Account {
        String password, phone, country, customerId;
        boolean temporary; // the password is a temporary one: the next login must set a new one
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> pending = new HashMap<>(); // token of a login waiting for its code -> e-mail
    private final Map<String, String> codes = new HashMap<>();   // e-mail -> one-time code
    private final Random random = new Random();

    /** Adds an account; codes go by e-mail when phone is null, else by SMS. */
    public synchronized void addAccount(String email, String password, String phone) {
        Account a = new Account();
        a.password = password;
        a.phone = phone;
        accounts.put(email, a);
    }

    /** The code of the e-mail's pending login, null when none. */
    public synchronized String codeFor(String email) {
        return codes.get(email);
    }

    /** The account's password, e.g. the temporary one a forgotten password got. */
    public synchronized String passwordOf(String email) {
        return accounts.get(email).password;
    }

    /** The partner customer id linked to the account. */
    public synchronized String customerIdOf(String email) {
        return accounts.get(email).customerId;
    }

    @Override
    protected Object handle(String method, String path, Map<String, String> query, String body, byte[] rawBody,
                            Map<String, List<String>> headers) throws StubError {
        if (!"POST".equals(method)) throw new StubError(405, "POST only");
        JsonObject in = GSON.fromJson(body, JsonObject.class);
        switch (path) {
            case "/auth/signin":
                check(in);
                return token();
            case "/auth/signin/partner":
                check(in).customerId = str(in, "customerId");
                return token();
            case "/auth/signup": {
                JsonObject c = in.getAsJsonObject("customer");
                String email = str(c, "email");
                Account a = accounts.get(email);
                // A partner signs up with the credentials it signed in with: that completes its account.
                if (a != null && !a.password.equals(str(c, "password"))) throw new StubError(409, "account exists");
                addAccount(email, str(c, "password"), str(c, "phone"));
                accounts.get(email).country = str(c, "country");
                if (a != null) accounts.get(email).customerId = a.customerId;
                return token();
            }
            case "/auth/login": {
                Account a = check(in);
                String token = UUID.randomUUID().toString();
                pending.put(token, str(in, "email"));
                codes.put(str(in, "email"), newCode());
                return Map.of("isEmail", a.phone == null, "token", token, "isChangePassword", a.temporary);
            }
            case "/auth/authenticate": {
                String token = bearer(headers);
                String email = pendingEmail(token);
                Account a = accounts.get(email);
                if (!codes.get(email).equals(str(in, "code"))) throw new StubError(401, "wrong code");
                if (a.temporary) {
                    String password = str(in, "password");
                    if (password == null || !password.equals(str(in, "confirmPassword"))) {
                        throw new StubError(400, "passwords differ");
                    }
                    a.password = password;
                    a.temporary = false;
                }
                pending.remove(token);
                codes.remove(email);
                JsonObject user = new JsonObject();
                user.addProperty("email", email);
                user.addProperty("phone", a.phone);
                user.addProperty("country", a.country);
                return Map.of("user", user);
            }
            case "/auth/resend": {
                String email = pendingEmail(bearer(headers));
                boolean call = in.get("call").getAsBoolean();
                codes.put(email, newCode());
                return Map.of("isEmail", !call && accounts.get(email).phone == null, "call", call);
            }
            case "/auth/password": {
                Account a = account(str(in, "email"));
                a.password = "Tmp" + newCode();
                a.temporary = true;
                return Map.of("isEmail", a.phone == null, "call", false);
            }
            default:
                throw new StubError(404, "no such request");
        }
    }

    private Account account(String email) throws StubError {
        Account a = accounts.get(email);
        if (a == null) throw new StubError(404, "unknown account");
        return a;
    }

    private Account check(JsonObject in) throws StubError {
        Account a = account(str(in, "email"));
        if (!a.password.equals(str(in, "password"))) throw new StubError(401, "wrong password");
        return a;
    }

    private String pendingEmail(String token) throws StubError {
        String email = pending.get(token);
        if (email == null) throw new StubError(401, "no pending login");
        return email;
    }

    private static String bearer(Map<String, List<String>> headers) {
        List<String> values = headers.get("Authorization");
        return values == null ? null : values.get(0).substring("Bearer ".length());
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    // Printed as the user would read it in the e-mail or SMS, so that a try can go on with it.
    private String newCode() {
        String code = String.format("%06d", random.nextInt(1_000_000));
        System.out.println("Stand-in e-mail/SMS: " + code);
        return code;
    }

    private static Map<String, String> token() {
        return Map.of("token", UUID.randomUUID().toString());
    }
}
