/*
 * Stand-in for the remote-desktop session broker (DCV Session Manager) that the dcvsm plug-in
 * (com.quaronia.dcvsm) talks to through the io.swagger.client stand-in. A JDK HTTP server on
 * 127.0.0.1: it issues tokens to its one client, keeps the servers it is given and the sessions it
 * is asked to create on them, and answers every call from those. Written from the calls of
 * com.quaronia.dcvsm.client.impl; tests start it.
 */
package dcvsm.broker;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.swagger.client.model.CreateSessionRequestData;
import io.swagger.client.model.CreateSessionsResponse;
import io.swagger.client.model.DeleteSessionRequestData;
import io.swagger.client.model.DeleteSessionSuccessfulResponse;
import io.swagger.client.model.DeleteSessionsResponse;
import io.swagger.client.model.DescribeServersRequestData;
import io.swagger.client.model.DescribeServersResponse;
import io.swagger.client.model.DescribeSessionsRequestData;
import io.swagger.client.model.DescribeSessionsResponse;
import io.swagger.client.model.GetSessionConnectionDataResponse;
import io.swagger.client.model.GetSessionScreenshotRequestData;
import io.swagger.client.model.GetSessionScreenshotSuccessfulResponse;
import io.swagger.client.model.GetSessionScreenshotsResponse;
import io.swagger.client.model.Server;
import io.swagger.client.model.Session;
import io.swagger.client.model.SessionScreenshot;
import io.swagger.client.model.UnsuccessfulSessionResponse;
import io.swagger.client.model.UpdateSessionPermissionsRequestData;
import io.swagger.client.model.UpdateSessionPermissionsResponse;
import io.swagger.client.model.UpdateSessionPermissionsSuccessfulResponse;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Paths: POST /oauth2/token (Basic client credentials), GET /dcv-session-manager-api.yaml, and,
 * with a Bearer token, POST /&lt;operation&gt; with the JSON of the io.swagger.client models. A new
 * session is CREATING until it has been described once, then READY.
 */
public final class Broker implements AutoCloseable {

    private static final int PAGE_SIZE = 2;
    private static final Pattern CLAUSE = Pattern.compile("\\s*(\\S+)\\s*=\\s*'?([^']*)'?\\s*");

    private final Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
            .registerTypeAdapter(OffsetDateTime.class,
                    (JsonSerializer<OffsetDateTime>) (time, type, context) -> new JsonPrimitive(time.toString()))
            .create();
    private final Map<String, Server> servers = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    /** users the permissions file of a session allows, by session id */
    private final Map<String, Set<String>> allowedUsers = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final String clientCredentials;
    private final HttpServer server;
    private String version = "2021.0";
    private int lastId;

    public Broker(String clientId, String clientPassword) throws IOException {
        clientCredentials = "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + clientPassword).getBytes());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUri() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Sets the API version the broker tells; before 2021.0 it has no screenshot operation. */
    public synchronized void setVersion(String version) {
        this.version = version;
    }

    /** Adds an available server; its other properties are set on the returned server. */
    public synchronized Server addServer(String hostname, String ip, Map<String, String> tags) {
        Server added = new Server();
        added.setId("server-" + ++lastId);
        added.setHostname(hostname);
        added.setIp(ip);
        added.setPort("8443");
        added.setWebUrlPath("/");
        added.setTags(new HashMap<>(tags));
        added.setState("AVAILABLE");
        added.setVirtualSessionCount(0);
        added.setConsoleSessionCount(0);
        servers.put(added.getId(), added);
        return added;
    }

    public synchronized Session getSession(String id) {
        return sessions.get(id);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes());
            String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            if ("/oauth2/token".equals(path)) {
                if (clientCredentials.equals(authorization)
                        && "grant_type=client_credentials".equals(exchange.getRequestURI().getQuery())) {
                    String token = UUID.randomUUID().toString();
                    tokens.add(token);
                    // Tokens issued here are never expired or removed, even though expires_in
                    // tells 3600 seconds, whereas the real broker's authorization server stops
                    // accepting a token once it expires.
                    reply(exchange, 200, gson.toJson(Map.of("access_token", token, "expires_in", 3600)));
                } else {
                    reply(exchange, 401, "{}");
                }
            } else if ("/dcv-session-manager-api.yaml".equals(path)) {
                // Only an info header with the version is served here, not the full OpenAPI
                // description that the real broker returns.
                reply(exchange, 200, "openapi: 3.0.1\ninfo:\n  title: DCV Session Manager\n  version: \"" + version + "\"\n");
            } else if (!tokens.contains(authorization.replace("Bearer ", ""))) {
                reply(exchange, 401, "{}");
            } else if ("/getSessionScreenshots".equals(path) && version.compareTo("2021.0") < 0) {
                reply(exchange, 404, "{}");
            } else {
                answer(exchange, path, body);
            }
        } finally {
            exchange.close();
        }
    }

    private void answer(HttpExchange exchange, String path, String body) throws IOException {
        switch (path) {
        case "/describeSessions": {
            DescribeSessionsRequestData request = gson.fromJson(body, DescribeSessionsRequestData.class);
            List<Session> all = sessions.values().stream()
                    .filter(s -> request.getSessionIds() == null || request.getSessionIds().contains(s.getId()))
                    .collect(Collectors.toList());
            DescribeSessionsResponse response = new DescribeSessionsResponse();
            response.setNextToken(page(all, request.getNextToken(), response.getSessions()));
            reply(exchange, 200, gson.toJson(response));
            // the desktops described as CREATING are up by the next call
            response.getSessions().stream().filter(s -> "CREATING".equals(s.getState())).forEach(s -> s.setState("READY"));
            break;
        }
        case "/createSessions": {
            List<CreateSessionRequestData> requests = gson.fromJson(body, new TypeToken<List<CreateSessionRequestData>>() { }.getType());
            if (requests.stream().anyMatch(r -> r.getName() == null || r.getOwner() == null
                    || !List.of("Virtual", "Console").contains(r.getType()))) {
                reply(exchange, 400, "{\"Message\":\"Name, Owner and Type (Virtual or Console) are required\"}");
                return;
            }
            CreateSessionsResponse response = new CreateSessionsResponse();
            for (CreateSessionRequestData request : requests) {
                Server host = servers.values().stream()
                        .filter(s -> "AVAILABLE".equals(s.getState()) && meets(s, request.getRequirements()))
                        .findFirst().orElse(null);
                if (host == null) {
                    CreateSessionsResponse.UnsuccessfulCreateSessionRequestData failure = new CreateSessionsResponse.UnsuccessfulCreateSessionRequestData();
                    failure.setCreateSessionRequestData(request);
                    failure.setFailureReason("No server meets the requirements: " + request.getRequirements());
                    response.getUnsuccessfulList().add(failure);
                    continue;
                }
                Session created = new Session();
                created.setId("session-" + ++lastId);
                created.setName(request.getName());
                created.setOwner(request.getOwner());
                created.setType(request.getType());
                created.setState("CREATING");
                created.setServer(host);
                created.setStorageRoot(request.getStorageRoot());
                created.setMaxConcurrentClients(request.getMaxConcurrentClients());
                created.setNumOfConnections(0L);
                created.setCreationTime(OffsetDateTime.now());
                sessions.put(created.getId(), created);
                allowedUsers.put(created.getId(), new HashSet<>(Set.of(created.getOwner())));
                countSession(created, 1);
                response.getSuccessfulList().add(created);
            }
            reply(exchange, 200, gson.toJson(response));
            break;
        }
        case "/deleteSessions": {
            DeleteSessionsResponse response = new DeleteSessionsResponse();
            for (DeleteSessionRequestData request : gson.fromJson(body, DeleteSessionRequestData[].class)) {
                Session deleted = ownedSession(request.getSessionId(), request.getOwner(), response.getUnsuccessfulList());
                if (deleted != null) {
                    deleted.setState("DELETED");
                    countSession(deleted, -1);
                    DeleteSessionSuccessfulResponse success = new DeleteSessionSuccessfulResponse();
                    success.setSessionId(deleted.getId());
                    response.getSuccessfulList().add(success);
                }
            }
            reply(exchange, 200, gson.toJson(response));
            break;
        }
        case "/updateSessionPermissions": {
            UpdateSessionPermissionsResponse response = new UpdateSessionPermissionsResponse();
            for (UpdateSessionPermissionsRequestData request : gson.fromJson(body, UpdateSessionPermissionsRequestData[].class)) {
                Session updated = ownedSession(request.getSessionId(), request.getOwner(), response.getUnsuccessfulList());
                if (updated != null) {
                    // lines "<user> allow <features>" of the DCV permissions file
                    Set<String> allowed = new HashSet<>(Set.of(updated.getOwner()));
                    for (String line : new String(Base64.getDecoder().decode(request.getPermissionsFile())).split("\n")) {
                        String[] words = line.trim().split("\\s+");
                        if (words.length > 2 && "allow".equals(words[1]) && !"%owner%".equals(words[0])) {
                            allowed.add(words[0]);
                        }
                    }
                    allowedUsers.put(updated.getId(), allowed);
                    UpdateSessionPermissionsSuccessfulResponse success = new UpdateSessionPermissionsSuccessfulResponse();
                    success.setSessionId(updated.getId());
                    response.getSuccessfulList().add(success);
                }
            }
            reply(exchange, 200, gson.toJson(response));
            break;
        }
        case "/getSessionConnectionData": {
            Map<String, String> request = gson.fromJson(body, new TypeToken<Map<String, String>>() { }.getType());
            Session session = sessions.get(request.get("SessionId"));
            if (session == null || "DELETED".equals(session.getState())) {
                reply(exchange, 404, "{\"Message\":\"No session " + request.get("SessionId") + "\"}");
            } else if (!allowedUsers.get(session.getId()).contains(request.get("User"))) {
                reply(exchange, 403, "{\"Message\":\"User " + request.get("User") + " may not connect\"}");
            } else {
                GetSessionConnectionDataResponse response = new GetSessionConnectionDataResponse();
                response.setSession(session);
                response.setConnectionToken(UUID.randomUUID().toString());
                reply(exchange, 200, gson.toJson(response));
            }
            break;
        }
        case "/getSessionScreenshots": {
            GetSessionScreenshotsResponse response = new GetSessionScreenshotsResponse();
            for (GetSessionScreenshotRequestData request : gson.fromJson(body, GetSessionScreenshotRequestData[].class)) {
                Session session = sessions.get(request.getSessionId());
                if (session == null || !"READY".equals(session.getState())) {
                    UnsuccessfulSessionResponse failure = new UnsuccessfulSessionResponse();
                    failure.setSessionId(request.getSessionId());
                    failure.setFailureReason("The session is not ready");
                    response.getUnsuccessfulList().add(failure);
                } else {
                    SessionScreenshot.Image image = new SessionScreenshot.Image();
                    image.setFormat("png");
                    image.setData(Base64.getEncoder().encodeToString(screenshot(session)));
                    GetSessionScreenshotSuccessfulResponse success = new GetSessionScreenshotSuccessfulResponse();
                    success.setSessionScreenshot(new SessionScreenshot());
                    success.getSessionScreenshot().getImages().add(image);
                    response.getSuccessfulList().add(success);
                }
            }
            reply(exchange, 200, gson.toJson(response));
            break;
        }
        case "/describeServers": {
            DescribeServersRequestData request = gson.fromJson(body, DescribeServersRequestData.class);
            List<Server> all = servers.values().stream()
                    .filter(s -> request.getServerIds() == null || request.getServerIds().contains(s.getId()))
                    .collect(Collectors.toList());
            DescribeServersResponse response = new DescribeServersResponse();
            response.setNextToken(page(all, request.getNextToken(), response.getServers()));
            reply(exchange, 200, gson.toJson(response));
            break;
        }
        default:
            reply(exchange, 404, "{}");
        }
    }

    /** Adds the page the token points to into the given list; returns the token of the next page. */
    private static <T> String page(List<T> all, String nextToken, List<T> page) {
        // Pages here hold a fixed two items, and the request's MaxResults is never read, whereas
        // the real broker pages by the MaxResults it is given.
        int from = nextToken == null ? 0 : Integer.parseInt(nextToken);
        int to = Math.min(from + PAGE_SIZE, all.size());
        page.addAll(all.subList(from, to));
        return to < all.size() ? String.valueOf(to) : null;
    }

    /** Requirements are "key = 'value'" clauses joined by "and", checked against the server tags. */
    private static boolean meets(Server server, String requirements) {
        if (requirements == null || requirements.isBlank()) {
            return true;
        }
        for (String clause : requirements.split("\\s+and\\s+")) {
            Matcher matcher = CLAUSE.matcher(clause);
            // Only tag equality clauses joined by "and" can match here. Requirements that use
            // server properties, other comparison operators or "or" are accepted by the real
            // broker, but here they always fail, which leaves the session without a host.
            if (!matcher.matches() || !matcher.group(2).equals(server.getTags().get(matcher.group(1)))) {
                return false;
            }
        }
        return true;
    }

    private Session ownedSession(String id, String owner, List<UnsuccessfulSessionResponse> failures) {
        Session session = sessions.get(id);
        if (session != null && !"DELETED".equals(session.getState()) && session.getOwner().equals(owner)) {
            return session;
        }
        UnsuccessfulSessionResponse failure = new UnsuccessfulSessionResponse();
        failure.setSessionId(id);
        failure.setFailureReason(session == null ? "No such session" : "Not a live session of " + owner);
        failures.add(failure);
        return null;
    }

    private static void countSession(Session session, int change) {
        Server host = session.getServer();
        if ("Virtual".equals(session.getType())) {
            host.setVirtualSessionCount(host.getVirtualSessionCount() + change);
        } else {
            host.setConsoleSessionCount(host.getConsoleSessionCount() + change);
        }
    }

    /** A small PNG in a colour of the session's own. */
    private static byte[] screenshot(Session session) throws IOException {
        // The screenshot is a 16 by 12 PNG in one colour derived from the hash of the session id,
        // not an image of the session's desktop as the real broker returns.
        BufferedImage image = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(session.getId().hashCode()).getRGB();
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes();
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/yaml");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
