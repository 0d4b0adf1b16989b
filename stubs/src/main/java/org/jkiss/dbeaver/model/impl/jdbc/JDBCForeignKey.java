// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.impl.jdbc;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.struct.DBSEntityAssociation;

import java.util.ArrayList;
import java.util.List;

public class JDBCForeignKey implements DBSEntityAssociation {
    private final JDBCTable table;
    private final JDBCTable referencedTable;
    private final String name;
    final List<JDBCColumn> attributes = new ArrayList<>();
    final List<JDBCColumn> referencedAttributes = new ArrayList<>();

    JDBCForeignKey(JDBCTable table, JDBCTable referencedTable, String name) {
        this.table = table;
        this.referencedTable = referencedTable;
        this.name = name;
    }

    /**
     * Gives the data source's key, referenced table and FK_NAME joined by a slash; the host gives
     * the constraint's own name.
     */
    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public JDBCTable getParentObject() {
        return table;
    }

    @Override
    public DBPDataSource getDataSource() {
        return table.getDataSource();
    }

    @Override
    public JDBCTable getAssociatedEntity() {
        return referencedTable;
    }

    @Override
    public List<JDBCColumn> getAttributes() {
        return attributes;
    }

    @Override
    public List<JDBCColumn> getReferencedAttributes() {
        return referencedAttributes;
    }
}
