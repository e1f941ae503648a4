/*
 * Stand-in for the app's backend: answers the form posts at Endpoints' root URL, one method each,
 * from the shared Store. M-Pesa's push (initiateWDeposit) and payout (v1) are plain stand-ins that
 * debit or credit the phone's wallet in the Store.
 */
package standins;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

class Backend {

    private final Store store;
    private final Map<String, JsonObject> deposits = new HashMap<>();

    Backend(Store store) {
        this.store = store;
    }

    MockResponse dispatch(RecordedRequest request) throws UnsupportedEncodingException {
        String method = request.getRequestUrl().queryParameter("method");
        Map<String, String> p = form(request.getBody().readUtf8());
        String auth = request.getHeader("Authorization");
        JsonObject caller = auth == null ? null : store.user("uiis", auth.replaceFirst("^Bearer ", ""));
        boolean needsBearer = "updatePhone".equals(method) || "initiateWDeposit".equals(method)
                || "v1".equals(method) || "trans_ids".equals(method);
        if ((auth != null || needsBearer) && caller == null) {
            return new MockResponse().setResponseCode(401).setBody(result(false, "message", "Unauthorized").toString());
        }
        synchronized (store) {
            return new MockResponse().setBody(answer(method, p, caller, request.getHeader("Agent-Id")).toString());
        }
    }

    private Object answer(String method, Map<String, String> p, JsonObject caller, String agentId) {
        switch (String.valueOf(method)) {
            case "login": {
                JsonObject user = store.user("email", p.get("email"));
                if (user == null || !user.get("password").getAsString().equals(p.get("password"))) {
                    return result(false, "message", "Wrong email or password");
                }
                if (user.has("verified") && !user.get("verified").getAsBoolean()) {
                    return result(false, "message", "Verify your phone first");
                }
                user.addProperty("uiis", store.token());
                JsonObject reply = result(true, null, null);
                JsonObject shown = user.deepCopy();
                shown.remove("verified");
                reply.add("user", shown);
                reply.add("rates", store.rates);
                return reply;
            }
            case "register": {
                if (store.user("email", p.get("email")) != null || store.user("deriv_id", p.get("deriv_id")) != null
                        || store.user("phone", p.get("phone")) != null) {
                    return result(false, "message", "An account with this email, phone or trading account exists");
                }
                JsonObject user = new JsonObject();
                for (String field : new String[]{"deriv_id", "deriv_token", "phone", "name", "email", "password"}) {
                    user.addProperty(field, p.get(field));
                }
                user.addProperty("verified", false);
                store.users.add(user);
                store.sendCode("register:" + p.get("deriv_id"), p.get("phone"));
                return result(true, "message", "Verification code sent to " + p.get("phone"));
            }
            case "verify": {
                String derivId = store.usePurpose("register:", p.get("verification_code"));
                if (derivId == null) {
                    return result(false, "message", "Invalid verification code");
                }
                store.user("deriv_id", derivId).addProperty("verified", true);
                return result(true, "message", "Account verified, log in");
            }
            case "request_pass_update": {
                JsonObject user = store.user("phone", p.get("phone"));
                if (user == null || (caller != null && caller != user)) {
                    return result(false, "error", "No account uses this phone");
                }
                store.sendCode("phone:" + p.get("phone"), p.get("phone"));
                return result(true, null, null);
            }
            case "updatePass":
            case "updatePhone": {
                String phone = p.get("phone_number");
                JsonObject user = store.user("phone", phone);
                if (user == null || (caller != null && caller != user) || !store.useCode("phone:" + phone, p.get("pass_code"))) {
                    return result(false, "message", "Invalid or expired code");
                }
                if (method.equals("updatePass")) {
                    user.addProperty("password", p.get("new_password"));
                    return result(true, "message", "Password updated");
                }
                user.addProperty("phone", p.get("new_phone"));
                return result(true, "message", "Phone number updated");
            }
            case "initiateWDeposit": {
                double amount = Double.parseDouble(p.get("amount"));
                if (store.account("loginid", p.get("deriv_id")) == null || amount <= 0) {
                    return result(false, "error", "Unknown account or amount");
                }
                // The customer answers the push at once: it is paid when the wallet holds the amount
                double wallet = store.mpesa.getOrDefault(p.get("phone"), 0d);
                JsonObject deposit = new JsonObject();
                deposit.addProperty("deriv_id", p.get("deriv_id"));
                deposit.addProperty("transaction_amount", p.get("amount"));
                if (wallet >= amount) {
                    store.mpesa.put(p.get("phone"), wallet - amount);
                    deposit.addProperty("status", "0");
                    deposit.addProperty("message", "The payment was received");
                } else {
                    deposit.addProperty("status", "1");
                    deposit.addProperty("message", "The M-Pesa balance is insufficient for the transaction");
                }
                String id = "ws_CO_" + store.transactionId();
                deposits.put(id, deposit);
                JsonObject message = new JsonObject();
                message.addProperty("CheckoutRequestID", id);
                JsonObject reply = result(true, null, null);
                reply.add("message", message);
                return reply;
            }
            case "getTrans": {
                JsonObject deposit = deposits.get(p.get("transaction_code"));
                if (deposit == null) {
                    deposit = result(false, "message", "No such transaction");
                    deposit.addProperty("status", "1");
                    deposit.addProperty("transaction_amount", "0");
                } else if (deposit.get("status").getAsString().equals("0") && !deposit.has("credited")) {
                    double kes = deposit.get("transaction_amount").getAsDouble();
                    JsonObject account = store.account("loginid", deposit.get("deriv_id").getAsString());
                    account.addProperty("balance", Store.cents(account.get("balance").getAsDouble() + kes / store.rates.get("deposit_rate").getAsDouble()));
                    store.record(deposit.get("deriv_id").getAsString(), "Deposit", kes);
                    deposit.addProperty("credited", true);
                }
                JsonObject shown = new JsonObject();
                for (String field : new String[]{"status", "message", "transaction_amount"}) {
                    shown.add(field, deposit.get(field));
                }
                JsonArray reply = new JsonArray();
                reply.add(shown);
                return reply;
            }
            case "v1": {
                if (!store.agent.equals(agentId) || !caller.get("deriv_id").getAsString().equals(p.get("deriv_id"))) {
                    return result(false, "message", "Unknown payment agent or account");
                }
                double amount = Double.parseDouble(p.get("amount"));
                store.mpesa.merge(p.get("phone"), amount, Double::sum);
                store.record(p.get("deriv_id"), "Withdrawal", amount);
                return result(true, "message", "KES " + p.get("amount") + " sent to " + p.get("phone"));
            }
            case "trans_ids": {
                JsonArray reply = new JsonArray();
                for (JsonObject t : store.transactions) {
                    if (t.get("deriv_id").getAsString().equals(p.get("deriv_id")) && p.get("deriv_id").equals(caller.get("deriv_id").getAsString())) {
                        JsonObject shown = t.deepCopy();
                        shown.remove("deriv_id");
                        reply.add(shown);
                    }
                }
                return reply;
            }
            case "send_info_mail":
                store.send(p.get("email"), p.get("name") + ": " + p.get("message"));
                return result(true, null, null);
            default:
                return result(false, "message", "Unknown method " + method);
        }
    }

    private static JsonObject result(boolean success, String key, String text) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", success);
        if (key != null) {
            reply.addProperty(key, text);
        }
        return reply;
    }

    private static Map<String, String> form(String body) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
