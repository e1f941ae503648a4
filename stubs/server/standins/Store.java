/*
 * Stand-in state shared by the backend and trading-platform stand-ins: platform accounts with their
 * MT5 accounts, the backend's users, M-Pesa wallets by phone, the transaction history, one-time
 * codes and the outbox of every SMS and mail "sent". Loaded from an accounts JSON file and held in
 * memory.
 */
package standins;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Store {

    final String agent;
    final JsonObject rates;
    final List<JsonObject> accounts = new ArrayList<>();
    final List<JsonObject> users = new ArrayList<>();
    final List<JsonObject> transactions = new ArrayList<>();
    final Map<String, Double> mpesa = new HashMap<>();
    /** The trading-platform sessions that are open. */
    public final Set<Object> sessions = ConcurrentHashMap.newKeySet();
    /** Each SMS and mail as {to, text}, in the order sent. */
    public final List<String[]> outbox = new ArrayList<>();
    private final Map<String, String> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextTransactionId = 1000;

    private Store(JsonObject file) {
        agent = file.get("agent").getAsString();
        rates = file.getAsJsonObject("rates");
        file.getAsJsonArray("accounts").forEach(e -> accounts.add(e.getAsJsonObject()));
        file.getAsJsonArray("users").forEach(e -> users.add(e.getAsJsonObject()));
        file.getAsJsonArray("transactions").forEach(e -> transactions.add(e.getAsJsonObject()));
        file.getAsJsonObject("mpesa").entrySet().forEach(e -> mpesa.put(e.getKey(), e.getValue().getAsDouble()));
    }

    public static Store load(Path file) throws IOException {
        return new Store(JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject());
    }

    public static JsonObject find(Iterable<? extends JsonElement> items, String field, String value) {
        for (JsonElement item : items) {
            JsonElement v = item.getAsJsonObject().get(field);
            if (value != null && v != null && value.equals(v.getAsString())) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    public synchronized JsonObject account(String field, String value) {
        return find(accounts, field, value);
    }

    public synchronized JsonObject user(String field, String value) {
        return find(users, field, value);
    }

    /** Makes a code for this purpose, replacing any earlier one, and sends it to the given address. */
    synchronized void sendCode(String purpose, String to) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(purpose, code);
        send(to, "Your verification code is " + code);
    }

    /** True once for the code last made for this purpose. */
    synchronized boolean useCode(String purpose, String code) {
        if (code == null || !code.equals(codes.get(purpose))) {
            return false;
        }
        codes.remove(purpose);
        return true;
    }

    /** The purpose, under the given prefix, that this code was made for, used up; null if none. */
    synchronized String usePurpose(String prefix, String code) {
        for (Iterator<Map.Entry<String, String>> it = codes.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> entry = it.next();
            if (entry.getKey().startsWith(prefix) && entry.getValue().equals(code)) {
                it.remove();
                return entry.getKey().substring(prefix.length());
            }
        }
        return null;
    }

    synchronized void send(String to, String text) {
        outbox.add(new String[]{to, text});
        System.out.println("[outbox] to " + to + ": " + text);
    }

    synchronized String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    synchronized int transactionId() {
        return ++nextTransactionId;
    }

    synchronized void record(String derivId, String type, double amount) {
        JsonObject t = new JsonObject();
        t.addProperty("deriv_id", derivId);
        t.addProperty("transaction_id", "TX" + transactionId());
        t.addProperty("transaction_date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        t.addProperty("transaction_type", type);
        t.addProperty("transaction_amount", String.valueOf(amount));
        transactions.add(t);
    }

    /** Moves an amount between two balances held in JSON objects; false when the source lacks it. */
    synchronized boolean move(JsonObject from, JsonObject to, double amount) {
        double available = from.get("balance").getAsDouble();
        if (amount <= 0 || amount > available) {
            return false;
        }
        from.addProperty("balance", cents(available - amount));
        to.addProperty("balance", cents(to.get("balance").getAsDouble() + amount));
        return true;
    }

    static double cents(double amount) {
        return Math.round(amount * 100) / 100d;
    }
}
