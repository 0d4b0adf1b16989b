// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.impl.jdbc;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSObject;

public record JDBCColumn(JDBCTable getParentObject, String getName, String getTypeName, int getOrdinalPosition) implements DBSEntityAttribute {
    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public DBPDataSource getDataSource() {
        return getParentObject.getDataSource();
    }
}
