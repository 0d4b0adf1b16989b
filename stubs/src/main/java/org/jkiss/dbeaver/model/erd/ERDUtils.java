// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.erd;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;

import java.util.List;

public final class ERDUtils {
    private ERDUtils() {
    }

    public static ERDEntity makeEntityFromObject(DBRProgressMonitor monitor, ERDDiagram diagram, List<ERDEntity> otherEntities,
                                                 DBSEntity entity, Object userData) throws DBException {
        ERDEntity erdEntity = new ERDEntity(monitor, entity);
        erdEntity.setUserData(userData);
        return erdEntity;
    }
}
