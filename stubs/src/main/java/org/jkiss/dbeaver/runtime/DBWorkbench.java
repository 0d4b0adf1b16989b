// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.runtime;

import org.jkiss.dbeaver.model.app.DBPApplication;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.app.DBPWorkspace;

import java.nio.file.Path;

/** The host sets its platform at start; until then a single-user one with a workspace in the temp folder. */
public final class DBWorkbench {
    private static volatile DBPPlatform platform = new DBPPlatform(new DBPApplication(),
        new DBPWorkspace(Path.of(System.getProperty("java.io.tmpdir"))));

    private DBWorkbench() {
    }

    public static DBPPlatform getPlatform() {
        return platform;
    }

    public static void setPlatform(DBPPlatform newPlatform) {
        platform = newPlatform;
    }

    public static boolean isDistributed() {
        return platform.getApplication().isDistributed();
    }
}
