// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.app;

public class DBPPlatform {
    private final DBPApplication application;
    private final DBPWorkspace workspace;

    public DBPPlatform(DBPApplication application, DBPWorkspace workspace) {
        this.application = application;
        this.workspace = workspace;
    }

    public DBPApplication getApplication() {
        return application;
    }

    public DBPWorkspace getWorkspace() {
        return workspace;
    }
}
