// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.ai.engine;

import org.jkiss.dbeaver.model.ai.AIFunctionDescriptor;
import org.jkiss.dbeaver.model.ai.AIMessage;

import java.util.List;

public record AIEngineRequest(List<AIMessage> getMessages, List<AIFunctionDescriptor> getFunctions) {
}
