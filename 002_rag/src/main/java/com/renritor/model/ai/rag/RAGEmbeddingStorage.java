package com.renritor.model.ai.rag;

import java.time.Instant;
import java.util.Collection;
import java.util.List;

import org.jkiss.dbeaver.DBException;

/**
 * Storage for embeddings
 */
public interface RAGEmbeddingStorage {

    /**
     * Save records in the embedding storage
     */
    void save(Collection<RAGEmbeddedRecord> records) throws DBException;

    /**
     * Find records by keys
     */
    List<RAGEmbeddedRecord> findByKeys(Collection<RAGObjectKey> keys) throws DBException;

    /**
     * Find relevant records in the datasource according to filtering criteria
     *
     * @param filter relevant records filter {@link RAGRelevantRecordFilter}
     */
    List<RAGEmbeddedRecord> findRelevantRecords(RAGRelevantRecordFilter filter) throws DBException;

    /**
     * Find relevant records in the datasource according to filtering criteria
     *
     * @param filter relevant records filter {@link RAGPrefixRelevantRecordFilter}
     */
    List<RAGEmbeddedRecord> findRelevantRecords(RAGPrefixRelevantRecordFilter filter) throws DBException;

    /**
     * Find data sources which were not used after the specified timestamp
     */
    List<RAGDataSourceKey> findStaleDataSources(Instant olderThan) throws DBException;

    /**
     * Delete records by datasource keys
     */
    void deleteByDatasourceIds(Collection<RAGDataSourceKey> datasourceKeys) throws DBException;

}
