// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.impl.jdbc;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBPQualifiedObject;
import org.jkiss.dbeaver.model.DBPSystemObject;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSObject;

import java.util.ArrayList;
import java.util.List;

public class JDBCTable implements DBSEntity, DBPQualifiedObject, DBPSystemObject {
    private final JDBCSchema schema;
    private final String name;
    private final String description;
    final List<JDBCColumn> columns = new ArrayList<>();
    final List<JDBCForeignKey> foreignKeys = new ArrayList<>();

    JDBCTable(JDBCSchema schema, String name, String description) {
        this.schema = schema;
        this.name = name;
        this.description = description;
    }

    /** The schema name as DatabaseMetaData knows it: none for SQLite's main schema. */
    String schemaPattern() {
        return getDataSource().getSQLDialect().getDialectId().equals("sqlite") ? null : schema.getName();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public DBSObject getParentObject() {
        return schema;
    }

    @Override
    public DBPDataSource getDataSource() {
        return schema.getDataSource();
    }

    @Override
    public List<JDBCColumn> getAttributes(DBRProgressMonitor monitor) {
        return columns;
    }

    JDBCColumn getAttribute(String columnName) {
        return columns.stream().filter(c -> c.getName().equals(columnName)).findFirst().orElse(null);
    }

    @Override
    public List<JDBCForeignKey> getAssociations(DBRProgressMonitor monitor) {
        return foreignKeys;
    }

    @Override
    public String getFullyQualifiedName(DBPEvaluationContext context) {
        return DBUtils.getQuotedIdentifier(schema) + "." + DBUtils.getQuotedIdentifier(this);
    }

    @Override
    public boolean isSystem() {
        return name.startsWith("sqlite_");
    }

    @Override
    public String toString() {
        return getFullyQualifiedName(DBPEvaluationContext.UI);
    }
}
