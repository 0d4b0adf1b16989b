// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.virtual;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAssociation;

import java.util.List;

public final class DBVUtils {
    private static final Log log = Log.getLog(DBVUtils.class);

    private DBVUtils() {
    }

    /** The entity's foreign keys; virtual keys are not kept here. */
    public static List<? extends DBSEntityAssociation> getAllReferences(DBRProgressMonitor monitor, DBSEntity entity) {
        try {
            return entity.getAssociations(monitor);
        } catch (DBException e) {
            log.debug("Cannot read references of " + entity.getName(), e);
            return List.of();
        }
    }
}
