/*
 * Connects the application's completion and embedding interfaces to Amazon Bedrock through the AWS
 * SDK's async clients. Two lazily created clients are shared by all calls: a metadata client that
 * lists foundation models and inference profiles, and a runtime client that sends Converse,
 * ConverseStream and InvokeModel requests; close disposes both. For a completion, images are
 * checked against Bedrock's limits, then the messages, the system block, the inference settings
 * and the tool specifications are built and sent. A reply becomes either text, with Nova Lite
 * thinking tags stripped by ThinkingFilter, or a function call whose Bedrock tool-use id rides in
 * the call metadata so a later FUNCTION message maps back to the same id. Inference profile
 * summaries are cached by region and id, filled both by model listing and by single lookups.
 */
package com.renritor.model.ai.engine.aws;

import com.renritor.model.ai.rag.AIEmbeddingGenerator;
import com.renritor.model.ai.rag.AIEmbeddingRequest;
import com.renritor.model.ai.rag.AIEmbeddingResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.Strictness;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.OperationCanceledException;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.ai.AIFunctionCall;
import org.jkiss.dbeaver.model.ai.AIFunctionParameter;
import org.jkiss.dbeaver.model.ai.AIImageAttachment;
import org.jkiss.dbeaver.model.ai.AIImageDimensions;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.AIMessageType;
import org.jkiss.dbeaver.model.ai.AIUsage;
import org.jkiss.dbeaver.model.ai.engine.AIEngineRequest;
import org.jkiss.dbeaver.model.ai.engine.AIEngineResponse;
import org.jkiss.dbeaver.model.ai.engine.AIEngineResponseChunk;
import org.jkiss.dbeaver.model.ai.engine.AIEngineResponseConsumer;
import org.jkiss.dbeaver.model.ai.engine.AIModel;
import org.jkiss.dbeaver.model.ai.engine.AIModelCatalogEntry;
import org.jkiss.dbeaver.model.ai.engine.BaseCompletionEngine;
import org.jkiss.dbeaver.model.ai.impl.DummyTokenCounter;
import org.jkiss.dbeaver.model.ai.utils.DisposableLazyValue;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.core.document.Document;
import software.amazon.awssdk.http.async.SdkAsyncHttpClient;
import software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient;
import software.amazon.awssdk.services.bedrock.BedrockAsyncClient;
import software.amazon.awssdk.services.bedrock.BedrockAsyncClientBuilder;
import software.amazon.awssdk.services.bedrock.model.FoundationModelSummary;
import software.amazon.awssdk.services.bedrock.model.GetInferenceProfileRequest;
import software.amazon.awssdk.services.bedrock.model.GetInferenceProfileResponse;
import software.amazon.awssdk.services.bedrock.model.InferenceProfileSummary;
import software.amazon.awssdk.services.bedrock.model.InferenceProfileType;
import software.amazon.awssdk.services.bedrock.model.InferenceType;
import software.amazon.awssdk.services.bedrock.model.ListFoundationModelsRequest;
import software.amazon.awssdk.services.bedrock.model.ListFoundationModelsResponse;
import software.amazon.awssdk.services.bedrock.model.ListInferenceProfilesRequest;
import software.amazon.awssdk.services.bedrock.model.ListInferenceProfilesResponse;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeAsyncClient;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeAsyncClientBuilder;
import software.amazon.awssdk.services.bedrockruntime.model.BedrockRuntimeException;
import software.amazon.awssdk.services.bedrockruntime.model.ContentBlock;
import software.amazon.awssdk.services.bedrockruntime.model.ContentBlockDelta;
import software.amazon.awssdk.services.bedrockruntime.model.ConversationRole;
import software.amazon.awssdk.services.bedrockruntime.model.ConverseRequest;
import software.amazon.awssdk.services.bedrockruntime.model.ConverseResponse;
import software.amazon.awssdk.services.bedrockruntime.model.ConverseStreamMetadataEvent;
import software.amazon.awssdk.services.bedrockruntime.model.ConverseStreamRequest;
import software.amazon.awssdk.services.bedrockruntime.model.ConverseStreamResponseHandler;
import software.amazon.awssdk.services.bedrockruntime.model.ImageBlock;
import software.amazon.awssdk.services.bedrockruntime.model.ImageSource;
import software.amazon.awssdk.services.bedrockruntime.model.InferenceConfiguration;
import software.amazon.awssdk.services.bedrockruntime.model.InvokeModelRequest;
import software.amazon.awssdk.services.bedrockruntime.model.InvokeModelResponse;
import software.amazon.awssdk.services.bedrockruntime.model.Message;
import software.amazon.awssdk.services.bedrockruntime.model.MessageStopEvent;
import software.amazon.awssdk.services.bedrockruntime.model.ModelNotReadyException;
import software.amazon.awssdk.services.bedrockruntime.model.StopReason;
import software.amazon.awssdk.services.bedrockruntime.model.SystemContentBlock;
import software.amazon.awssdk.services.bedrockruntime.model.TokenUsage;
import software.amazon.awssdk.services.bedrockruntime.model.Tool;
import software.amazon.awssdk.services.bedrockruntime.model.ToolConfiguration;
import software.amazon.awssdk.services.bedrockruntime.model.ToolInputSchema;
import software.amazon.awssdk.services.bedrockruntime.model.ToolResultBlock;
import software.amazon.awssdk.services.bedrockruntime.model.ToolResultContentBlock;
import software.amazon.awssdk.services.bedrockruntime.model.ToolSpecification;
import software.amazon.awssdk.services.bedrockruntime.model.ToolUseBlock;
import software.amazon.awssdk.services.bedrockruntime.model.ToolUseBlockStart;

public class AwsBedrockEngine extends BaseCompletionEngine<AwsBedrockProperties> implements AIEmbeddingGenerator {

    private static final Log log = Log.getLog(AwsBedrockEngine.class);
    /**
     * Lenient parsing and null serialization are used for the Cohere embedding request and
     * response bodies and for the streamed tool-input JSON.
     */
    private static final Gson GSON = new GsonBuilder().setStrictness(Strictness.LENIENT).serializeNulls().create();

    /**
     * Applies only to the runtime client's Netty HTTP client: how long a request may wait for a
     * pooled connection before failing.
     */
    public static final Duration HTTP_CONNECTION_ACQUISITION_TIME = Duration.ofMinutes(1);
    /**
     * Upper bound on simultaneous connections in the runtime client's Netty pool.
     */
    public static final int HTTP_MAX_CONCURRENCY = 200;

    /**
     * Sent as maxTokens on every Converse and ConverseStream request, whatever the model.
     */
    private static final int MAX_RESPONSE_TOKENS = 5000;
    /**
     * Slice length for awaitInferenceProfile, so a canceled monitor is noticed within about this
     * long while waiting on a profile lookup.
     */
    private static final Duration MODEL_METADATA_POLL_INTERVAL = Duration.ofMillis(100);
    /**
     * Checked against the raw attachment byte length in validateImages before the image is
     * decoded, so an oversized file is rejected without being read.
     */
    private static final int MAX_IMAGE_BYTES = 3_750_000;
    /**
     * Width and height are each checked against this bound on their own, so 9000 x 10 fails just
     * as 10 x 9000 does.
     */
    private static final int MAX_IMAGE_DIMENSION = 8000;
    /**
     * Key under which Bedrock's toolUseId is stored in AIFunctionCall metadata; mapMessages reads
     * it back so the tool result is linked to the same id.
     */
    private static final String TOOL_USE_ID = "toolUseId";


    private static final DummyTokenCounter tokenCounter = new DummyTokenCounter();

    /**
     * Keyed by profileKey, that is region plus profile id or ARN, so profiles from different
     * regions never collide. Filled by listInferenceProfiles and by getInferenceProfile, including
     * placeholder summaries with no models when a lookup fails.
     */
    private final Map<String, InferenceProfileSummary> inferenceProfiles = new ConcurrentHashMap<>();

    /**
     * Created on first getInstance with a VoidProgressMonitor rather than a caller's monitor, and
     * closed when disposed from close.
     */
    private final DisposableLazyValue<BedrockAsyncClient, DBException> metadataClient = new DisposableLazyValue<>() {
        @Override
        protected void onDispose(BedrockAsyncClient disposedValue) {
            disposedValue.close();
        }

        @Override
        protected BedrockAsyncClient initialize() throws DBException {
            return createMetadataBedrockAsyncClient(new VoidProgressMonitor());
        }
    };

    /**
     * Same lazy lifecycle as the metadata client, but built with its own Netty HTTP client and
     * used for every runtime call: converse, stream and embeddings.
     */
    private final DisposableLazyValue<BedrockRuntimeAsyncClient, DBException> runtimeClient = new DisposableLazyValue<>() {
        @Override
        protected void onDispose(BedrockRuntimeAsyncClient disposedValue) {
            disposedValue.close();
        }

        @Override
        protected BedrockRuntimeAsyncClient initialize() throws DBException {
            return createRuntimeBedrockClient(new VoidProgressMonitor());
        }
    };

    public AwsBedrockEngine(AwsBedrockProperties properties) {
        super(properties);
    }

    @Override
    protected String getCatalogProviderId() {
        return AwsModels.CATALOG_PROVIDER_ID;
    }

    /**
     * The showInferences property chooses the listing source: inference profiles (system-defined
     * and application) or on-demand foundation models.
     */
    @Override
    public List<AIModel> getModels(DBRProgressMonitor monitor) throws DBException {
        if (properties.isShowInferences()) {
            return listInferenceProfiles(monitor);
        } else {
            return listFoundationModels(monitor);
        }
    }

    @Override
    public boolean matchesModel(AIModel model, String modelName) {
        return AwsModels.matchesModel(model, modelName);
    }

    @Override
    public AIEngineResponse requestCompletion(DBRProgressMonitor monitor, AIEngineRequest request) throws DBException {
        // Runs before any mapping or client creation, so a bad image fails fast with a readable
        // message.
        validateImages(request);
        // Created per request because the filter keeps state between text pieces.
        ThinkingFilter thinkingFilter = createThinkingFilter(monitor);
        List<Message> messages = mapMessages(request);
        SystemContentBlock systemPrompt = findSystemPrompt(request);
        ConverseRequest.Builder converseRequestBuilder = ConverseRequest.builder()
            .inferenceConfig(buildInference(monitor))
            .modelId(properties.getEffectiveModel())
            .messages(messages)
            .system(systemPrompt);

        // toolConfig is attached only when functions exist; with an empty list no tool
        // configuration is sent at all.
        if (!request.getFunctions().isEmpty()) {
            converseRequestBuilder.toolConfig(mapTools(request));
        }

        ConverseRequest converseRequest = converseRequestBuilder.build();

        try {
            BedrockRuntimeAsyncClient client = runtimeClient.getInstance();
            // Last cancellation check; after this, get() blocks until Bedrock answers and does not
            // poll the monitor.
            checkCanceled(monitor);
            CompletableFuture<ConverseResponse> responseFuture = client.converse(converseRequest);
            ConverseResponse response = responseFuture.get();

            String stopReason = response.stopReasonAsString();
            AIUsage usage = createAIUsageInformation(response.usage());

            // Only the stop reason "tool_use" takes the function-call path; any other reason, such
            // as end of turn or max tokens, is treated as a text answer.
            if (stopReason.compareTo("tool_use") == 0) {
                Message message = response.output().message();

                // Returns on the first tool-use block, so any later tool-use blocks in the same
                // message are not reported. Text blocks before it are skipped, and any other block
                // type raises an error.
                for (ContentBlock contentBlock : message.content()) {
                    if (contentBlock.type().equals(ContentBlock.Type.TOOL_USE) && contentBlock.toolUse() != null) {
                        ToolUseBlock toolUse = contentBlock.toolUse();
                        // The tool-use id goes into metadata so that when this call comes back as
                        // a FUNCTION message, mapMessages can reuse it for both the tool-use and
                        // tool-result blocks.
                        return new AIEngineResponse(
                            new AIFunctionCall(
                                toolUse.name(),
                                toolUse.input() == null ? Map.of() : convertMap(toolUse.input().asMap()),
                                Map.of(TOOL_USE_ID, toolUse.toolUseId())
                            ), usage
                        );
                    } else if (contentBlock.text() != null) {
                        // Ignore text block in tool use response
                    } else {
                        throw new DBException("Unexpected content block type in tool use response: " + contentBlock.type());
                    }
                }

                throw new DBException("Expected tool use content block, but none found.");
            } else {
                List<String> completions = new ArrayList<>();

                Message message = response.output().message();

                for (ContentBlock contentBlock : message.content()) {
                    // Each text block goes through the same filter, so a thinking tag split across
                    // blocks is still removed. Blocks that become empty are dropped.
                    if (contentBlock.text() != null) {
                        String text = thinkingFilter.apply(contentBlock.text());
                        if (!text.isEmpty()) {
                            completions.add(text);
                        }
                    }
                }

                // Releases a partial tag prefix held at the end, such as a trailing "<thin", that
                // turned out not to be a full tag.
                String remainingText = thinkingFilter.finish();
                if (!remainingText.isEmpty()) {
                    completions.add(remainingText);
                }

                return new AIEngineResponse(AIMessageType.ASSISTANT, completions, usage);
            }
        } catch (OperationCanceledException e) {
            throw e;
        } catch (ModelNotReadyException ex) {
            throw new DBException("Model is not ready: " + ex.getMessage(), ex);
        } catch (BedrockRuntimeException ex) {
            throw new DBException("Failed to converse with Bedrock model: " + ex.getMessage(), ex);
        } catch (Exception e) {
            throw new DBException("Error during Bedrock converse request", e);
        }
    }

    @Override
    public void requestCompletionStream(DBRProgressMonitor monitor, AIEngineRequest request, AIEngineResponseConsumer listener) throws DBException {
        validateImages(request);
        ThinkingFilter thinkingFilter = createThinkingFilter(monitor);
        List<Message> messages = mapMessages(request);
        SystemContentBlock systemPrompt = findSystemPrompt(request);


        ConverseStreamRequest.Builder builder = ConverseStreamRequest.builder()
            .inferenceConfig(buildInference(monitor))
            .modelId(properties.getEffectiveModel())
            .messages(messages)
            .system(systemPrompt);

        if (!request.getFunctions().isEmpty()) {
            builder.toolConfig(mapTools(request));
        }

        ConverseStreamRequest converseRequest = builder.build();
        // Shared by onError and the catch blocks. Both may fire for one failure, and this flag
        // makes sure the listener gets only one error and that onComplete skips completeBlock
        // afterwards.
        AtomicBoolean streamErrorReported = new AtomicBoolean(false);
        // Text is held here rather than sent per delta, so it can be dropped whole if the message
        // ends in a tool call.
        StringBuilder textBuffer = new StringBuilder();

        try {
            // These hold the one tool call that is currently streaming: its name, id and block
            // index, with its JSON input collected in toolUseBuffer. They are reset when its block
            // stops.
            AtomicReference<String> toolName = new AtomicReference<>();
            AtomicReference<String> toolUseId = new AtomicReference<>();
            AtomicReference<Integer> toolContentBlockIndex = new AtomicReference<>();
            StringBuilder toolUseBuffer = new StringBuilder();

            ConverseStreamResponseHandler.Visitor visitor = ConverseStreamResponseHandler.Visitor.builder()
                .onContentBlockStart(start -> {
                    // Only a tool-use start is recorded; a text block start leaves the tool state
                    // alone.
                    ToolUseBlockStart toolUse = start.start().toolUse();
                    if (toolUse != null) {
                        toolName.set(toolUse.name());
                        toolUseId.set(toolUse.toolUseId());
                        toolContentBlockIndex.set(start.contentBlockIndex());
                        toolUseBuffer.setLength(0);
                    }
                })
                .onContentBlockDelta(delta -> {
                    ContentBlockDelta deltaBlock = delta.delta();
                    if (deltaBlock.toolUse() != null) {
                        // Tool input comes as JSON fragments, for example "{\"sql\":" and then
                        // "\"select 1\"}", and is parsed only once the block stops.
                        toolUseBuffer.append(deltaBlock.toolUse().input());
                    } else if (deltaBlock.text() != null) {
                        String text = thinkingFilter.apply(deltaBlock.text());
                        if (!text.isEmpty()) {
                            textBuffer.append(text);
                        }
                    }
                })
                .onContentBlockStop(blockStop -> {
                    // Matches only the stop of the recorded tool block; text block stops carry
                    // other indexes and fall through. With no tool in progress the index is null
                    // and cannot match.
                    if (Objects.equals(toolContentBlockIndex.get(), blockStop.contentBlockIndex())) {
                        String jsonResult = toolUseBuffer.toString();
                        listener.nextChunk(new AIEngineResponseChunk(
                            new AIFunctionCall(
                                toolName.get(),
                                // A call without arguments streams no input, so its buffer is empty.
                                jsonResult.isEmpty() ? Map.of() : GSON.<Map<String, Object>>fromJson(jsonResult, JSONUtils.MAP_TYPE_TOKEN),
                                Map.of(TOOL_USE_ID, toolUseId.get())
                            )
                        ));
                        toolName.set(null);
                        toolUseId.set(null);
                        toolContentBlockIndex.set(null);
                        toolUseBuffer.setLength(0);
                    }
                })
                .onMessageStop((MessageStopEvent stop) -> {
                    // Flushes any held partial tag before deciding. When the stop reason is
                    // TOOL_USE the text is thrown away and only the tool call chunk reaches the
                    // listener.
                    textBuffer.append(thinkingFilter.finish());
                    if (stop.stopReason() == StopReason.TOOL_USE) {
                        textBuffer.setLength(0);
                    } else {
                        flushTextBuffer(listener, textBuffer);
                    }
                })
                .onMetadata((ConverseStreamMetadataEvent metadata) -> {
                    // Usage arrives in a separate metadata event and is passed on as soon as it
                    // comes, apart from the text chunks.
                    listener.usage(createAIUsageInformation(metadata.usage()));
                })
                .build();

            ConverseStreamResponseHandler.Builder subscriber = ConverseStreamResponseHandler.builder()
                .subscriber(visitor)
                .onError(error -> {
                    // Partial text received before the failure is still delivered before the error
                    // is reported.
                    textBuffer.append(thinkingFilter.finish());
                    flushTextBuffer(listener, textBuffer);
                    reportStreamError(listener, streamErrorReported, createBedrockConverseException(error));
                })
                .onComplete(() -> {
                    // The stream finishing normally closes the block only if no error was reported
                    // for this request.
                    if (!streamErrorReported.get()) {
                        listener.completeBlock();
                    }
                });
            BedrockRuntimeAsyncClient client = runtimeClient.getInstance();
            checkCanceled(monitor);
            // Blocks until the stream ends. A failure may first reach onError and then be thrown
            // here, and reportStreamError lets only the first one through.
            client.converseStream(converseRequest, subscriber.build()).get();
        } catch (OperationCanceledException e) {
            throw e;
        } catch (InterruptedException e) {
            // Restores the interrupt flag before reporting, so callers up the stack can still see
            // the interrupt.
            Thread.currentThread().interrupt();
            textBuffer.append(thinkingFilter.finish());
            flushTextBuffer(listener, textBuffer);
            reportStreamError(listener, streamErrorReported, new DBException("Bedrock converse stream request was interrupted", e));
        } catch (Exception e) {
            textBuffer.append(thinkingFilter.finish());
            flushTextBuffer(listener, textBuffer);
            reportStreamError(listener, streamErrorReported, createBedrockConverseException(e));
        }
    }


    /**
     * Sends all buffered text as a single chunk and clears the buffer; an empty buffer sends
     * nothing, so calling it twice in a row is harmless.
     */
    private static void flushTextBuffer(AIEngineResponseConsumer listener, StringBuilder textBuffer) {
        if (!textBuffer.isEmpty()) {
            listener.nextChunk(new AIEngineResponseChunk(List.of(textBuffer.toString())));
            textBuffer.setLength(0);
        }
    }

    private static void reportStreamError(
        AIEngineResponseConsumer listener,
        AtomicBoolean streamErrorReported,
        DBException error
    ) {
        // compareAndSet makes the first caller win even when the SDK callback thread and the
        // calling thread race.
        if (streamErrorReported.compareAndSet(false, true)) {
            listener.error(error);
        }
    }

    /**
     * Unwraps future wrappers first, then keeps DBException as is and turns Bedrock errors into
     * DBException with the same messages the blocking path uses.
     */
    private static DBException createBedrockConverseException(Throwable error) {
        Throwable cause = unwrapCompletionException(error);
        return switch (cause) {
            case DBException dbException -> dbException;
            case ModelNotReadyException ignored ->
                new DBException("Model is not ready: " + cause.getMessage(), cause);
            case BedrockRuntimeException ignored ->
                new DBException("Failed to converse with Bedrock model: " + cause.getMessage(), cause);
            default -> new DBException("Error during Bedrock converse stream request", cause);
        };
    }

    /**
     * The filter is chosen by the real model id. For an application inference profile, the
     * profile's target model is looked up; if it can't be resolved, the profile id itself is used.
     */
    private ThinkingFilter createThinkingFilter(DBRProgressMonitor monitor) {
        String modelId = properties.getEffectiveModel();
        if (AwsModels.isApplicationInferenceProfile(modelId)) {
            InferenceProfileSummary profile = getInferenceProfile(monitor, modelId);
            String targetModelId = profile == null ? null : AwsModels.getInferenceTargetModelId(profile);
            if (targetModelId != null) {
                modelId = targetModelId;
            }
        }
        return new ThinkingFilter(modelId);
    }

    /**
     * Removes Bedrock Nova Lite thinking blocks from a sequence of text deltas.
     * The opening or closing tag may arrive in any delta, including across deltas.
     */
    static final class ThinkingFilter {
        /**
         * Tags matched character by character; while outside a thinking block only OPEN is
         * searched for, and inside it only CLOSE.
         */
        private static final String OPEN = "<thinking>";
        private static final String CLOSE = "</thinking>";

        private final boolean enabled;
        /**
         * Holds characters that could still be the start of the current tag. It is never longer
         * than the tag and lives across apply calls, so a tag split between pieces is still found.
         */
        private final StringBuilder pending = new StringBuilder();
        /**
         * True between a complete OPEN and the next complete CLOSE; characters seen in this state
         * are dropped.
         */
        private boolean thinking;

        ThinkingFilter(String modelId) {
            // Only model ids containing this Nova Lite marker turn filtering on; for every other
            // model apply and finish pass text through or return nothing held.
            enabled = modelId.contains("amazon.nova-lite-v1:");
        }

        /**
         * Example: apply("ab<thin") returns "ab" and holds "<thin"; then
         * apply("king>x</thinking>y") completes OPEN, drops "x", completes CLOSE and returns "y".
         * A false start like "<tx" is given back in full, one character at a time, as each prefix
         * fails.
         */
        String apply(String text) {
            if (!enabled) {
                return text;
            }
            StringBuilder result = new StringBuilder(text.length());
            for (int i = 0; i < text.length(); i++) {
                pending.append(text.charAt(i));
                String tag = thinking ? CLOSE : OPEN;
                // Removes leading characters until what is left is again a prefix of the tag; the
                // empty string always is, so the loop ends. Removed characters are output only
                // outside a thinking block.
                while (!tag.startsWith(pending.toString())) {
                    if (!thinking) {
                        result.append(pending.charAt(0));
                    }
                    pending.deleteCharAt(0);
                }
                // A full match flips the state and clears the buffer, so the next character starts
                // matching the other tag.
                if (pending.length() == tag.length()) {
                    pending.setLength(0);
                    thinking = !thinking;
                }
            }
            return result.toString();
        }

        String finish() {
            // A held prefix outside a thinking block is returned as normal text. Inside an
            // unclosed thinking block everything held is dropped. The buffer is cleared either
            // way, so a second call returns "".
            String result = enabled && !thinking ? pending.toString() : "";
            pending.setLength(0);
            return result;
        }
    }

    /**
     * Recurses through nested ExecutionException or CompletionException layers; a wrapper with no
     * cause is returned as it is.
     */
    private static Throwable unwrapCompletionException(Throwable error) {
        if ((error instanceof ExecutionException || error instanceof CompletionException) && error.getCause() != null) {
            return unwrapCompletionException(error.getCause());
        }
        return error;
    }

    /**
     * Missing token counts become 0 so AIUsage always gets numbers; the last argument is always
     * passed as 0.
     */
    private static AIUsage createAIUsageInformation(TokenUsage metadata) {
        return new AIUsage(
            metadata.inputTokens() == null ? 0 : metadata.inputTokens(),
            metadata.cacheReadInputTokens() == null ? 0 : metadata.cacheReadInputTokens(),
            metadata.outputTokens() == null ? 0 : metadata.outputTokens(),
            0
        );
    }

    @Override
    public int getContextWindowSize(DBRProgressMonitor monitor) {
        getModelCatalog(monitor); // refresh model info; for inference profiles we need a valid model info
        // Read after the catalog call so the value reflects any model information that call
        // refreshed.
        return properties.getContextWindowSize();
    }


    @Override
    public void close() throws DBException {
        // Both clients are disposed; each one's onDispose closes the SDK client.
        metadataClient.dispose();
        runtimeClient.dispose();
    }

    @Override
    public AIEmbeddingResponse embedTexts(DBRProgressMonitor monitor, AIEmbeddingRequest request) throws DBException {
        String embeddingModelName = getProperties().getEmbeddingModelName();
        String targetModelName = embeddingModelName;
        // If the profile can't be resolved to a target model, targetModelName becomes null and the
        // request is rejected as unsupported.
        if (AwsModels.isApplicationInferenceProfile(embeddingModelName)) {
            InferenceProfileSummary profile = getInferenceProfile(monitor, embeddingModelName);
            targetModelName = profile == null ? null : AwsModels.getInferenceTargetModelId(profile);
        }
        if (targetModelName != null && targetModelName.toLowerCase(Locale.ROOT).contains("cohere")) {
            // We'll use the Cohere embeddings
            String embeddingType = switch (request.purpose()) {
                case SEARCH_DOCUMENT -> AwsBedrockCohereV3EmbeddingRequest.SEARCH_DOCUMENT;
                case SEARCH_QUERY -> AwsBedrockCohereV3EmbeddingRequest.SEARCH_QUERY;
            };

            // Each text is cut to at most getMaxEmbeddingDocumentLength characters: with a limit
            // of 2048, a 5000-character text keeps its first 2048 and a 100-character text is
            // unchanged.
            List<String> truncatedTexts = request.texts().stream()
                .map(it -> it.substring(0, Math.min(properties.getMaxEmbeddingDocumentLength(), it.length())))
                .toList();

            AwsBedrockCohereV3EmbeddingRequest embeddingRequest = new AwsBedrockCohereV3EmbeddingRequest(embeddingType, truncatedTexts);
            // The configured embedding model name is sent as the model id, which may be the
            // application profile rather than its resolved target.
            InvokeModelRequest invokeRequest = InvokeModelRequest.builder()
                .modelId(properties.getEmbeddingModelName())
                .contentType("application/json")
                .accept("application/json")
                .body(SdkBytes.fromUtf8String(GSON.toJson(embeddingRequest))).build();

            // Now we'll fetch the embeddings from the AWS Bedrock service
            CompletableFuture<InvokeModelResponse> responseFuture = runtimeClient.getInstance().invokeModel(invokeRequest);
            try {
                InvokeModelResponse response = responseFuture.get();
                String responseBody = response.body().asUtf8String();
                AwsBedrockCohereV3EmbeddingResponse embeddingResponse = GSON.fromJson(responseBody, AwsBedrockCohereV3EmbeddingResponse.class);
                // The token count is summed over the original texts, before truncation, using the
                // shared DummyTokenCounter.
                int totalTokenCount = request.texts().stream()
                    .map(tokenCounter::count)
                    .mapToInt(Integer::intValue)
                    .sum();

                return new AIEmbeddingResponse(
                    embeddingResponse.embeddings(),
                    totalTokenCount,
                    properties.getEmbeddingModelName()
                );
            } catch (Exception e) {
                throw new DBException("Error fetching embeddings from AWS Bedrock", e);
            }
        } else {
            throw new DBException("Only Cohere embeddings are supported via AWS Bedrock");
        }
    }

    /**
     * Document.unwrap turns each Bedrock document value into a plain Java value, so function-call
     * arguments carry no SDK types.
     */
    private Map<String, Object> convertMap(Map<String, Document> map) {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Document> entry : map.entrySet()) {
            result.put(entry.getKey(), entry.getValue().unwrap());
        }
        return result;
    }

    private List<AIModel> listInferenceProfiles(DBRProgressMonitor monitor) throws DBException {
        try {
            // Each profile is cached under both its id and its ARN, so getInferenceProfile can
            // later resolve either form without a remote call.
            List<InferenceProfileSummary> profiles = loadInferenceProfiles(metadataClient.getInstance());
            for (InferenceProfileSummary profile : profiles) {
                inferenceProfiles.put(profileKey(profile.inferenceProfileId()), profile);
                if (profile.inferenceProfileArn() != null) {
                    inferenceProfiles.put(profileKey(profile.inferenceProfileArn()), profile);
                }
            }
            Map<String, AIModelCatalogEntry> catalog = getModelCatalog(monitor);
            Map<String, FoundationModelSummary> foundationModels = Map.of();
            // Foundation model summaries are fetched only when at least one application profile
            // exists; a failed fetch is logged and leaves the map empty rather than failing the
            // listing.
            if (profiles.stream().anyMatch(summary -> summary.type() == InferenceProfileType.APPLICATION)) {
                try {
                    foundationModels = metadataClient.getInstance()
                        .listFoundationModels(ListFoundationModelsRequest.builder().build())
                        .get()
                        .modelSummaries()
                        .stream()
                        .collect(Collectors.toMap(FoundationModelSummary::modelId, model -> model));
                } catch (ExecutionException e) {
                    log.debug("Unable to read Bedrock foundation model capabilities", e);
                }
            }
            Map<String, FoundationModelSummary> targetModels = foundationModels;
            return profiles.stream().map(inference -> AwsModels.fromInferenceProfile(inference, catalog, targetModels)).toList();
        } catch (OperationCanceledException e) {
            throw e;
        } catch (Exception e) {
            throw new DBException("Error fetching models from AWS Bedrock", e);
        }
    }

    /**
     * Pages through system-defined profiles and then application profiles, following nextToken
     * until it is null or empty; any failure, including on a later page, discards what was
     * collected.
     */
    public static List<InferenceProfileSummary> loadInferenceProfiles(BedrockAsyncClient client) throws DBException {
        List<InferenceProfileSummary> profiles = new ArrayList<>();
        try {
            for (InferenceProfileType type : List.of(
                InferenceProfileType.SYSTEM_DEFINED,
                InferenceProfileType.APPLICATION
            )) {
                String nextToken = null;
                do {
                    ListInferenceProfilesResponse response = client.listInferenceProfiles(
                        ListInferenceProfilesRequest.builder()
                            .typeEquals(type)
                            .nextToken(nextToken)
                            .build()
                    ).get();
                    profiles.addAll(response.inferenceProfileSummaries());
                    nextToken = response.nextToken();
                } while (!CommonUtils.isEmpty(nextToken));
            }
            return profiles;
        } catch (Exception e) {
            throw new DBException("Error fetching models from AWS Bedrock", e);
        }
    }

    private List<AIModel> listFoundationModels(DBRProgressMonitor monitor) throws DBException {
        // Only on-demand foundation models are listed; models that need provisioned throughput are
        // left out.
        ListFoundationModelsRequest listModelsRequest = ListFoundationModelsRequest.builder()
            .byInferenceType(InferenceType.ON_DEMAND)
            .build();
        CompletableFuture<ListFoundationModelsResponse> listModelsFuture = metadataClient.getInstance().listFoundationModels(listModelsRequest);
        try {
            ListFoundationModelsResponse listFoundationModelsResponse = listModelsFuture.get();
            Map<String, AIModelCatalogEntry> catalog = getModelCatalog(monitor);
            return listFoundationModelsResponse.modelSummaries().stream()
                .map(model -> AwsModels.fromFoundationModel(model, catalog))
                .toList();
        } catch (OperationCanceledException e) {
            throw e;
        } catch (Exception e) {
            throw new DBException("Error fetching models from AWS Bedrock", e);
        }
    }

    /**
     * Builds the token limit and, when configured, the temperature. The temperature is sent unless
     * the model's catalog entry explicitly says it doesn't support one.
     */
    private InferenceConfiguration buildInference(DBRProgressMonitor monitor) {
        checkCanceled(monitor);
        InferenceConfiguration.Builder builder = InferenceConfiguration.builder().maxTokens(MAX_RESPONSE_TOKENS);
        Map<String, AIModelCatalogEntry> catalog = getCachedModelCatalog();
        AIModelCatalogEntry entry = AwsModels.findCatalogEntry(catalog, properties.getEffectiveModel());
        // A catalog entry for an application profile is looked up through its target model. The
        // remote lookup is skipped when the cached catalog is empty, since nothing could match.
        if (entry == null && !catalog.isEmpty() && AwsModels.isApplicationInferenceProfile(properties.getEffectiveModel())) {
            InferenceProfileSummary profile = getInferenceProfile(monitor, properties.getEffectiveModel());
            if (profile != null) {
                entry = AwsModels.findCatalogEntry(catalog, AwsModels.getInferenceTargetModelId(profile));
            }
        }
        Double temperature = properties.getRequestTemperature();
        // Cases: no configured temperature means none is sent; no catalog entry, or an entry with
        // null or TRUE, sends it; only an explicit FALSE leaves it out.
        if (temperature != null && (entry == null || !Boolean.FALSE.equals(entry.temperature()))) {
            builder.temperature(temperature.floatValue());
        }
        checkCanceled(monitor);
        return builder.build();
    }

    private String profileKey(String modelId) {
        // For example, region "us-east-1" and id "abc" give the key "us-east-1:abc".
        return properties.getEffectiveRegion() + ':' + modelId;
    }

    /**
     * Returns the cached summary or fetches it once. On failure the placeholder summary, with no
     * models, is cached too, so later calls for the same key don't retry. Cancellation and
     * interruption propagate and leave nothing cached.
     */
    private InferenceProfileSummary getInferenceProfile(DBRProgressMonitor monitor, String modelId) {
        checkCanceled(monitor);
        return inferenceProfiles.computeIfAbsent(profileKey(modelId), key -> {
            CompletableFuture<GetInferenceProfileResponse> future = null;
            try {
                future = metadataClient.getInstance().getInferenceProfile(
                    GetInferenceProfileRequest.builder().inferenceProfileIdentifier(modelId).build()
                );
                GetInferenceProfileResponse response = awaitInferenceProfile(monitor, future);
                return InferenceProfileSummary.builder()
                    .inferenceProfileId(modelId)
                    .models(response.models())
                    .build();
            } catch (OperationCanceledException e) {
                throw e;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new OperationCanceledException();
            } catch (Exception e) {
                // A cancellation that happens during a failed lookup is reported as a cancel
                // rather than being turned into a placeholder.
                checkCanceled(monitor);
                log.debug("Unable to read Bedrock inference profile metadata: " + modelId, e);
                return InferenceProfileSummary.builder().inferenceProfileId(modelId).build();
            } finally {
                // Whatever the outcome, a lookup still running (after a timeout or cancel) is
                // canceled so it doesn't keep working in the background.
                if (future != null && !future.isDone()) {
                    future.cancel(true);
                }
            }
        });
    }

    private GetInferenceProfileResponse awaitInferenceProfile(
        DBRProgressMonitor monitor,
        CompletableFuture<GetInferenceProfileResponse> future
    ) throws ExecutionException, InterruptedException, TimeoutException {
        // The deadline is the configured timeout in seconds: a timeout of 30 allows 30,000,000,000
        // ns in total, waited out in slices of at most 100 ms.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(properties.getTimeout());
        while (true) {
            checkCanceled(monitor);
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                throw new TimeoutException("Bedrock inference profile metadata request timed out");
            }
            try {
                GetInferenceProfileResponse response = future.get(
                    Math.min(remaining, MODEL_METADATA_POLL_INTERVAL.toNanos()),
                    TimeUnit.NANOSECONDS
                );
                // Checked again after success so a cancel that lands during the last wait still
                // wins.
                checkCanceled(monitor);
                return response;
            } catch (TimeoutException ignored) {
                // Poll again so monitor cancellation is checked.
            }
        }
    }

    private static void checkCanceled(DBRProgressMonitor monitor) {
        if (monitor.isCanceled()) {
            throw new OperationCanceledException();
        }
    }

    /**
     * Only the first SYSTEM message is used; further system messages are ignored, and with none
     * the result is null.
     */
    private SystemContentBlock findSystemPrompt(AIEngineRequest request) {
        Optional<AIMessage> message = request.getMessages().stream()
            .filter(m -> AIMessageType.SYSTEM.equals(m.getRole()))
            .findFirst();

        return message.map(aiMessage -> SystemContentBlock.builder()
            .text(aiMessage.getContent())
            .build()).orElse(null);
    }

    /**
     * Turns each function into a Bedrock tool whose input schema is a JSON object with one
     * property per parameter, each holding type, optional description and optional enum;
     * "required" is added only when some parameter is required.
     */
    private ToolConfiguration mapTools(AIEngineRequest request) {
        Set<Tool> toolList = request.getFunctions().stream()
            .map(it -> {
                Map<String, Document> propertiesMap = new HashMap<>();
                AIFunctionParameter[] parameters = it.getParameters();
                List<Document> requiredParameters = new ArrayList<>();

                for (AIFunctionParameter parameter : parameters) {
                    if (parameter.isRequired()) {
                        requiredParameters.add(Document.fromString(parameter.getName()));
                    }
                    HashMap<String, Document> parameterMap = new HashMap<>();
                    parameterMap.put("type", Document.fromString(parameter.getType()));
                    if (parameter.getDescription() != null) {
                        parameterMap.put("description", Document.fromString(parameter.getDescription()));
                    }
                    String[] validValues = parameter.getValidValues();
                    if (validValues != null) {
                        parameterMap.put("enum", Document.fromList(Arrays.stream(validValues)
                            .map(Document::fromString)
                            .collect(Collectors.toList())));
                    }
                    propertiesMap.put(parameter.getName(), Document.fromMap(parameterMap));
                }
                Map<String, Document> rootMap = new HashMap<>();
                rootMap.put("type", Document.fromString("object"));
                rootMap.put("properties", Document.fromMap(propertiesMap));
                if (!requiredParameters.isEmpty()) {
                    rootMap.put("required", Document.fromList(requiredParameters));
                }
                Document document = Document.fromMap(rootMap);

                // The tool name is the function's full id, which Bedrock sends back as the
                // tool-use name.
                return ToolSpecification.builder()
                    .name(it.getFullId())
                    .description(it.getAiDescription())
                    .inputSchema(ToolInputSchema.builder()
                        .json(document)
                        .build())
                    .build();
            })
            .map(it -> Tool.builder().toolSpec(it).build())
            .collect(Collectors.toSet());
        return ToolConfiguration.builder().tools(toolList).build();
    }

    /**
     * Checks every image in every message: first the byte size, then decodability, then
     * dimensions. The first failing image stops the request with a message naming it.
     */
    private static void validateImages(AIEngineRequest request) throws DBException {
        for (AIMessage message : request.getMessages()) {
            for (AIImageAttachment image : message.getImages()) {
                byte[] bytes = image.getBytes();
                if (bytes.length > MAX_IMAGE_BYTES) {
                    throw new DBException("Image '"
                        + image.name()
                        + "' is too large for Amazon Bedrock ("
                        + bytes.length
                        + " bytes). The maximum file size is 3.75 MB (3750000 bytes). "
                        + "Compress the image or choose a smaller file.");
                }

                final AIImageDimensions dimensions;
                try {
                    dimensions = AIImageDimensions.read(bytes);
                } catch (IOException | IllegalArgumentException exception) {
                    throw new DBException(
                        "Cannot read image '" + image.name() + "'. Choose a valid PNG, JPEG, GIF or WebP file.",
                        exception
                    );
                }

                if (dimensions.width() > MAX_IMAGE_DIMENSION || dimensions.height() > MAX_IMAGE_DIMENSION) {
                    throw new DBException("Image '"
                        + image.name()
                        + "' is "
                        + dimensions.width()
                        + " x "
                        + dimensions.height()
                        + " pixels. Amazon Bedrock allows at most "
                        + MAX_IMAGE_DIMENSION
                        + " x "
                        + MAX_IMAGE_DIMENSION
                        + " pixels. Resize the image before sending it.");
                }
            }
        }
    }

    /**
     * Each message becomes zero, one or two Bedrock messages. SYSTEM and other roles produce none,
     * since the system prompt goes separately through findSystemPrompt.
     */
    private List<Message> mapMessages(AIEngineRequest request) {
        return request.getMessages().stream()
            .flatMap(m -> {
                switch (m.getRole()) {
                    case USER:
                        List<ContentBlock> content = new ArrayList<>();
                        // Empty user text adds no text block, so an images-only message carries
                        // only image blocks.
                        if (!m.getContent().isEmpty()) {
                            content.add(ContentBlock.fromText(m.getContent()));
                        }
                        m.getImages().forEach(image -> content.add(ContentBlock.fromImage(ImageBlock.builder()
                            .format(image.mediaType().substring("image/".length()))
                            .source(ImageSource.builder()
                                .bytes(SdkBytes.fromByteArray(image.getBytes()))
                                .build())
                            .build())));
                        return Stream.of(Message.builder()
                            .content(content)
                            .role(ConversationRole.USER)
                            .build());
                    case ASSISTANT:
                        return Stream.of(Message.builder()
                            .content(ContentBlock.fromText(m.getContent()))
                            .role(ConversationRole.ASSISTANT)
                            .build());
                    case FUNCTION:
                        AIFunctionCall functionCall = m.getFunctionCall();
                        if (functionCall != null) {
                            // If the metadata is missing, or lacks the tool-use id, the function
                            // call's own id is used instead; either way the tool-use and
                            // tool-result blocks share one id.
                            String toolUseId = Optional.ofNullable(functionCall.getMessageMetadata())
                                .map(metadata -> metadata.get(TOOL_USE_ID))
                                .orElse(functionCall.getId().toString());

                            ToolUseBlock toolUseBlock = ToolUseBlock.builder()
                                .name(functionCall.getFunctionName())
                                .toolUseId(toolUseId)
                                .input(Document.fromMap(convertArguments(m)))
                                .build();

                            Message toolUseMessage = Message.builder()
                                .content(ContentBlock.fromToolUse(toolUseBlock))
                                .role(ConversationRole.ASSISTANT)
                                .build();

                            // A call without a result is sent as the assistant's tool use alone;
                            // with a result, a USER message carrying the result text and status
                            // "success" follows it.
                            if (m.getFunctionResult() != null) {
                                ToolResultBlock toolResultBlock = ToolResultBlock.builder()
                                    .content(ToolResultContentBlock.fromText(CommonUtils.toString(m.getFunctionResult().getValue())))
                                    .status("success")
                                    .toolUseId(toolUseId)
                                    .build();

                                Message toolResultMessage = Message.builder()
                                    .content(ContentBlock.fromToolResult(toolResultBlock))
                                    .role(ConversationRole.USER)
                                    .build();

                                return Stream.of(toolUseMessage, toolResultMessage);
                            } else {
                                return Stream.of(toolUseMessage);
                            }
                        }
                        // A FUNCTION message without a function call falls through to the empty
                        // stream and is dropped.
                        break;
                }
                return Stream.empty();
            })
            .toList();
    }

    /**
     * Metadata client: uses the SDK's default HTTP client with the shared credential, region and
     * endpoint settings.
     */
    protected BedrockAsyncClient createMetadataBedrockAsyncClient(DBRProgressMonitor monitor) throws DBException {
        BedrockAsyncClientBuilder builder = BedrockAsyncClient.builder();
        processAuthenticationAndRegion(builder, monitor);
        return builder.build();
    }

    protected BedrockRuntimeAsyncClient createRuntimeBedrockClient(DBRProgressMonitor monitor) throws DBException {
        BedrockRuntimeAsyncClientBuilder builder = BedrockRuntimeAsyncClient.builder();

        // The read timeout uses the same configured timeout, in seconds, as the profile metadata
        // wait.
        SdkAsyncHttpClient client = NettyNioAsyncHttpClient.builder()
            .maxConcurrency(HTTP_MAX_CONCURRENCY)
            .connectionAcquisitionTimeout(HTTP_CONNECTION_ACQUISITION_TIME)
            .readTimeout(Duration.ofSeconds(properties.getTimeout()))
            .build();

        builder.httpClient(client);

        processAuthenticationAndRegion(builder, monitor);

        return builder.build();
    }

    /**
     * Two overloads exist because the two SDK builders share no type used here. This one passes
     * true to getEnvironmentEndpoint, where the metadata overload passes false.
     */
    private void processAuthenticationAndRegion(BedrockRuntimeAsyncClientBuilder builder, DBRProgressMonitor monitor) throws DBException {
        builder.credentialsProvider(properties.getEffectiveCredentialsProvider(monitor));

        // Without a configured region the builder is left to the SDK's own region resolution.
        if (properties.getAwsRegion() != null) {
            builder.region(properties.getAwsRegion());
        }

        String endpoint = properties.getEnvironmentEndpoint(true);
        if (endpoint != null) {
            builder.endpointOverride(URI.create(endpoint));
        }
    }

    /**
     * Same settings as the runtime overload, but asks getEnvironmentEndpoint with false.
     */
    private void processAuthenticationAndRegion(BedrockAsyncClientBuilder builder, DBRProgressMonitor monitor) throws DBException {
        builder.credentialsProvider(properties.getEffectiveCredentialsProvider(monitor));

        if (properties.getAwsRegion() != null) {
            builder.region(properties.getAwsRegion());
        }

        String endpoint = properties.getEnvironmentEndpoint(false);
        if (endpoint != null) {
            builder.endpointOverride(URI.create(endpoint));
        }
    }

    /**
     * Every argument value is sent to Bedrock as a string, and a boolean "complete" entry is added
     * last: {"limit": 10} becomes {"limit": "10", "complete": true}. LinkedHashMap keeps the
     * arguments in their original order.
     */
    private static Map<String, Document> convertArguments(AIMessage m) {
        if (m.getFunctionCall() == null) {
            return Map.of();
        }
        Map<String, Object> arguments = m.getFunctionCall().getArguments();

        Map<String, Document> collect = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : arguments.entrySet()) {
            collect.put(entry.getKey(), Document.fromString(CommonUtils.toString(entry.getValue())));
        }
        collect.put("complete", Document.fromBoolean(true));
        return collect;
    }
}
