/*
 * Shared JDBC logic for embedding storage kept in the RAG database. It covers lookup by object
 * key, deletion of a data source's index rows and stats in one transaction, and a stats update for
 * each data source a relevance search touches before that search runs. Subclasses supply saving,
 * row decoding, the search queries, stale detection and the stats update. Each operation takes its
 * own connection from ragDatabase and closes it with try-with-resources.
 */
package com.renritor.model.ai.rag.storage;

import com.renritor.model.ai.rag.RAGConstants;
import com.renritor.model.ai.rag.RAGDataSourceKey;
import com.renritor.model.ai.rag.RAGEmbeddedRecord;
import com.renritor.model.ai.rag.RAGEmbeddingStorage;
import com.renritor.model.ai.rag.RAGObjectKey;
import com.renritor.model.ai.rag.RAGPrefixRelevantRecordFilter;
import com.renritor.model.ai.rag.RAGRelevantRecordFilter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;

/**
 * Abstract implementation of {@link RAGEmbeddingStorage} providing common functionality for
 * storing and retrieving embeddings using a relational database as backend.
 */
public abstract class RAGAbstractEmbeddingStorage implements RAGEmbeddingStorage {

    protected static final int BATCH_SIZE = 1000;

    protected final RAGDatabase ragDatabase;

    protected RAGAbstractEmbeddingStorage(@NotNull RAGDatabase ragDatabase) {
        this.ragDatabase = ragDatabase;
    }

    @Override
    public abstract void save(@NotNull Collection<RAGEmbeddedRecord> records) throws DBException;

    @Override
    public List<RAGEmbeddedRecord> findByKeys(@NotNull final Collection<RAGObjectKey> objectKeys) throws DBException {
        // Returning early also avoids building "IN ()", which is not valid SQL, and avoids taking
        // a connection.
        if (objectKeys.isEmpty()) {
            return List.of();
        }
        try (Connection connection = getConnection()) {
            final StringBuilder placeholders = new StringBuilder();
            // One placeholder per key, e.g. three keys give "?,?,?".
            for (int i = 0; i < objectKeys.size(); i++) {
                if (i > 0) {
                    placeholders.append(',');
                }
                placeholders.append('?');
            }
            final String sql = "SELECT object_key, checksum, model_name, embedding FROM {table_prefix}ai_object_index WHERE object_key IN (%s)"
                .formatted(placeholders);

            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                final var keyIterator = objectKeys.iterator();
                // The iterator and the index advance together; parameters are 1-based, so the
                // first key binds to position 1.
                for (int i = 0; i < objectKeys.size(); i++) {
                    statement.setString(i + 1, keyIterator.next().asString());
                }

                try (ResultSet resultSet = statement.executeQuery()) {
                    return extractRecords(resultSet);
                }
            }
        } catch (SQLException e) {
            throw new DBException("Error finding records by keys", e);
        }
    }

    /**
     * The LIKE pattern, compared with ESCAPE '\', of the keys below the given key: "key/%". The
     * key's wildcards are escaped with backslashes, so "_" and "%" in table or schema names match
     * only themselves.
     */
    protected static String childKeysPattern(@NotNull String key) {
        // Backslashes are escaped first, so the backslashes added for "%" and "_" are not doubled;
        // e.g. "my_db" becomes "my\_db/%".
        return key.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "/%";
    }

    /**
     * Hands each row to the subclass's extractRecord in the order the database returns them; an
     * empty result set gives an empty list.
     */
    protected List<RAGEmbeddedRecord> extractRecords(@NotNull final ResultSet resultSet) throws SQLException {
        final List<RAGEmbeddedRecord> records = new ArrayList<>();
        while (resultSet.next()) {
            records.add(this.extractRecord(resultSet));
        }
        return records;
    }

    /**
     * Returns a new array of exactly DEFAULT_EMBEDDING_DIMENSION floats: a shorter vector gets
     * trailing zeros and a longer one is cut off.
     */
    protected static float[] normalizeEmbedding(float[] embedding) {
        return Arrays.copyOf(embedding, RAGConstants.DEFAULT_EMBEDDING_DIMENSION);
    }

    @Override
    public List<RAGEmbeddedRecord> findRelevantRecords(@NotNull final RAGRelevantRecordFilter filter)
        throws DBException
    {
        // Collected into a set, so a data source shared by many keys gets its stats updated once.
        final Set<RAGDataSourceKey> datasourceKeys = filter
            .objectKeys().stream()
            .map(RAGObjectKey::datasourceKey)
            .collect(Collectors.toSet());

        // A filter with no keys triggers neither a stats update nor a search.
        if (datasourceKeys.isEmpty()) {
            return List.of();
        }

        // Stats are updated before the search, and a failing update stops the search with its
        // DBException.
        for (var datasourceKey : datasourceKeys) {
            updateDatasourceStats(datasourceKey);
        }

        return findRelevantRecords0(filter);
    }

    protected abstract List<RAGEmbeddedRecord> findRelevantRecords0(@NotNull RAGRelevantRecordFilter filter)
        throws DBException;

    @Override
    public List<RAGEmbeddedRecord> findRelevantRecords(@NotNull final RAGPrefixRelevantRecordFilter filter)
        throws DBException
    {
        // The prefix filter names a single object key, so only that key's data source has its
        // stats updated.
        updateDatasourceStats(filter.objectKey().datasourceKey());

        return findRelevantRecordsByPrefix0(filter);
    }

    protected abstract List<RAGEmbeddedRecord> findRelevantRecordsByPrefix0(
        @NotNull RAGPrefixRelevantRecordFilter filter
    ) throws DBException;

    @Override
    public abstract List<RAGDataSourceKey> findStaleDataSources(@NotNull final Instant before) throws DBException;

    @Override
    public void deleteByDatasourceIds(@NotNull final Collection<RAGDataSourceKey> keys) throws DBException {
        if (keys.isEmpty()) {
            return;
        }

        // Both deletes share one transaction: either every listed data source loses its index rows
        // and stats, or nothing changes.
        try (Connection connection = getConnection()) {
            connection.setAutoCommit(false);
            try {
                try (PreparedStatement deleteIndexStmt = connection.prepareStatement("""
                    DELETE FROM {table_prefix}ai_object_index
                    WHERE object_key LIKE ? ESCAPE '\\'
                    """);
                     PreparedStatement deleteStatsStmt = connection.prepareStatement("""
                    DELETE FROM {table_prefix}ai_datasource_stats
                    WHERE datasource_key = ?
                    """)
                ) {

                    for (var key : keys) {
                        // Object keys are "<data source key>/...". For example, "ds1/%" matches
                        // "ds1/orders" but not "ds10/orders". Wildcards in the key are escaped.
                        deleteIndexStmt.setString(1, childKeysPattern(key.asString()));
                        deleteIndexStmt.addBatch();

                        // Stats rows are matched by the exact data source key, unlike the pattern
                        // match on index rows.
                        deleteStatsStmt.setString(1, key.asString());
                        deleteStatsStmt.addBatch();
                    }

                    // Both batches run before the single commit, so a failure in either is rolled
                    // back below.
                    deleteIndexStmt.executeBatch();
                    deleteStatsStmt.executeBatch();

                    connection.commit();
                }
            } catch (SQLException e) {
                // Undoes any batch already executed, then rethrows so the outer catch wraps the
                // error in a DBException.
                connection.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new DBException("Error deleting embeddings by datasource IDs", e);
        }
    }

    protected abstract void updateDatasourceStats(RAGDataSourceKey datasourceKey) throws DBException;

    /**
     * Reads the current row only; extractRecords advances the cursor, so implementations must not
     * call next.
     */
    protected abstract RAGEmbeddedRecord extractRecord(@NotNull ResultSet resultSet) throws SQLException;

    /**
     * Each call asks ragDatabase for a connection, which has the database extensions initialized
     * on it before it is returned.
     */
    protected Connection getConnection() throws DBException {
        return ragDatabase.getDatabaseConnection();
    }
}
