// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.ai;

import java.util.ArrayList;
import java.util.List;

public class AIMessage {
    private final AIMessageType role;
    private final String content;
    private final List<AIImageAttachment> images = new ArrayList<>();
    private AIFunctionCall functionCall;
    private AIFunctionResult functionResult;

    public AIMessage(AIMessageType role, String content) {
        this.role = role;
        this.content = content;
    }

    public AIMessageType getRole() {
        return role;
    }

    public String getContent() {
        return content;
    }

    public List<AIImageAttachment> getImages() {
        return images;
    }

    public AIFunctionCall getFunctionCall() {
        return functionCall;
    }

    public void setFunctionCall(AIFunctionCall functionCall) {
        this.functionCall = functionCall;
    }

    public AIFunctionResult getFunctionResult() {
        return functionResult;
    }

    public void setFunctionResult(AIFunctionResult functionResult) {
        this.functionResult = functionResult;
    }
}
