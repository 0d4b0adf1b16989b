/*
 * Identifies one database object as a datasource key plus an object name, converted to and from a
 * slash-joined string.
 */
package com.renritor.model.ai.rag;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.struct.DBSObject;

public record RAGObjectKey(
    /**
     * Datasource key
     */
    RAGDataSourceKey datasourceKey,

    /**
     * Object name without datasource key
     */
    String objectName) {

    public String asString() {
        return datasourceKey.asString() + "/" + objectName;
    }

    public static RAGObjectKey fromString(String keyString) {
        // Limit 3 keeps later slashes in the name: "p/d/s/t" gives project p, datasource d and
        // object "s/t"; fewer than two slashes throws.
        String[] parts = keyString.split("/", 3);
        if (parts.length != 3) {
            throw new IllegalArgumentException("Invalid key string: " + keyString);
        }
        RAGDataSourceKey datasourceKey = new RAGDataSourceKey(parts[0], parts[1]);
        return new RAGObjectKey(datasourceKey, parts[2]);
    }

    /**
     * Project and datasource ids come from the datasource container, and the name comes from
     * DBUtils.getObjectFullId.
     */
    public static RAGObjectKey fromEntity(DBPDataSource dataSource, DBSObject object) {
        return new RAGObjectKey(
            new RAGDataSourceKey(
                dataSource.getContainer().getProject().getId(),
                dataSource.getContainer().getId()
            ),
            DBUtils.getObjectFullId(object)
        );
    }
}
