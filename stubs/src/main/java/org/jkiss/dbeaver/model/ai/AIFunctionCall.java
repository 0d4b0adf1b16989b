// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.ai;

import java.util.Map;
import java.util.UUID;

public class AIFunctionCall {
    private final UUID id = UUID.randomUUID();
    private final String functionName;
    private final Map<String, Object> arguments;
    private final Map<String, String> messageMetadata;

    public AIFunctionCall(String functionName, Map<String, Object> arguments, Map<String, String> messageMetadata) {
        this.functionName = functionName;
        this.arguments = arguments;
        this.messageMetadata = messageMetadata;
    }

    public UUID getId() {
        return id;
    }

    public String getFunctionName() {
        return functionName;
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    public Map<String, String> getMessageMetadata() {
        return messageMetadata;
    }
}
