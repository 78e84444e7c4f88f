/*
 * Stand-in for the key distribution service (KDS), the server where io.aldaza.cryptobox.Cryptobox
 * registers a uid's public keys and looks up those of others. It is not the real service: a small
 * JDK-only HTTPS server for running and testing the library on this machine, with keys in memory.
 *
 * Run from the repository root: java stubs/KDS.java [port] [api key]
 *
 * It serves with stubs/kds.p12 (store password "kdsstub"), whose certificate is stubs/kds.pem.
 * Every request carries the header X-API-Key, else 401.
 * PUT /keys/<address> {"negotiation_key", "verification_key", "password"}: 204, or 403 when the
 * address is registered under another password. GET /keys/<address>: 200 with the two keys, or 404.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KDS {

    static final int DEFAULT_PORT = 9443;
    static final String DEFAULT_API_KEY = "kds-stub-api-key";
    static final char[] STORE_PASSWORD = "kdsstub".toCharArray();

    /** Each address's {negotiation key, verification key, password hash}. */
    private final Map<String, String[]> keys = new ConcurrentHashMap<>();
    private final String apiKey;

    KDS(String apiKey) {
        this.apiKey = apiKey;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        KDS kds = new KDS(args.length > 1 ? args[1] : DEFAULT_API_KEY);

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/kds.p12")) {
            store.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/keys/", kds::handle);
        server.start();
        System.out.println("KDS listening on port " + port);
        System.out.flush();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-API-Key"))) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            String address = exchange.getRequestURI().getPath().substring("/keys/".length());
            if ("PUT".equals(exchange.getRequestMethod())) {
                Map<String, String> body = read(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String[] registered = new String[] { body.get("negotiation_key"), body.get("verification_key"), hash(body.get("password")) };
                if (registered[0] == null || registered[1] == null || body.get("password") == null) {
                    exchange.sendResponseHeaders(400, -1);
                    return;
                }
                String[] before = keys.putIfAbsent(address, registered);
                if (before != null && !before[2].equals(registered[2])) {
                    exchange.sendResponseHeaders(403, -1);
                    return;
                }
                keys.put(address, registered);
                exchange.sendResponseHeaders(204, -1);
            } else if ("GET".equals(exchange.getRequestMethod())) {
                String[] registered = keys.get(address);
                if (registered == null) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] body = String.format("{\"negotiation_key\":\"%s\",\"verification_key\":\"%s\"}", registered[0], registered[1])
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
        }
    }

    /** The string members of a flat JSON object. */
    private static Map<String, String> read(String json) {
        Map<String, String> members = new HashMap<>();
        Matcher matcher = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        while (matcher.find()) {
            members.put(unescape(matcher.group(1)), unescape(matcher.group(2)));
        }
        return members;
    }

    private static String unescape(String text) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\\') {
                builder.append(c);
            } else if (text.charAt(++i) == 'u') {
                builder.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                char escaped = text.charAt(i);
                builder.append(escaped == 'n' ? '\n' : escaped == 't' ? '\t' : escaped == 'r' ? '\r' : escaped == 'b' ? '\b' : escaped == 'f' ? '\f' : escaped);
            }
        }
        return builder.toString();
    }

    private static String hash(String password) {
        try {
            return password == null ? null : java.util.HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
