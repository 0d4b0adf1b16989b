// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.sql.parser;

import net.sf.jsqlparser.schema.Table;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;

public final class SQLSemanticUtils {
    private SQLSemanticUtils() {
    }

    /**
     * Finds the table a parsed table node names among the data source's schemas and their tables: in the
     * named schema, or in any schema when none is named. Unquoted names ignore case. The stand-in's data
     * sources have no catalog level, so a catalog name is not looked at.
     */
    public static DBSObject findObjectForTableNode(DBRProgressMonitor monitor, DBCExecutionContext executionContext,
                                                   DBPDataSource dataSource, SQLIdentifierDetector identifierDetector,
                                                   Table table) throws DBException {
        if (dataSource instanceof DBSObjectContainer root) {
            for (DBSObject schema : root.getChildren(monitor)) {
                if (table.getSchemaName() != null && !matches(dataSource, identifierDetector, table.getSchemaName(), schema)) {
                    continue;
                }
                if (schema instanceof DBSObjectContainer container) {
                    for (DBSObject child : container.getChildren(monitor)) {
                        if (matches(dataSource, identifierDetector, table.getName(), child)) {
                            return child;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static boolean matches(DBPDataSource dataSource, SQLIdentifierDetector identifierDetector, String name, DBSObject object) {
        String unquoted = DBUtils.getUnQuotedIdentifier(dataSource, name);
        return identifierDetector.isQuoted(name) ? object.getName().equals(unquoted) : object.getName().equalsIgnoreCase(unquoted);
    }
}
