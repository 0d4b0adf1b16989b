// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.ai;

public record AIFunctionParameter(String getName, String getType, String getDescription, String[] getValidValues, boolean isRequired) {
}
