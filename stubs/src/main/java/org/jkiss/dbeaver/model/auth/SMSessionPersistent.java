// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.auth;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A session that keeps named attributes while it lives. */
public class SMSessionPersistent implements SMSession {
    private final String sessionId;
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();

    public SMSessionPersistent(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @SuppressWarnings("unchecked")
    public <T> T getAttribute(String name) {
        return (T) attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }
}
