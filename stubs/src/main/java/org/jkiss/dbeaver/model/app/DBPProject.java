// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.app;

import org.jkiss.dbeaver.model.auth.SMSession;

public class DBPProject {
    private final String id;
    private final SMSession workspaceSession;

    public DBPProject(String id, SMSession workspaceSession) {
        this.id = id;
        this.workspaceSession = workspaceSession;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return id;
    }

    public SMSession getWorkspaceSession() {
        return workspaceSession;
    }
}
