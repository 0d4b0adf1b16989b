// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.ai;

/** A function offered to the model. */
public record AIFunctionDescriptor(String getFullId, String getAiDescription, AIFunctionParameter[] getParameters) {
}
