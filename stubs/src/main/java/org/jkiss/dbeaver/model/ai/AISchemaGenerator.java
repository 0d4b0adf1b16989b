// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.ai;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;

public interface AISchemaGenerator {
    String generateSchema(DBRProgressMonitor monitor, DBCExecutionContext executionContext, AISchemaGenerationOptions options, DBSEntity entity) throws DBException;
}
