/*
 * End-to-end tests of AwsBedrockEngine against a local Bedrock server started once for the class
 * from a JSON data file. Each engine reads its credentials, region and endpoint from ENV, a map
 * installed as BaseAIEngineProperties.environment in place of the process environment. The engine
 * factory refills ENV before building properties, and the hook is put back after all tests. The
 * tests cover model listing, chat and tool calls, streaming callbacks, embeddings, image checks,
 * and saving credentials to a profile's secrets.
 */
package com.renritor.model.ai.engine.aws;

import com.renritor.model.ai.rag.AIEmbeddingPurpose;
import com.renritor.model.ai.rag.AIEmbeddingRequest;
import com.renritor.model.ai.rag.AIEmbeddingResponse;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIConfigurationProfile;
import org.jkiss.dbeaver.model.ai.AIFunctionDescriptor;
import org.jkiss.dbeaver.model.ai.AIFunctionResult;
import org.jkiss.dbeaver.model.ai.AIFunctionParameter;
import org.jkiss.dbeaver.model.ai.AIImageAttachment;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.AIMessageType;
import org.jkiss.dbeaver.model.ai.AIUsage;
import org.jkiss.dbeaver.model.ai.engine.AIEngineRequest;
import org.jkiss.dbeaver.model.ai.engine.AIEngineResponse;
import org.jkiss.dbeaver.model.ai.engine.AIEngineResponseChunk;
import org.jkiss.dbeaver.model.ai.engine.AIEngineResponseConsumer;
import org.jkiss.dbeaver.model.ai.engine.AIModel;
import org.jkiss.dbeaver.model.ai.engine.AIModelFeature;
import org.jkiss.dbeaver.model.ai.engine.BaseAIEngineProperties;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import software.amazon.awssdk.services.bedrockruntime.model.AccessDeniedException;
import standin.BedrockServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class AwsBedrockEngineTest {
    /**
     * One monitor shared by every call; the tests never cancel or inspect it.
     */
    private static final VoidProgressMonitor MONITOR = new VoidProgressMonitor();
    /**
     * Read through ENV::get, so a key absent from this map reads as null instead of falling back
     * to the real environment.
     */
    private static final Map<String, String> ENV = new HashMap<>();
    private static BedrockServer server;

    @BeforeAll
    static void startServer() throws Exception {
        // The engine's endpoint is read back from the server through getEndpoint, not built from
        // the port given here. The data path is relative to the working directory the tests run
        // in.
        server = new BedrockServer(0, Path.of("../stubs/bedrock-data.json"));
        server.start();
        // Installed after the server starts and before any engine is built, so every engine in
        // this class reads ENV rather than System.getenv.
        BaseAIEngineProperties.environment = ENV::get;
    }

    @AfterAll
    static void stopServer() {
        server.stop();
        // Restores the process environment for any tests that run later in the same JVM.
        BaseAIEngineProperties.environment = System::getenv;
    }

    private static AwsBedrockEngine engine(String model, String accessKey) {
        // Cleared first so values from an earlier engine, or added later by a test, cannot leak
        // into this one.
        ENV.clear();
        // Map.of rejects null values, so accessKey must be non-null. The endpoint sends every SDK
        // call to the local server.
        ENV.putAll(Map.of("AWS_ACCESS_KEY_ID", accessKey, "AWS_SECRET_ACCESS_KEY", "secret", "AWS_REGION", "us-east-1",
            "AWS_ENDPOINT_URL", server.getEndpoint()));
        AwsBedrockProperties properties = new AwsBedrockProperties();
        properties.setModel(model);
        // The model is the only property set directly; credentials, region and endpoint come from
        // ENV.
        return new AwsBedrockEngine(properties);
    }

    private static AwsBedrockEngine engine(String model) {
        // The key used by every passing test. Tests that expect an access failure pass
        // "AKIDUNKNOWN" instead.
        return engine(model, "AKIDSTANDIN0000000001");
    }

    private static AIEngineRequest request(String text, AIFunctionDescriptor... functions) {
        // Every request starts with the same system message, so the user text is always the second
        // message; the server echoes only that user text.
        return new AIEngineRequest(List.of(new AIMessage(AIMessageType.SYSTEM, "Be brief"), new AIMessage(AIMessageType.USER, text)), List.of(functions));
    }

    /**
     * A later model with the same name replaces an earlier one, so the size checks count distinct
     * names only.
     */
    private static Map<String, AIModel> byName(List<AIModel> models) {
        Map<String, AIModel> result = new HashMap<>();
        models.forEach(m -> result.put(m.name(), m));
        return result;
    }

    /**
     * The default listing must hold exactly these four ids. nova-pro must carry four features and
     * a 300000 window, titan-text-express must have no window (null), and the embedding model must
     * have only EMBEDDING.
     */
    @Test
    void listsOnDemandFoundationModelsEnrichedFromCatalog() throws Exception {
        try (AwsBedrockEngine engine = engine("amazon.nova-pro-v1:0")) {
            Map<String, AIModel> models = byName(engine.getModels(MONITOR));
            assertEquals(Set.of("amazon.nova-pro-v1:0", "amazon.nova-lite-v1:0", "amazon.titan-text-express-v1", "cohere.embed-english-v3"), models.keySet());
            AIModel novaPro = models.get("amazon.nova-pro-v1:0");
            assertEquals(Set.of(AIModelFeature.CHAT, AIModelFeature.STREAMING, AIModelFeature.VISION, AIModelFeature.FUNCTIONS), novaPro.features());
            assertEquals(300000, novaPro.contextWindowSize());
            assertNull(models.get("amazon.titan-text-express-v1").contextWindowSize());
            assertEquals(Set.of(AIModelFeature.EMBEDDING), models.get("cohere.embed-english-v3").features());
        }
    }

    @Test
    void listsSystemAndApplicationProfilesAcrossPages() throws Exception {
        try (AwsBedrockEngine engine = engine("amazon.nova-pro-v1:0")) {
            // Enabling inference profiles before getModels grows the listing to five distinct
            // names, including profiles from more than one page of results.
            engine.getProperties().setShowInferences(true);
            Map<String, AIModel> models = byName(engine.getModels(MONITOR));
            assertEquals(5, models.size());
            assertTrue(models.get("eu.amazon.nova-pro-v1:0").features().contains(AIModelFeature.STREAMING));
            // Application profiles are keyed by their full ARN and get the features of their
            // target: lite4team gets the chat set, embed4team only EMBEDDING.
            AIModel lite = models.get("arn:aws:bedrock:us-east-1:111122223333:application-inference-profile/lite4team");
            assertEquals(Set.of(AIModelFeature.CHAT, AIModelFeature.STREAMING, AIModelFeature.VISION, AIModelFeature.FUNCTIONS), lite.features());
            AIModel embed = models.get("arn:aws:bedrock:us-east-1:111122223333:application-inference-profile/embed4team");
            assertEquals(Set.of(AIModelFeature.EMBEDDING), embed.features());
        }
    }

    @Test
    void chatAnswersCallsFunctionsAndStripsNovaLiteThinking() throws Exception {
        try (AwsBedrockEngine engine = engine("amazon.nova-pro-v1:0")) {
            // The reply is the user text after "You said: ". For nova-pro the <thinking> tags pass
            // through verbatim.
            AIEngineResponse response = engine.requestCompletion(MONITOR, request("hello <thinking>kept</thinking>"));
            assertEquals(List.of("You said: hello <thinking>kept</thinking>"), response.variants());
            assertEquals(new AIUsage(6, 0, 6, 0), response.usage());

            AIFunctionDescriptor weather = new AIFunctionDescriptor("get_weather", "Weather",
                new AIFunctionParameter[]{new AIFunctionParameter("city", "string", null, null, true)});
            // "use get_weather city=Oslo" makes the server answer with a tool call. The test
            // checks the function name, the parsed arguments, and that a toolUseId is kept in the
            // metadata for replaying the call later.
            AIEngineResponse call = engine.requestCompletion(MONITOR, request("use get_weather city=Oslo", weather));
            assertEquals("get_weather", call.functionCall().getFunctionName());
            assertEquals(Map.of("city", "Oslo"), call.functionCall().getArguments());
            assertNotNull(call.functionCall().getMessageMetadata().get("toolUseId"));
        }
        // An engine whose model is the bare profile name "lite4team" strips thinking blocks, so "a
        // <thinking>secret</thinking>b" becomes "a b".
        try (AwsBedrockEngine engine = engine("lite4team")) {
            AIEngineResponse response = engine.requestCompletion(MONITOR, request("a <thinking>secret</thinking>b"));
            assertEquals(List.of("You said: a b"), response.variants());
        }
        // With an unknown key, the SDK's AccessDeniedException reaches the caller wrapped twice,
        // as the cause of the cause of a DBException.
        try (AwsBedrockEngine engine = engine("amazon.nova-pro-v1:0", "AKIDUNKNOWN")) {
            DBException error = assertThrows(DBException.class, () -> engine.requestCompletion(MONITOR, request("hi")));
            assertInstanceOf(AccessDeniedException.class, error.getCause().getCause());
        }
    }

    @Test
    void functionResultsAreReplayedAsPairedToolUseAndResult() throws Exception {
        try (AwsBedrockEngine engine = engine("amazon.nova-pro-v1:0")) {
            AIFunctionDescriptor weather = new AIFunctionDescriptor("get_weather", "Weather",
                new AIFunctionParameter[]{new AIFunctionParameter("city", "string", "City", new String[]{"Oslo", "Rome"}, false)});
            AIEngineResponse call = engine.requestCompletion(MONITOR, request("use get_weather city=Oslo", weather));
            // A FUNCTION message carries both the earlier call and its result. The follow-up must
            // still be answered normally, which shows the call and result are sent as a matched
            // tool-use and tool-result pair.
            AIMessage result = new AIMessage(AIMessageType.FUNCTION, "");
            result.setFunctionCall(call.functionCall());
            result.setFunctionResult(new AIFunctionResult("sunny"));
            AIEngineRequest followUp = new AIEngineRequest(List.of(new AIMessage(AIMessageType.USER, "use get_weather city=Oslo"), result,
                new AIMessage(AIMessageType.ASSISTANT, "It is sunny"), new AIMessage(AIMessageType.USER, "thanks")), List.of(weather));
            // Only the last user message, "thanks", is echoed.
            assertEquals(List.of("You said: thanks"), engine.requestCompletion(MONITOR, followUp).variants());
        }
    }

    /** Collects what the engine hands to the listener. */
    private static class Collector implements AIEngineResponseConsumer {
        final List<AIEngineResponseChunk> chunks = new ArrayList<>();
        final List<AIUsage> usages = new ArrayList<>();
        final List<Throwable> errors = new ArrayList<>();
        /**
         * Counts completeBlock calls, so tests can assert exactly one on success and none on
         * failure.
         */
        int completions;

        @Override
        public void nextChunk(AIEngineResponseChunk chunk) {
            chunks.add(chunk);
        }

        @Override
        public void usage(AIUsage usage) {
            usages.add(usage);
        }

        @Override
        public void completeBlock() {
            completions++;
        }

        @Override
        public void error(Throwable error) {
            errors.add(error);
        }
    }

    @Test
    void streamSendsChunksUsageAndOneCompleteOrOneError() throws Exception {
        try (AwsBedrockEngine engine = engine("amazon.nova-lite-v1:0")) {
            Collector collector = new Collector();
            // nova-lite strips the block but keeps the spaces on both sides of it, so "one
            // <thinking>two</thinking> three" becomes "one  three" with two spaces. Only the first
            // chunk is checked.
            engine.requestCompletionStream(MONITOR, request("one <thinking>two</thinking> three"), collector);
            assertEquals(List.of("You said: one  three"), collector.chunks.getFirst().choices());
            // A successful stream reports usage once, completes once and reports no error.
            assertEquals(1, collector.usages.size());
            assertEquals(1, collector.completions);
            assertTrue(collector.errors.isEmpty());

            Collector toolCollector = new Collector();
            AIFunctionDescriptor weather = new AIFunctionDescriptor("get_weather", "Weather",
                new AIFunctionParameter[]{new AIFunctionParameter("city", "string", null, null, true)});
            engine.requestCompletionStream(MONITOR, request("get_weather city=Rome", weather), toolCollector);
            // A streamed tool call arrives as a single chunk with its arguments already assembled
            // into a map.
            assertEquals(1, toolCollector.chunks.size());
            assertEquals(Map.of("city", "Rome"), toolCollector.chunks.getFirst().functionCall().getArguments());

            Collector noArguments = new Collector();
            engine.requestCompletionStream(MONITOR, request("get_time now", new AIFunctionDescriptor("get_time", "Time", new AIFunctionParameter[0])), noArguments);
            // get_time has no parameters, so the call's arguments must come back as an empty map,
            // not null.
            assertEquals(Map.of(), noArguments.chunks.getFirst().functionCall().getArguments(), "no input deltas arrive for a call without arguments");
        }
        // With a rejected key the stream reports exactly one error and never completes.
        try (AwsBedrockEngine engine = engine("amazon.nova-lite-v1:0", "AKIDUNKNOWN")) {
            Collector collector = new Collector();
            engine.requestCompletionStream(MONITOR, request("hi"), collector);
            assertEquals(1, collector.errors.size());
            assertEquals(0, collector.completions);
        }
    }

    @Test
    void embedsCohereTextsAndRefusesOtherModels() throws Exception {
        // The chat model is nova-pro, yet embeddings use cohere.embed-english-v3, as modelName
        // shows. Three texts give three vectors of length 1024, one per text in order.
        try (AwsBedrockEngine engine = engine("amazon.nova-pro-v1:0")) {
            AIEmbeddingResponse response = engine.embedTexts(MONITOR,
                new AIEmbeddingRequest(List.of("customer orders", "order lines", "x"), AIEmbeddingPurpose.SEARCH_QUERY));
            assertEquals(3, response.vectors().size());
            assertEquals(1024, response.vectors().getFirst().length);
            assertEquals("cohere.embed-english-v3", response.modelName());

            // embed4team, the application profile listed with EMBEDDING above, is also accepted as
            // the embedding model.
            engine.getProperties().setEmbeddingModelName("embed4team");
            assertEquals(1, engine.embedTexts(MONITOR, new AIEmbeddingRequest(List.of("a"), AIEmbeddingPurpose.SEARCH_DOCUMENT)).vectors().size());

            // A text-only model is refused with exactly the message asserted below.
            engine.getProperties().setEmbeddingModelName("amazon.titan-text-express-v1");
            DBException error = assertThrows(DBException.class,
                () -> engine.embedTexts(MONITOR, new AIEmbeddingRequest(List.of("a"), AIEmbeddingPurpose.SEARCH_DOCUMENT)));
            assertEquals("Only Cohere embeddings are supported via AWS Bedrock", error.getMessage());
        }
    }

    private static AIEngineRequest imageRequest(byte[] bytes) {
        AIMessage message = new AIMessage(AIMessageType.USER, "look");
        message.getImages().add(new AIImageAttachment("picture.png", "image/png", bytes));
        return new AIEngineRequest(List.of(message), List.of());
    }

    @Test
    void imagesAreCheckedBeforeSending() throws Exception {
        try (AwsBedrockEngine engine = engine("amazon.nova-pro-v1:0")) {
            // An all-zero array of 3,750,001 bytes is not a readable image, yet it fails with the
            // size message. That shows size is checked before decoding, and the message quotes the
            // byte count.
            assertTrue(assertThrows(DBException.class, () -> engine.requestCompletion(MONITOR, imageRequest(new byte[3_750_001])))
                .getMessage().contains("is too large for Amazon Bedrock (3750001 bytes)"));
            // Three bytes pass the size check but cannot be decoded, so the error names the
            // attachment.
            assertTrue(assertThrows(DBException.class, () -> engine.requestCompletion(MONITOR, imageRequest(new byte[]{1, 2, 3})))
                .getMessage().startsWith("Cannot read image 'picture.png'"));
            ByteArrayOutputStream wide = new ByteArrayOutputStream();
            // A valid PNG 8001 pixels wide and 1 high fails on its dimensions, and the message
            // quotes width x height.
            ImageIO.write(new BufferedImage(8001, 1, BufferedImage.TYPE_INT_RGB), "png", wide);
            assertTrue(assertThrows(DBException.class, () -> engine.requestCompletion(MONITOR, imageRequest(wide.toByteArray())))
                .getMessage().contains("is 8001 x 1 pixels"));
            ByteArrayOutputStream small = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", small);
            // An 8x8 PNG passes every check, and "look" is echoed.
            assertEquals(List.of("You said: look"), engine.requestCompletion(MONITOR, imageRequest(small.toByteArray())).variants());
        }
    }

    @Test
    void credentialsSurviveInSecretsUntilDeleted() throws Exception {
        // A save, restore and delete round trip through this profile's secret storage.
        AIConfigurationProfile profile = new AIConfigurationProfile("bedrock-test");
        AWSBedrockBasicCredentialsProvider provider = new AWSBedrockBasicCredentialsProvider();
        provider.getCredentials().setAwsAccessKey("AKIDSAVED");
        provider.getCredentials().setAwsSecretKey("saved-secret");
        provider.getCredentials().setRegion("eu-west-1");
        provider.saveSecrets(profile);

        AWSBedrockBasicCredentialsProvider restored = new AWSBedrockBasicCredentialsProvider();
        // The token set here is null after resolving, so resolveSecrets replaces the credentials
        // with what was saved rather than merging into them.
        restored.getCredentials().setAwsSessionToken("stale-token");
        restored.resolveSecrets(profile);
        assertEquals("AKIDSAVED", restored.getCredentials().getAwsAccessKey());
        assertEquals("eu-west-1", restored.getCredentials().getRegion());
        assertNull(restored.getCredentials().getAwsSessionToken());
        assertTrue(restored.isValid());

        // After deleteSecrets a fresh provider resolves to no access key and reports itself
        // invalid.
        provider.deleteSecrets(profile);
        AWSBedrockBasicCredentialsProvider empty = new AWSBedrockBasicCredentialsProvider();
        empty.resolveSecrets(profile);
        assertNull(empty.getCredentials().getAwsAccessKey());
        assertFalse(empty.isValid());
    }
}
