// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.ai.engine;

import org.jkiss.dbeaver.model.ai.AIFunctionCall;

import java.util.List;

public record AIEngineResponseChunk(List<String> choices, AIFunctionCall functionCall) {
    public AIEngineResponseChunk(List<String> choices) {
        this(choices, null);
    }

    public AIEngineResponseChunk(AIFunctionCall functionCall) {
        this(List.of(), functionCall);
    }
}
