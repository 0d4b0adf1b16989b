package com.renritor.model.auth;

import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.auth.SMSessionPersistent;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Session lookups for authentication.
 */
public final class SMAuthUtils {
    private SMAuthUtils() {
    }

    /**
     * The project's session when it keeps attributes; null otherwise.
     */
    public static SMSessionPersistent findSessionPersistent(DBRProgressMonitor monitor, DBPProject project) {
        SMSession session = project == null ? null : project.getWorkspaceSession();
        return session instanceof SMSessionPersistent persistent ? persistent : null;
    }

    /**
     * An attribute the sign-in left in the session, such as "jwt-token" or "user.attributes".
     */
    public static <T> T findAuthAttribute(SMSessionPersistent session, String name) {
        return session.getAttribute(name);
    }
}
