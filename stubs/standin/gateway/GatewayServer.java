package standin.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the trip SDK's device gateway, the server Configuration.drivingServerUrl names, on
 * loopback: its token endpoint (oauth/token, client_credentials and refresh_token grants for the
 * clients registered at start), trip upload (api/v3/trip/save) and telemetry upload
 * (api/v3/telemetry/save). It issues and remembers tokens, checks the X-REQ-CHCK signature with the
 * salt it shares with the engine (stubs/native/driving.c) and keeps what it is sent in memory.
 */
public final class GatewayServer implements AutoCloseable {
    private static final String SALT = "standin-trip-data-salt-7f3c1a";

    private final HttpServer server;
    private final Set<String> clients;
    private final int expiresInSeconds;
    /** Access token → expiry (epoch ms); refresh token → client. */
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /** The grant types of the token requests, in order. */
    public final List<String> grants = new CopyOnWriteArrayList<>();
    /** Trip bodies by their X-REQ-CHCK hash, and the telemetry zips. */
    public final Map<String, byte[]> trips = new ConcurrentHashMap<>();
    public final List<byte[]> telemetry = new CopyOnWriteArrayList<>();

    public GatewayServer(int port, int expiresInSeconds, String... clients) throws IOException {
        this.clients = Set.of(clients);
        this.expiresInSeconds = expiresInSeconds;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        });
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException, GeneralSecurityException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{}");
        } else if (path.equals("/oauth/token")) {
            token(exchange, new String(body, StandardCharsets.UTF_8));
        } else if (!authorized(exchange)) {
            answer(exchange, 401, "{\"error\":\"invalid_token\"}");
        } else if (path.equals("/api/v3/trip/save")) {
            trip(exchange, body);
        } else if (path.equals("/api/v3/telemetry/save")) {
            telemetry.add(body);
            answer(exchange, 200, "{\"stored\":" + telemetry.size() + "}");
        } else {
            answer(exchange, 404, "{}");
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void token(HttpExchange exchange, String request) throws IOException {
        String grant = field(request, "grant_type");
        String client = field(request, "client_id");
        grants.add(String.valueOf(grant));
        if (!clients.contains(client)) {
            answer(exchange, 401, "{\"error\":\"invalid_client\"}");
        } else if ("refresh_token".equals(grant) && !client.equals(refreshTokens.remove(String.valueOf(field(request, "refresh_token"))))) {
            answer(exchange, 400, "{\"error\":\"invalid_grant\"}");
        } else if (!"refresh_token".equals(grant) && !"client_credentials".equals(grant)) {
            answer(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
        } else {
            String access = UUID.randomUUID().toString();
            String refresh = UUID.randomUUID().toString();
            accessTokens.put(access, System.currentTimeMillis() + expiresInSeconds * 1000L);
            refreshTokens.put(refresh, client);
            answer(exchange, 200, "{\"access_token\":\"" + access + "\",\"token_type\":\"bearer\",\"expires_in\":"
                    + expiresInSeconds + ",\"refresh_token\":\"" + refresh + "\"}");
        }
    }

    private boolean authorized(HttpExchange exchange) {
        String header = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Long expiry = header.regionMatches(true, 0, "Bearer ", 0, 7) ? accessTokens.get(header.substring(7)) : null;
        return expiry != null && expiry > System.currentTimeMillis();
    }

    private void trip(HttpExchange exchange, byte[] body) throws IOException, GeneralSecurityException {
        String hash = exchange.getRequestHeaders().getFirst("X-REQ-CHCK");
        if (hash == null || exchange.getRequestHeaders().getFirst("X-EXTERNAL-USER-ID") == null
                || exchange.getRequestHeaders().getFirst("X-EXTERNAL-USER-TYPE") == null) {
            answer(exchange, 400, "{}");
            return;
        }
        byte[] json = body;
        if (String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/zip")) {
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body))) {
                json = zip.getNextEntry() != null ? zip.readAllBytes() : new byte[0];
            }
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SALT.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        if (!hash.equals(Base64.getEncoder().encodeToString(mac.doFinal(json)))) {
            answer(exchange, 422, "{\"errorCode\":\"InvalidTrip\"}");
        } else if (trips.putIfAbsent(hash, body) != null) {
            answer(exchange, 409, "{\"errorCode\":\"DuplicateTrip\"}");
        } else {
            answer(exchange, 200, "{\"tripId\":\"" + UUID.nameUUIDFromBytes(body) + "\"}");
        }
    }

    /** A string value of a flat JSON object. */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Arguments: port (0 for a free one), access token lifetime in seconds, the known client ids. */
    public static void main(String[] args) throws IOException {
        GatewayServer server = new GatewayServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                Arrays.copyOfRange(args, 2, args.length));
        System.out.println("Gateway stand-in on " + server.url() + " for clients " + server.clients);
    }
}
