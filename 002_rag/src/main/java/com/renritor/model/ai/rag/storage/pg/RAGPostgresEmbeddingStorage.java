/*
 * Stores and searches embedding vectors in PostgreSQL through the pgvector type. Vectors are
 * normalized by the inherited normalizeEmbedding, sent as text literals and cast with ::vector,
 * and they are parsed back from the text column when rows are read. save upserts rows by object
 * key in one transaction. The two relevant-record searches rank rows by the <-> distance to the
 * query vector. A separate stats table records when each data source was last queried so that
 * stale ones can be found.
 */
package com.renritor.model.ai.rag.storage.pg;

import com.renritor.model.ai.rag.RAGDataSourceKey;
import com.renritor.model.ai.rag.RAGEmbeddedRecord;
import com.renritor.model.ai.rag.RAGObjectKey;
import com.renritor.model.ai.rag.RAGPrefixRelevantRecordFilter;
import com.renritor.model.ai.rag.RAGRelevantRecordFilter;
import com.renritor.model.ai.rag.storage.RAGAbstractEmbeddingStorage;
import com.renritor.model.ai.rag.storage.RAGDatabase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jkiss.dbeaver.DBException;

public class RAGPostgresEmbeddingStorage extends RAGAbstractEmbeddingStorage {

    public RAGPostgresEmbeddingStorage(RAGDatabase ragDatabase) {
        super(ragDatabase);
    }

    @Override
    public void save(Collection<RAGEmbeddedRecord> records) throws DBException {
        // ON CONFLICT(object_key) turns a second save of the same key into an update of the
        // embedding, checksum and model name.
        String sql = """
                INSERT INTO {table_prefix}ai_object_index (object_key, embedding, checksum, model_name)
                VALUES (?, ?::vector, ?, ?)
                ON CONFLICT(object_key) DO UPDATE SET
                    embedding=excluded.embedding,
                    checksum=excluded.checksum,
                    model_name=excluded.model_name
                """;

        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql);
        ) {
            // With auto-commit off, all batches become visible together at the single commit
            // below.
            connection.setAutoCommit(false);
            int count = 0;

            for (RAGEmbeddedRecord record : records) {
                preparedStatement.setString(1, record.key().asString());
                preparedStatement.setString(2, toPgVectorLiteral(record.embedding()));
                preparedStatement.setLong(3, record.checksum());
                preparedStatement.setString(4, record.modelName());
                preparedStatement.addBatch();
                count++;

                // The batch is flushed every BATCH_SIZE rows to bound its size; if BATCH_SIZE were
                // 100, 250 records would flush at 100 and 200, and the final executeBatch would
                // send the last 50.
                if (count % BATCH_SIZE == 0) {
                    preparedStatement.executeBatch();
                }
            }

            preparedStatement.executeBatch();
            connection.commit();
        } catch (SQLException e) {
            throw new DBException("Error saving RAG embedded records", e);
        }
    }

    @Override
    protected List<RAGEmbeddedRecord> findRelevantRecords0(RAGRelevantRecordFilter filter) throws DBException {
        // An empty key set returns no records without opening a connection.
        if (filter.objectKeys().isEmpty()) {
            return List.of();
        }

        String[] objectKeys = filter.objectKeys().stream().map(RAGObjectKey::asString).toArray(String[]::new);
        try (var connection = getConnection()) {
            // Rows are sorted by ascending pgvector <-> distance, so the nearest vectors come
            // first and LIMIT keeps topK of them.
            var preparedStatement = connection.prepareStatement("""
                    SELECT object_key, checksum, model_name, embedding
                    FROM {table_prefix}ai_object_index
                    WHERE object_key = ANY(?)
                    ORDER BY embedding <-> ?::vector
                    LIMIT ?
                    """);
            // All keys are bound as one text[] array, so the single ANY(?) placeholder covers any
            // number of keys.
            preparedStatement.setArray(1, connection.createArrayOf("text", objectKeys));
            preparedStatement.setString(2, toPgVectorLiteral(filter.query()));
            preparedStatement.setInt(3, filter.topK());

            var resultSet = preparedStatement.executeQuery();
            return extractRecords(resultSet);
        } catch (SQLException e) {
            throw new DBException("Error finding relevant records", e);
        }
    }

    @Override
    protected List<RAGEmbeddedRecord> findRelevantRecordsByPrefix0(RAGPrefixRelevantRecordFilter filter) throws DBException {
        try (var connection = getConnection()) {
            var preparedStatement = connection.prepareStatement("""
                    SELECT object_key, checksum, model_name, embedding
                    FROM {table_prefix}ai_object_index
                    WHERE object_key LIKE ? ESCAPE '\\'
                    ORDER BY embedding <-> ?::vector
                    LIMIT ?
                    """);
            // The backslash is declared as the LIKE escape character so that it matches the
            // escaping childKeysPattern applies to the key.
            preparedStatement.setString(1, childKeysPattern(filter.objectKey().asString()));
            preparedStatement.setString(2, toPgVectorLiteral(filter.query()));
            preparedStatement.setInt(3, filter.topK());

            var resultSet = preparedStatement.executeQuery();
            return extractRecords(resultSet);
        } catch (SQLException e) {
            throw new DBException("Error finding relevant records by prefix", e);
        }
    }

    @Override
    public List<RAGDataSourceKey> findStaleDataSources(Instant olderThan)
            throws DBException {
        try (var connection = getConnection()) {
            var preparedStatement = connection.prepareStatement("""
                    SELECT datasource_key
                    FROM {table_prefix}ai_datasource_stats
                    WHERE last_query < ?
                    """);
            // Timestamp.from converts the Instant, so only rows whose last_query is strictly
            // earlier are returned.
            preparedStatement.setTimestamp(1, Timestamp.from(olderThan));
            var resultSet = preparedStatement.executeQuery();
            List<RAGDataSourceKey> results = new ArrayList<>();
            while (resultSet.next()) {
                results.add(RAGDataSourceKey.fromString(resultSet.getString("datasource_key")));
            }
            return results;
        } catch (SQLException e) {
            throw new DBException("Error querying stale datasources", e);
        }
    }

    @Override
    protected void updateDatasourceStats(RAGDataSourceKey datasourceKey)
            throws DBException {
        try (var connection = getConnection()) {
            // The upsert stamps the database server's NOW(), both for a new data source and for an
            // existing one.
            try (var stmt = connection.prepareStatement("""
                INSERT INTO {table_prefix}ai_datasource_stats (datasource_key, last_query)
                   VALUES (?, NOW())
                   ON CONFLICT (datasource_key) DO UPDATE
                     SET last_query = EXCLUDED.last_query
            """)) {
                stmt.setString(1, datasourceKey.asString());
                stmt.execute();
            }
        } catch (SQLException e) {
            throw new DBException("Error updating datasource stats", e);
        }
    }

    /** Convert float[] to pgvector literal "[1,2,3]" */
    private static String toPgVectorLiteral(float[] v) {
        // Stored vectors and query vectors both pass through the same normalization before the
        // literal is built.
        float[] normalizedVector = normalizeEmbedding(v);

        // The capacity of 8 characters per element only sizes the buffer up front; longer numbers
        // still fit.
        StringBuilder sb = new StringBuilder(normalizedVector.length * 8);
        sb.append('[');
        for (int i = 0; i < normalizedVector.length; i++) {
            // NaN and infinities are rejected with their index; for example [0.1, NaN] fails at
            // index 1.
            if (!Float.isFinite(normalizedVector[i])) {
                throw new IllegalArgumentException("Non-finite value at " + i);
            }
            if (i > 0) sb.append(',');
            // Float.toString is used, so very small or very large values may appear in exponent
            // form such as 1.0E-5.
            sb.append(normalizedVector[i]);
        }
        sb.append(']');
        return sb.toString();
    }

    /** Parse pgvector text output "[1,2,3]" to float[] */
    private static float[] fromPgVectorLiteral(String s) {
        // The literal must start with '[' and end with ']'; for example "[0.5,1]" yields {0.5f,
        // 1.0f}.
        if (s.length() < 2 || s.charAt(0) != '[' || s.charAt(s.length()-1) != ']')
            throw new IllegalArgumentException("Invalid vector literal: " + s);
        String[] parts = s.substring(1, s.length()-1).split(",");
        float[] out = new float[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = Float.parseFloat(parts[i]);
        return out;
    }

    @Override
    protected RAGEmbeddedRecord extractRecord(ResultSet resultSet) throws SQLException {
        // The embedding column is read back as text, so the returned vector is the normalized form
        // that was stored, not the caller's original input.
        return new RAGEmbeddedRecord(
                RAGObjectKey.fromString(resultSet.getString("object_key")),
                resultSet.getLong("checksum"),
                resultSet.getString("model_name"),
                fromPgVectorLiteral(resultSet.getString("embedding"))
        );
    }
}
