/*
 * Stand-in for the tracker server the library posts to (not the real server, which is not part of
 * this project). It runs on this machine only, on the JDK's HTTP server:
 *   POST /api/register        issues an access token, a refresh token and their expiry (epoch ms)
 *   POST /api/refresh_token   {"refresh_token": ...} → a new access token for a known refresh token, else 401
 *   POST|PUT /api/locations   needs "Authorization: Bearer <access token>" (none, unknown or expired → 401);
 *                             keeps each body it takes
 *   POST /api/log             keeps each uploaded log
 * Alone: java stubs/TrackerServer.java PORT
 */

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackerServer implements AutoCloseable {
    private static final Pattern REFRESH_TOKEN = Pattern.compile("\"refresh_token\"\\s*:\\s*\"([^\"]*)\"");

    /** Lifetime of an access token, ms. */
    public volatile long tokenLifetime = 3_600_000;
    /** Access token → expiry (epoch ms). */
    public final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    public final Map<String, Boolean> refreshTokens = new ConcurrentHashMap<>();
    /** Bodies taken at /api/locations, in order. */
    public final List<String> locations = new CopyOnWriteArrayList<>();
    /** Headers of the requests taken at /api/locations. */
    public final List<Map<String, List<String>>> locationHeaders = new CopyOnWriteArrayList<>();
    public final List<String> methods = new CopyOnWriteArrayList<>();
    public final List<String> logs = new CopyOnWriteArrayList<>();
    public final List<String> registrations = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    /** Starts on the loopback address; port 0 takes a free one. */
    public TrackerServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/register", this::register);
        server.createContext("/api/refresh_token", this::refresh);
        server.createContext("/api/locations", this::locations);
        server.createContext("/api/log", this::log);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Issues a token pair, as a registration does: {"access_token", "refresh_token", "expires"}. */
    public String issue() {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        long expires = System.currentTimeMillis() + tokenLifetime;
        accessTokens.put(access, expires);
        refreshTokens.put(refresh, true);
        return "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh + "\",\"expires\":" + expires + "}";
    }

    private void register(HttpExchange exchange) throws IOException {
        registrations.add(body(exchange));
        respond(exchange, 200, issue());
    }

    private void refresh(HttpExchange exchange) throws IOException {
        Matcher m = REFRESH_TOKEN.matcher(body(exchange));
        if (!m.find() || !refreshTokens.containsKey(m.group(1))) {
            respond(exchange, 401, "{\"error\":\"invalid refresh token\"}");
            return;
        }
        String access = UUID.randomUUID().toString();
        long expires = System.currentTimeMillis() + tokenLifetime;
        accessTokens.put(access, expires);
        respond(exchange, 200, "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + m.group(1)
                + "\",\"expires\":" + expires + "}");
    }

    private void locations(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        Long expires = token == null ? null : accessTokens.get(token);
        String body = body(exchange);
        if (expires == null || expires <= System.currentTimeMillis()) {
            respond(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        locations.add(body);
        locationHeaders.add(exchange.getRequestHeaders());
        methods.add(exchange.getRequestMethod());
        respond(exchange, 200, "{\"success\":true}");
    }

    private void log(HttpExchange exchange) throws IOException {
        logs.add(body(exchange));
        respond(exchange, 200, "{\"success\":true}");
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void respond(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        TrackerServer server = new TrackerServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Tracker server stand-in at " + server.url());
    }
}
