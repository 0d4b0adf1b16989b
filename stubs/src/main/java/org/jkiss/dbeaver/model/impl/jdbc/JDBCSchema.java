// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.impl.jdbc;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.rdb.DBSSchema;

import java.util.ArrayList;
import java.util.List;

public class JDBCSchema implements DBSSchema {
    private final JDBCDataSource dataSource;
    private final String name;
    final List<JDBCTable> tables = new ArrayList<>();

    JDBCSchema(JDBCDataSource dataSource, String name) {
        this.dataSource = dataSource;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public DBSObject getParentObject() {
        return dataSource;
    }

    @Override
    public DBPDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public List<JDBCTable> getChildren(DBRProgressMonitor monitor) {
        return tables;
    }

    public JDBCTable getTable(String tableName) {
        return tables.stream().filter(t -> t.getName().equals(tableName)).findFirst().orElse(null);
    }

    @Override
    public void cacheStructure(DBRProgressMonitor monitor, int scope) {
        // Everything was read when the data source was made.
    }
}
