// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.auth;

public interface SMSession {
    String getSessionId();
}
