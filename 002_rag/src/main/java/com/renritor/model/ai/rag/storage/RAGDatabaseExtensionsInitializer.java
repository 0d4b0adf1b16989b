package com.renritor.model.ai.rag.storage;

import java.sql.Connection;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPDriver;

/**
 * A strategy for initializing database-specific extensions required by the RAG system.
 */
public interface RAGDatabaseExtensionsInitializer {

    /**
     * Called for every connection RAGDatabase hands out.
     */
    void initializeExtensions(DBPDriver driver, Connection connection) throws DBException;

    /**
     * Merged over the base connection properties.
     */
    Map<Object, Object> getConnectionProperties(String driverName);
}
