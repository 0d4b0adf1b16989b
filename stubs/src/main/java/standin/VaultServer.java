// Stand-in for HashiCorp Vault: a small server on loopback speaking the part of Vault's HTTP API that vault-java-driver calls.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves KV secret reads (engine version 1 and 2), userpass and JWT logins, and an OAuth2 token endpoint for the
 * host's sign-in stand-in. Tokens carry the paths they may read (a trailing "*" matches a prefix) and a lease;
 * a token past its lease, or without access, gets 403, a missing secret 404, and a failed login, a login at a path
 * that serves no JWT auth, or a request body or JWT that cannot be read 400.
 * JWTs are HS256 tokens signed with the data file's "jwtKey"; the token endpoint issues such tokens.
 * <p>
 * The data file (JSON): "secrets" (path to key-value map), "tokens" (token, paths), "users" (username, password,
 * paths, lease), "jwtAuthPaths" (the auth paths that take JWT logins), "jwtRoles" (role name to paths and lease;
 * "default" serves a login without role), "jwtKey" and "oauthClients" (clientId, clientSecret).
 * <p>
 * Start: {@code java standin.VaultServer PORT DATA_FILE}.
 */
public class VaultServer {
    private static final Gson GSON = new Gson();

    private record Token(List<String> paths, Instant expires) {
    }

    private final JsonObject data;
    private final HttpServer server;
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final AtomicInteger logins = new AtomicInteger();

    public VaultServer(int port, Path dataFile) throws IOException {
        this.data = GSON.fromJson(Files.readString(dataFile), JsonObject.class);
        for (JsonElement element : data.getAsJsonArray("tokens")) {
            JsonObject token = element.getAsJsonObject();
            tokens.put(token.get("token").getAsString(), new Token(paths(token), Instant.MAX));
        }
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        VaultServer server = new VaultServer(Integer.parseInt(args[0]), Path.of(args[1]));
        server.start();
        System.out.println("Vault stand-in listening on " + server.getAddress());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** How many logins succeeded so far. */
    public int getLoginCount() {
        return logins.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestMethod() + " " + path);
            try {
                if (path.equals("/oauth/token")) {
                    issueOAuthToken(exchange, body);
                } else if (path.startsWith("/v1/auth/userpass/login/")) {
                    loginByUserPass(exchange, path.substring("/v1/auth/userpass/login/".length()), GSON.fromJson(body, JsonObject.class));
                } else if (path.startsWith("/v1/auth/") && path.endsWith("/login")) {
                    String mount = path.substring("/v1/auth/".length(), path.length() - "/login".length());
                    if (data.getAsJsonArray("jwtAuthPaths").contains(new JsonPrimitive(mount))) {
                        loginByJwt(exchange, GSON.fromJson(body, JsonObject.class));
                    } else {
                        send(exchange, 400, errors("no handler for route \"auth/" + mount + "/login\""));
                    }
                } else if (path.startsWith("/v1/")) {
                    readSecret(exchange, path.substring("/v1/".length()));
                } else {
                    send(exchange, 404, errors());
                }
            } catch (RuntimeException e) {
                send(exchange, 400, errors("failed to read the request: " + e.getMessage()));
            }
        }
    }

    private void readSecret(HttpExchange exchange, String path) throws IOException {
        String[] parts = path.split("/", 3);
        boolean version2 = parts.length == 3 && parts[1].equals("data");
        String secretPath = version2 ? parts[0] + "/" + parts[2] : path;
        Token token = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("X-Vault-Token")));
        if (token == null || token.expires().isBefore(Instant.now()) || !allowed(token.paths(), secretPath)) {
            send(exchange, 403, errors("permission denied"));
            return;
        }
        JsonObject secret = data.getAsJsonObject("secrets").getAsJsonObject(secretPath);
        if (secret == null) {
            send(exchange, 404, errors());
            return;
        }
        JsonObject response = new JsonObject();
        if (version2) {
            JsonObject wrapped = new JsonObject();
            wrapped.add("data", secret);
            // The metadata stays empty, whereas Vault's KV version 2 fills in fields such as
            // version and created_time.
            wrapped.add("metadata", new JsonObject());
            response.add("data", wrapped);
        } else {
            response.add("data", secret);
        }
        response.addProperty("lease_duration", 0);
        send(exchange, 200, response);
    }

    private void loginByUserPass(HttpExchange exchange, String username, JsonObject request) throws IOException {
        for (JsonElement element : data.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("username").getAsString().equals(username) && request.has("password")
                && user.get("password").getAsString().equals(request.get("password").getAsString())) {
                sendLogin(exchange, paths(user), user.get("lease").getAsInt());
                return;
            }
        }
        send(exchange, 400, errors("invalid username or password"));
    }

    private void loginByJwt(HttpExchange exchange, JsonObject request) throws IOException {
        String roleName = request.has("role") && !request.get("role").isJsonNull() ? request.get("role").getAsString() : "default";
        JsonObject role = data.getAsJsonObject("jwtRoles").getAsJsonObject(roleName);
        if (role == null) {
            send(exchange, 400, errors("role \"" + roleName + "\" could not be found"));
        } else if (!request.has("jwt") || !validJwt(request.get("jwt").getAsString())) {
            send(exchange, 400, errors("error validating token"));
        } else {
            sendLogin(exchange, paths(role), role.get("lease").getAsInt());
        }
    }

    private void sendLogin(HttpExchange exchange, List<String> paths, int lease) throws IOException {
        String clientToken = "s." + UUID.randomUUID();
        tokens.put(clientToken, new Token(paths, Instant.now().plusSeconds(lease)));
        logins.incrementAndGet();
        JsonObject auth = new JsonObject();
        auth.addProperty("client_token", clientToken);
        auth.addProperty("lease_duration", lease);
        // The token is reported as renewable, but no renew route is served; a call to
        // auth/token/renew-self is handled as a secret read and gets a 403 or 404.
        auth.addProperty("renewable", true);
        // Policies stay empty because access is decided by the token's path list, not by Vault
        // policies.
        auth.add("policies", new JsonArray());
        JsonObject response = new JsonObject();
        response.addProperty("renewable", false);
        response.addProperty("lease_duration", 0);
        response.add("auth", auth);
        send(exchange, 200, response);
    }

    private void issueOAuthToken(HttpExchange exchange, String body) throws IOException {
        Map<String, String> form = BedrockServer.parseQuery(body);
        for (JsonElement element : data.getAsJsonArray("oauthClients")) {
            JsonObject client = element.getAsJsonObject();
            // Only the client id and secret are compared; grant_type is not checked, unlike OAuth
            // 2.0 token endpoints, which require it.
            if (client.get("clientId").getAsString().equals(form.get("client_id"))
                && client.get("clientSecret").getAsString().equals(form.get("client_secret"))) {
                String jwt = issueJwt(form.get("client_id"), 3600);
                JsonObject response = new JsonObject();
                response.addProperty("access_token", jwt);
                response.addProperty("id_token", jwt);
                response.addProperty("token_type", "Bearer");
                response.addProperty("expires_in", 3600);
                send(exchange, 200, response);
                return;
            }
        }
        JsonObject error = new JsonObject();
        error.addProperty("error", "invalid_client");
        send(exchange, 401, error);
    }

    /** An HS256 JWT for the subject, signed with the data file's key. */
    public String issueJwt(String subject, int lifetimeSeconds) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", subject);
        claims.addProperty("exp", Instant.now().getEpochSecond() + lifetimeSeconds);
        String unsigned = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
            + "." + encoder.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + encoder.encodeToString(sign(unsigned));
    }

    private boolean validJwt(String jwt) {
        int lastDot = jwt.lastIndexOf('.');
        String[] parts = jwt.split("\\.");
        if (parts.length != 3) {
            return false;
        }
        byte[] signature = Base64.getUrlDecoder().decode(parts[2]);
        JsonObject claims = GSON.fromJson(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8), JsonObject.class);
        // Only the HMAC signature and exp are checked; the header's alg and claims such as aud,
        // which Vault's JWT auth can enforce through a role, are ignored.
        return MessageDigest.isEqual(signature, sign(jwt.substring(0, lastDot)))
            && claims.has("exp") && claims.get("exp").getAsLong() > Instant.now().getEpochSecond();
    }

    private byte[] sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(data.get("jwtKey").getAsString().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> paths(JsonObject holder) {
        return holder.getAsJsonArray("paths").asList().stream().map(JsonElement::getAsString).toList();
    }

    private static boolean allowed(List<String> patterns, String path) {
        // Only a trailing "*" is matched as a prefix; Vault policy paths also accept "+" as a
        // wildcard for a single path segment.
        return patterns.stream().anyMatch(p -> p.endsWith("*") ? path.startsWith(p.substring(0, p.length() - 1)) : p.equals(path));
    }

    private static JsonObject errors(String... messages) {
        JsonObject body = new JsonObject();
        body.add("errors", GSON.toJsonTree(messages));
        return body;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
