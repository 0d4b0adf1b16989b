// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.impl.jdbc;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPIdentifierCase;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLDialect;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A connected data source whose schemas, tables, columns, comments and foreign keys are read once
 * through JDBC DatabaseMetaData. It is its own container and execution context.
 */
public class JDBCDataSource implements DBPDataSource, DBPDataSourceContainer, DBSObjectContainer, DBCExecutionContext {
    private final DBPProject project;
    private final String id;
    private final SQLDialect dialect;
    private final Map<String, JDBCSchema> schemas = new LinkedHashMap<>();

    public JDBCDataSource(DBPProject project, String id, String url, String user, String password) throws DBException {
        this.project = project;
        this.id = id;
        // The dialect is picked by URL prefix from three fixed ones; in the host each data source
        // type supplies its own dialect.
        this.dialect = url.startsWith("jdbc:postgresql:") ? new SQLDialect("postgresql", DBPIdentifierCase.LOWER)
            : url.startsWith("jdbc:sqlite:") ? new SQLDialect("sqlite", DBPIdentifierCase.MIXED)
            : new SQLDialect("basic", DBPIdentifierCase.UPPER);
        // Metadata is read once and the connection closed; the host's JDBC data source keeps its
        // connections for execution contexts and loads schema objects on demand through caches.
        try (Connection connection = DriverManager.getConnection(url, user, password)) {
            readMetadata(connection.getMetaData());
        } catch (SQLException e) {
            throw new DBException("Cannot read metadata from " + url, e);
        }
    }

    private void readMetadata(DatabaseMetaData metaData) throws SQLException {
        Map<String, JDBCTable> tables = new LinkedHashMap<>();
        try (ResultSet rs = metaData.getTables(null, null, "%", new String[]{"TABLE", "VIEW"})) {
            while (rs.next()) {
                String schemaName = rs.getString("TABLE_SCHEM") == null ? "main" : rs.getString("TABLE_SCHEM");
                JDBCSchema schema = schemas.computeIfAbsent(schemaName, name -> new JDBCSchema(this, name));
                JDBCTable table = new JDBCTable(schema, rs.getString("TABLE_NAME"), rs.getString("REMARKS"));
                schema.tables.add(table);
                tables.put(schemaName + "." + table.getName(), table);
            }
        }
        for (JDBCTable table : tables.values()) {
            String schemaName = table.schemaPattern();
            try (ResultSet rs = metaData.getColumns(null, schemaName, table.getName(), "%")) {
                while (rs.next()) {
                    table.columns.add(new JDBCColumn(table, rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"), rs.getInt("ORDINAL_POSITION")));
                }
            }
        }
        for (JDBCTable table : tables.values()) {
            String schemaName = table.schemaPattern();
            try (ResultSet rs = metaData.getImportedKeys(null, schemaName, table.getName())) {
                Map<String, JDBCForeignKey> keys = new LinkedHashMap<>();
                while (rs.next()) {
                    String pkSchema = rs.getString("PKTABLE_SCHEM") == null ? "main" : rs.getString("PKTABLE_SCHEM");
                    JDBCTable referenced = tables.get(pkSchema + "." + rs.getString("PKTABLE_NAME"));
                    if (referenced == null) {
                        continue;
                    }
                    String keyName = rs.getString("PKTABLE_NAME") + "/" + rs.getString("FK_NAME");
                    JDBCForeignKey key = keys.computeIfAbsent(keyName, k -> new JDBCForeignKey(table, referenced, k));
                    key.attributes.add(table.getAttribute(rs.getString("FKCOLUMN_NAME")));
                    key.referencedAttributes.add(referenced.getAttribute(rs.getString("PKCOLUMN_NAME")));
                }
                table.foreignKeys.addAll(keys.values());
            }
        }
    }

    @Override
    public DBPDataSourceContainer getContainer() {
        return this;
    }

    @Override
    public SQLDialect getSQLDialect() {
        return dialect;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public DBPProject getProject() {
        return project;
    }

    @Override
    public String getName() {
        return id;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public DBSObject getParentObject() {
        return null;
    }

    @Override
    public DBPDataSource getDataSource() {
        return this;
    }

    @Override
    public List<JDBCSchema> getChildren(DBRProgressMonitor monitor) {
        return new ArrayList<>(schemas.values());
    }

    public JDBCSchema getSchema(String name) {
        return schemas.get(name);
    }

    @Override
    public void cacheStructure(DBRProgressMonitor monitor, int scope) {
        // Everything was read when the data source was made.
    }
}
