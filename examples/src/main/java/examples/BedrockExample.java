/*
 * Reads command-line options into Bedrock properties, a list of tool descriptors and a list of
 * image attachments, and keeps every other argument in order: the first is the command, the rest
 * its text. One user message carrying the images is wrapped with the tools into a single request,
 * and an engine is opened over the properties. The command then lists models, asks for one
 * completion, streams one, or embeds the text words. Try-with-resources closes the engine before
 * the process exits.
 */
package examples;

import com.renritor.model.ai.engine.aws.AwsBedrockEngine;
import com.renritor.model.ai.engine.aws.AwsBedrockProperties;
import com.renritor.model.ai.rag.AIEmbeddingPurpose;
import com.renritor.model.ai.rag.AIEmbeddingRequest;
import com.renritor.model.ai.rag.AIEmbeddingResponse;
import org.jkiss.dbeaver.model.ai.AIFunctionDescriptor;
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
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the host's part for the Bedrock engine: properties from the command line (and the environment
 * the properties read), an engine, one call.
 * <pre>
 * BedrockExample [--region R] [--model M] [--embedding-model M] [--tool NAME] [--image FILE]
 *                models [--profiles] | chat TEXT | stream TEXT | embed TEXT...
 * </pre>
 */
public class BedrockExample {
    public static void main(String[] args) throws Exception {
        AwsBedrockProperties properties = new AwsBedrockProperties();
        List<AIFunctionDescriptor> functions = new ArrayList<>();
        List<AIImageAttachment> images = new ArrayList<>();
        List<String> rest = new ArrayList<>();
        // Options may sit anywhere among the words. An option that takes a value consumes the next
        // argument through ++i, so a trailing --model with nothing after it throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--region" -> properties.setRegion(args[++i]);
                case "--model" -> properties.setModel(args[++i]);
                case "--embedding-model" -> properties.setEmbeddingModelName(args[++i]);
                case "--profiles" -> properties.setShowInferences(true);
                // Each --tool adds a separate function under the given name, and all of them
                // declare the same single string parameter called value.
                case "--tool" -> functions.add(new AIFunctionDescriptor(args[++i], "Example function",
                    new AIFunctionParameter[]{new AIFunctionParameter("value", "string", "A value", null, true)}));
                case "--image" -> {
                    Path file = Path.of(args[++i]);
                    // The whole file is read into memory. probeContentType may yield null when the
                    // platform cannot tell the type, and that null is passed on as is.
                    images.add(new AIImageAttachment(file.getFileName().toString(), Files.probeContentType(file), Files.readAllBytes(file)));
                }
                default -> rest.add(args[i]);
            }
        }
        VoidProgressMonitor monitor = new VoidProgressMonitor();
        // Everything after the command word becomes the message text, e.g. rest [chat, hello,
        // world] gives "hello world". With no non-option arguments, subList(1, 0) throws
        // IllegalArgumentException here, before any command is looked at. The message and request
        // are built for every command, even models and embed, which do not use them.
        String text = String.join(" ", rest.subList(1, rest.size()));
        AIMessage message = new AIMessage(AIMessageType.USER, text);
        message.getImages().addAll(images);
        AIEngineRequest request = new AIEngineRequest(List.of(message), functions);
        try (AwsBedrockEngine engine = new AwsBedrockEngine(properties)) {
            switch (rest.getFirst()) {
                case "models" -> {
                    for (AIModel model : engine.getModels(monitor)) {
                        // Feature names are sorted so the line reads the same on each run; the
                        // context size is appended only when the model reports one.
                        System.out.println(model.name() + " " + model.features().stream().map(Enum::name).sorted().toList()
                            + (model.contextWindowSize() == null ? "" : " context " + model.contextWindowSize()));
                    }
                }
                case "chat" -> {
                    AIEngineResponse response = engine.requestCompletion(monitor, request);
                    // A function call wins over text: when the model asks for a tool, the variants
                    // are not printed.
                    if (response.functionCall() != null) {
                        System.out.println("function " + response.functionCall().getFunctionName() + " " + response.functionCall().getArguments());
                    } else {
                        response.variants().forEach(System.out::println);
                    }
                    printUsage(response.usage());
                }
                // The consumer prints each callback as it arrives: any function call and every
                // choice of a chunk, token usage, the end of a block, and errors, which are
                // printed rather than rethrown.
                case "stream" -> engine.requestCompletionStream(monitor, request, new AIEngineResponseConsumer() {
                    @Override
                    public void nextChunk(AIEngineResponseChunk chunk) {
                        if (chunk.functionCall() != null) {
                            System.out.println("function " + chunk.functionCall().getFunctionName() + " " + chunk.functionCall().getArguments());
                        }
                        chunk.choices().forEach(choice -> System.out.println("chunk: " + choice));
                    }

                    @Override
                    public void usage(AIUsage usage) {
                        printUsage(usage);
                    }

                    @Override
                    public void completeBlock() {
                        System.out.println("complete");
                    }

                    @Override
                    public void error(Throwable error) {
                        System.out.println("error: " + error.getMessage());
                    }
                });
                case "embed" -> {
                    AIEmbeddingResponse response = engine.embedTexts(monitor,
                        new AIEmbeddingRequest(rest.subList(1, rest.size()), AIEmbeddingPurpose.SEARCH_DOCUMENT));
                    // Vectors are matched to inputs by position. The i + 1 skips the command word
                    // at index 0 of rest, so the first vector belongs to rest.get(1).
                    for (int i = 0; i < response.vectors().size(); i++) {
                        System.out.println(rest.get(i + 1) + ": " + response.vectors().get(i).length + " values");
                    }
                    System.out.println("tokens " + response.promptTokens() + ", model " + response.modelName());
                }
                // An unknown command throws inside the try, so the engine is still closed.
                default -> throw new IllegalArgumentException("Unknown command " + rest.getFirst());
            }
        }
        // Ends the JVM with status 0 even if threads started along the way are still running; an
        // exception above skips this line.
        System.exit(0);
    }

    /**
     * Shared by the chat result and by the stream consumer's usage callback.
     */
    private static void printUsage(AIUsage usage) {
        System.out.println("usage: input " + usage.inputTokens() + ", output " + usage.outputTokens());
    }
}
