// Stand-in for Amazon Bedrock: a small server on loopback speaking the REST/JSON protocol of the AWS SDK clients.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import software.amazon.eventstream.HeaderValue;
import software.amazon.eventstream.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * No model can be had here, so answers are computed from the request by these rules:
 * <ul>
 * <li>Converse and ConverseStream answer "You said: " followed by the text of the last user message.</li>
 * <li>When tools are offered and that text contains a tool's name, the answer is a toolUse of that tool; its
 * input holds each schema property written in the text as {@code property=value}.</li>
 * <li>A toolResult whose id no earlier toolUse carries is refused with 400, as Bedrock does.</li>
 * <li>Usage counts words: input tokens over the system and all message texts, output tokens over the answer.</li>
 * <li>InvokeModel of a Cohere embedding model returns one vector per text: the counts of the text's words hashed
 * into 1024 dimensions, scaled to length 1, so texts sharing words get near vectors.</li>
 * </ul>
 * The data file (JSON) lists the accepted access keys ("accessKeys"), the foundation models
 * ("foundationModels": modelId, inputModalities, outputModalities, responseStreamingSupported,
 * inferenceTypesSupported), the inference profiles ("inferenceProfiles": inferenceProfileId, optional
 * inferenceProfileArn, type, models as model ARNs) and the page size of profile lists ("pageSize").
 * A request signed with an access key not in the list is refused with 403.
 * <p>
 * Start: {@code java standin.BedrockServer PORT DATA_FILE}.
 */
public class BedrockServer {
    private static final Gson GSON = new Gson();
    private static final int EMBEDDING_DIMENSION = 1024;
    private static final Pattern ACCESS_KEY = Pattern.compile("Credential=([^/]+)/");

    private final JsonObject data;
    private final HttpServer server;

    public BedrockServer(int port, Path dataFile) throws IOException {
        this.data = GSON.fromJson(Files.readString(dataFile), JsonObject.class);
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        BedrockServer server = new BedrockServer(Integer.parseInt(args[0]), Path.of(args[1]));
        server.start();
        System.out.println("Bedrock stand-in listening on " + server.getEndpoint());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Matcher keyMatcher = ACCESS_KEY.matcher(authorization == null ? "" : authorization);
            // Only the access key in the Credential part of the Authorization header is checked
            // here; the SigV4 signature, date and region are never verified, whereas AWS refuses a
            // request whose signature does not match.
            if (!keyMatcher.find() || !data.getAsJsonArray("accessKeys").contains(new JsonPrimitive(keyMatcher.group(1)))) {
                sendError(exchange, 403, "AccessDeniedException", "The security token included in the request is invalid.");
                return;
            }
            List<String> path = new ArrayList<>();
            for (String segment : exchange.getRequestURI().getRawPath().substring(1).split("/")) {
                path.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
            }
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals(List.of("foundation-models"))) {
                listFoundationModels(exchange, query);
            } else if (path.equals(List.of("inference-profiles"))) {
                listInferenceProfiles(exchange, query);
            } else if (path.size() == 2 && path.getFirst().equals("inference-profiles")) {
                getInferenceProfile(exchange, path.get(1));
            } else if (path.size() == 3 && path.getFirst().equals("model")) {
                JsonObject request = body.isEmpty() ? new JsonObject() : GSON.fromJson(body, JsonObject.class);
                switch (path.get(2)) {
                    case "converse" -> converse(exchange, path.get(1), request, false);
                    case "converse-stream" -> converse(exchange, path.get(1), request, true);
                    case "invoke" -> invokeModel(exchange, path.get(1), request);
                    default -> sendError(exchange, 404, "UnknownOperationException", "Unknown operation");
                }
            } else {
                sendError(exchange, 404, "UnknownOperationException", "Unknown operation");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw e;
        }
    }

    private void listFoundationModels(HttpExchange exchange, Map<String, String> query) throws IOException {
        JsonArray summaries = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("foundationModels")) {
            JsonObject model = element.getAsJsonObject().deepCopy();
            // Only byInferenceType filters the list in this stub; the byProvider, byOutputModality
            // and byCustomizationType parameters of Bedrock's ListFoundationModels are ignored, so
            // every model passes them.
            String inferenceType = query.get("byInferenceType");
            if (inferenceType == null || model.getAsJsonArray("inferenceTypesSupported").contains(new JsonPrimitive(inferenceType))) {
                // The ARN always names region us-east-1, whatever region the client signed the
                // request for.
                model.addProperty("modelArn", "arn:aws:bedrock:us-east-1::foundation-model/" + model.get("modelId").getAsString());
                summaries.add(model);
            }
        }
        JsonObject response = new JsonObject();
        response.add("modelSummaries", summaries);
        sendJson(exchange, response);
    }

    private void listInferenceProfiles(HttpExchange exchange, Map<String, String> query) throws IOException {
        List<JsonObject> profiles = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("inferenceProfiles")) {
            JsonObject profile = element.getAsJsonObject();
            if (query.get("type") == null || query.get("type").equals(profile.get("type").getAsString())) {
                profiles.add(profileJson(profile));
            }
        }
        // The page size comes from the data file, defaulting to 100; a maxResults sent by the
        // client is ignored, unlike Bedrock, which honours it.
        int pageSize = data.has("pageSize") ? data.get("pageSize").getAsInt() : 100;
        int from = query.containsKey("nextToken") ? Integer.parseInt(query.get("nextToken")) : 0;
        int to = Math.min(from + pageSize, profiles.size());
        JsonObject response = new JsonObject();
        JsonArray page = new JsonArray();
        profiles.subList(from, to).forEach(page::add);
        response.add("inferenceProfileSummaries", page);
        if (to < profiles.size()) {
            // The token is the start index as a decimal string, e.g. "2" after a first page of two
            // profiles, where Bedrock's tokens are opaque.
            response.addProperty("nextToken", String.valueOf(to));
        }
        sendJson(exchange, response);
    }

    private void getInferenceProfile(HttpExchange exchange, String identifier) throws IOException {
        JsonObject profile = findProfile(identifier);
        if (profile == null) {
            sendError(exchange, 404, "ResourceNotFoundException", "Inference profile not found: " + identifier);
        } else {
            sendJson(exchange, profile);
        }
    }

    /** The profile with this id or ARN, as the API shows it; null when unknown. */
    private JsonObject findProfile(String identifier) {
        for (JsonElement element : data.getAsJsonArray("inferenceProfiles")) {
            JsonObject profile = profileJson(element.getAsJsonObject());
            if (identifier.equals(profile.get("inferenceProfileId").getAsString())
                || identifier.equals(profile.get("inferenceProfileArn").getAsString())) {
                return profile;
            }
        }
        return null;
    }

    private static JsonObject profileJson(JsonObject profile) {
        String id = profile.get("inferenceProfileId").getAsString();
        JsonObject json = new JsonObject();
        json.addProperty("inferenceProfileId", id);
        // The name just repeats the id, and the status is fixed at ACTIVE, whereas Bedrock reports
        // each profile's own name and status.
        json.addProperty("inferenceProfileName", id);
        json.addProperty("inferenceProfileArn", profile.has("inferenceProfileArn")
            ? profile.get("inferenceProfileArn").getAsString()
            : "arn:aws:bedrock:us-east-1:111122223333:inference-profile/" + id);
        json.addProperty("type", profile.get("type").getAsString());
        json.addProperty("status", "ACTIVE");
        JsonArray models = new JsonArray();
        for (JsonElement arn : profile.getAsJsonArray("models")) {
            JsonObject model = new JsonObject();
            model.add("modelArn", arn);
            models.add(model);
        }
        json.add("models", models);
        return json;
    }

    /** The foundation model a model id, profile id or profile ARN stands for; null when unknown. */
    private String resolveModel(String modelId) {
        for (JsonElement element : data.getAsJsonArray("foundationModels")) {
            if (element.getAsJsonObject().get("modelId").getAsString().equals(modelId)) {
                return modelId;
            }
        }
        JsonObject profile = findProfile(modelId);
        if (profile == null) {
            return null;
        }
        String arn = profile.getAsJsonArray("models").get(0).getAsJsonObject().get("modelArn").getAsString();
        return arn.substring(arn.indexOf('/') + 1);
    }

    private void converse(HttpExchange exchange, String modelId, JsonObject request, boolean stream) throws IOException {
        if (resolveModel(modelId) == null) {
            sendError(exchange, 400, "ValidationException", "The provided model identifier is invalid.");
            return;
        }
        int inputTokens = 0;
        String lastUserText = "";
        for (JsonElement system : request.has("system") ? request.getAsJsonArray("system") : new JsonArray()) {
            inputTokens += system.isJsonObject() ? countWords(textOf(system.getAsJsonObject())) : 0;
        }
        List<String> toolUseIds = new ArrayList<>();
        for (JsonElement element : request.getAsJsonArray("messages")) {
            JsonObject message = element.getAsJsonObject();
            StringBuilder text = new StringBuilder();
            for (JsonElement block : message.getAsJsonArray("content")) {
                JsonObject content = block.getAsJsonObject();
                text.append(textOf(content));
                if (content.has("toolUse")) {
                    toolUseIds.add(content.getAsJsonObject("toolUse").get("toolUseId").getAsString());
                } else if (content.has("toolResult") && !toolUseIds.contains(content.getAsJsonObject("toolResult").get("toolUseId").getAsString())) {
                    sendError(exchange, 400, "ValidationException", "A toolResult block has no toolUse block with its id before it.");
                    return;
                }
            }
            inputTokens += countWords(text.toString());
            if (message.get("role").getAsString().equals("user") && !text.isEmpty()) {
                lastUserText = text.toString();
            }
        }
        JsonObject toolUse = findToolUse(request, lastUserText);
        String answer = toolUse == null ? "You said: " + lastUserText : "";
        JsonObject usage = new JsonObject();
        usage.addProperty("inputTokens", inputTokens);
        usage.addProperty("outputTokens", toolUse == null ? countWords(answer) : countWords(toolUse.toString()));
        usage.addProperty("totalTokens", usage.get("inputTokens").getAsInt() + usage.get("outputTokens").getAsInt());
        String stopReason = toolUse == null ? "end_turn" : "tool_use";
        if (stream) {
            streamAnswer(exchange, answer, toolUse, stopReason, usage);
            return;
        }
        JsonObject block = new JsonObject();
        if (toolUse == null) {
            block.addProperty("text", answer);
        } else {
            block.add("toolUse", toolUse);
        }
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        JsonArray content = new JsonArray();
        content.add(block);
        message.add("content", content);
        JsonObject output = new JsonObject();
        output.add("message", message);
        JsonObject response = new JsonObject();
        response.add("output", output);
        response.addProperty("stopReason", stopReason);
        response.add("usage", usage);
        JsonObject metrics = new JsonObject();
        // Latency is fixed at 1 ms here, and likewise in the streamed metadata event, instead of
        // being measured as Bedrock does.
        metrics.addProperty("latencyMs", 1);
        response.add("metrics", metrics);
        sendJson(exchange, response);
    }

    private static JsonObject findToolUse(JsonObject request, String userText) {
        if (!request.has("toolConfig")) {
            return null;
        }
        for (JsonElement tool : request.getAsJsonObject("toolConfig").getAsJsonArray("tools")) {
            JsonObject spec = tool.getAsJsonObject().getAsJsonObject("toolSpec");
            String name = spec.get("name").getAsString();
            if (userText.contains(name)) {
                JsonObject input = new JsonObject();
                JsonObject schema = spec.getAsJsonObject("inputSchema").getAsJsonObject("json");
                for (String property : schema.getAsJsonObject("properties").keySet()) {
                    Matcher value = Pattern.compile("\\b" + Pattern.quote(property) + "=(\\S+)").matcher(userText);
                    if (value.find()) {
                        input.addProperty(property, value.group(1));
                    }
                }
                JsonObject toolUse = new JsonObject();
                // The id is derived from the hash of the user text, so the same text always yields
                // the same id, whereas Bedrock gives each tool use its own id.
                toolUse.addProperty("toolUseId", "tooluse_" + Integer.toHexString(userText.hashCode()));
                toolUse.addProperty("name", name);
                toolUse.add("input", input);
                return toolUse;
            }
        }
        return null;
    }

    /** Sends the answer as an event stream: the text word by word, or the tool input in two parts (none when it is empty). */
    private void streamAnswer(HttpExchange exchange, String answer, JsonObject toolUse, String stopReason, JsonObject usage) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/vnd.amazon.eventstream");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        sendEvent(out, "messageStart", "{\"role\":\"assistant\"}");
        if (toolUse == null) {
            for (String piece : answer.split("(?<= )")) {
                sendEvent(out, "contentBlockDelta", "{\"contentBlockIndex\":0,\"delta\":{\"text\":" + GSON.toJson(piece) + "}}");
            }
        } else {
            JsonObject start = new JsonObject();
            start.addProperty("toolUseId", toolUse.get("toolUseId").getAsString());
            start.addProperty("name", toolUse.get("name").getAsString());
            sendEvent(out, "contentBlockStart", "{\"contentBlockIndex\":0,\"start\":{\"toolUse\":" + start + "}}");
            String input = toolUse.get("input").toString();
            int half = input.length() / 2;
            List<String> parts = toolUse.getAsJsonObject("input").isEmpty() ? List.of() : List.of(input.substring(0, half), input.substring(half));
            for (String part : parts) {
                sendEvent(out, "contentBlockDelta", "{\"contentBlockIndex\":0,\"delta\":{\"toolUse\":{\"input\":" + GSON.toJson(part) + "}}}");
            }
        }
        sendEvent(out, "contentBlockStop", "{\"contentBlockIndex\":0}");
        sendEvent(out, "messageStop", "{\"stopReason\":\"" + stopReason + "\"}");
        sendEvent(out, "metadata", "{\"usage\":" + usage + ",\"metrics\":{\"latencyMs\":1}}");
        out.close();
    }

    private static void sendEvent(OutputStream out, String eventType, String payload) throws IOException {
        Map<String, HeaderValue> headers = new LinkedHashMap<>();
        headers.put(":event-type", HeaderValue.fromString(eventType));
        headers.put(":content-type", HeaderValue.fromString("application/json"));
        headers.put(":message-type", HeaderValue.fromString("event"));
        new Message(headers, payload.getBytes(StandardCharsets.UTF_8)).encode(out);
        out.flush();
    }

    private void invokeModel(HttpExchange exchange, String modelId, JsonObject request) throws IOException {
        String model = resolveModel(modelId);
        // Only cohere.embed models take InvokeModel here, and other fields of the body, such as
        // input_type or truncate, are ignored; any other model gets a 400, although Bedrock
        // accepts other models with their own body formats.
        if (model == null || !model.startsWith("cohere.embed")) {
            sendError(exchange, 400, "ValidationException", "Model " + modelId + " does not support this request.");
            return;
        }
        JsonArray embeddings = new JsonArray();
        for (JsonElement text : request.getAsJsonArray("texts")) {
            embeddings.add(GSON.toJsonTree(embed(text.getAsString())));
        }
        JsonObject response = new JsonObject();
        response.add("embeddings", embeddings);
        response.add("texts", request.getAsJsonArray("texts"));
        response.addProperty("response_type", "embeddings_floats");
        sendJson(exchange, response);
    }

    static float[] embed(String text) {
        float[] vector = new float[EMBEDDING_DIMENSION];
        for (String word : words(text)) {
            vector[Math.floorMod(word.hashCode(), EMBEDDING_DIMENSION)] += 1;
        }
        double length = 0;
        for (float value : vector) {
            length += value * value;
        }
        for (int i = 0; length > 0 && i < vector.length; i++) {
            vector[i] /= (float) Math.sqrt(length);
        }
        return vector;
    }

    private static List<String> words(String text) {
        return List.of(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")).stream().filter(w -> !w.isEmpty()).toList();
    }

    private static int countWords(String text) {
        return words(text).size();
    }

    private static String textOf(JsonObject block) {
        return block.has("text") ? block.get("text").getAsString() : "";
    }

    /** The pairs of a query string or form body, decoded. */
    static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                result.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return result;
    }

    private static void sendJson(HttpExchange exchange, JsonObject response) throws IOException {
        send(exchange, 200, null, response.toString());
    }

    private static void sendError(HttpExchange exchange, int status, String errorType, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        send(exchange, status, errorType, body.toString());
    }

    private static void send(HttpExchange exchange, int status, String errorType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        if (errorType != null) {
            exchange.getResponseHeaders().add("x-amzn-ErrorType", errorType);
        }
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
