/*
 * Stand-in backend for the incubation gateway and the message API, servers that can't be had
 * here. A single-file program on the JDK's HTTP server, bound to 127.0.0.1:
 *
 *     java stubs/backend/StandInBackend.java [port]      (port 8080 by default)
 *
 * It keeps registered users in memory, answers the routes the SDK's clients post to and prints
 * every request it gets (method, path, body) on stdout.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInBackend {
    private static final Pattern PLATFORM_USER_ID = Pattern.compile("\"platformUserId\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern PASSWORD = Pattern.compile("\"password\"\\s*:\\s*\"([^\"]*)\"");

    /** platformUserId to password of every registered user. */
    private static final Map<String, String> users = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StandInBackend::handle);
        server.start();
        System.out.println("Stand-in backend listening on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + path + " " + body);

        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, null);
        } else if (path.matches("/[^/]+/register")) {
            String platformUserId = UUID.randomUUID().toString();
            String password = UUID.randomUUID().toString();
            users.put(platformUserId, password);
            answer(exchange, 200, credentials(platformUserId, password));
        } else if (path.matches("/[^/]+/login")) {
            String platformUserId = find(PLATFORM_USER_ID, body);
            String password = find(PASSWORD, body);
            if (platformUserId != null && password != null && password.equals(users.get(platformUserId))) {
                answer(exchange, 200, credentials(platformUserId, password));
            } else {
                answer(exchange, 401, null);
            }
        } else if (path.matches("/[^/]+/events")
                || path.matches("/[^/]+/users/[^/]+/attributes")
                || path.matches("/[^/]+/receipts/validate")
                || path.matches("/games/[^/]+/pushnotification/deliveries/[^/]+/feedback")
                || path.matches("/games/[^/]+/users/[^/]+/pushNotificationSettings")) {
            answer(exchange, 200, null);
        } else {
            answer(exchange, 404, null);
        }
    }

    private static String find(Pattern pattern, String body) {
        Matcher matcher = pattern.matcher(body);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String credentials(String platformUserId, String password) {
        return String.format("{\"sessionId\":\"%s\",\"user\":{\"platformUserId\":\"%s\",\"password\":\"%s\"}}",
                UUID.randomUUID(), platformUserId, password);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        if (json != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
