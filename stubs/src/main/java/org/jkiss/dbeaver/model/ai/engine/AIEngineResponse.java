// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.ai.engine;

import org.jkiss.dbeaver.model.ai.AIFunctionCall;
import org.jkiss.dbeaver.model.ai.AIMessageType;
import org.jkiss.dbeaver.model.ai.AIUsage;

import java.util.List;

public record AIEngineResponse(AIMessageType type, List<String> variants, AIFunctionCall functionCall, AIUsage usage) {
    public AIEngineResponse(AIFunctionCall functionCall, AIUsage usage) {
        this(AIMessageType.FUNCTION, List.of(), functionCall, usage);
    }

    public AIEngineResponse(AIMessageType type, List<String> variants, AIUsage usage) {
        this(type, variants, null, usage);
    }
}
