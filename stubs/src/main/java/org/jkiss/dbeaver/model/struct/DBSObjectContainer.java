// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.struct;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

import java.util.Collection;

public interface DBSObjectContainer extends DBSObject {
    Collection<? extends DBSObject> getChildren(DBRProgressMonitor monitor) throws DBException;

    void cacheStructure(DBRProgressMonitor monitor, int scope) throws DBException;
}
