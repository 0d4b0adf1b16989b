// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.ai;

import java.time.Duration;

public record AIMessageMeta(String type, String engineId, String modelName, AIUsage usage, Duration time, int retries) {
}
