/*
 * Stores and searches embedding vectors in SQLite through the vec_f32 and MATCH functions. Vectors
 * are normalized and packed into little-endian float32 blobs, then unpacked when rows are read.
 * save replaces rows by deleting their keys and inserting them again in one transaction.
 * Timestamps in the data source stats table are written as fixed-width UTC text, which keeps the <
 * comparison used for stale lookups in time order.
 */
package com.renritor.model.ai.rag.storage.sqlite;

import com.renritor.model.ai.rag.RAGDataSourceKey;
import com.renritor.model.ai.rag.RAGEmbeddedRecord;
import com.renritor.model.ai.rag.RAGObjectKey;
import com.renritor.model.ai.rag.RAGPrefixRelevantRecordFilter;
import com.renritor.model.ai.rag.RAGRelevantRecordFilter;
import com.renritor.model.ai.rag.storage.RAGAbstractEmbeddingStorage;
import com.renritor.model.ai.rag.storage.RAGDatabase;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;

public class RAGSQLiteEmbeddingStorage extends RAGAbstractEmbeddingStorage {
    private static final Log log = Log.getLog(RAGSQLiteEmbeddingStorage.class);

    // Formatter to store timestamps in a locale-independent UTC representation
    private static final DateTimeFormatter TIMESTAMP_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneOffset.UTC);

    /**
     * The constructor is protected, so instances come from same-package code such as
     * RAGSQLiteAdapter.
     */
    protected RAGSQLiteEmbeddingStorage(RAGDatabase ragDatabase) {
        super(ragDatabase);
    }

    @Override
    public void save(Collection<RAGEmbeddedRecord> records) throws DBException {
        // The early return also avoids building "IN ()", which is not valid SQL.
        if (!records.iterator().hasNext()) {
            return;
        }

        var keys = records.stream().map(embeddedRecord -> embeddedRecord.key().asString()).toList();
        // There is one placeholder per key; three records give "IN (?,?,?)".
        String deleteSql = "DELETE FROM {table_prefix}ai_object_index WHERE object_key IN (" +
                keys.stream().map(k -> "?").collect(Collectors.joining(",")) +
                ")";
        // Replacement is done as delete followed by insert instead of an upsert, and vec_f32 reads
        // the blob produced by f32ToBlob.
        String insertSql = """
                INSERT INTO {table_prefix}ai_object_index (object_key, embedding, checksum, model_name)
                VALUES (?, vec_f32(?), ?, ?)
                """;

        try (Connection connection = getConnection();
             PreparedStatement deleteStmt = connection.prepareStatement(deleteSql);
             PreparedStatement insertStmt = connection.prepareStatement(insertSql)) {

            // The delete and all inserts commit together, so no key is left removed without its
            // replacement row.
            connection.setAutoCommit(false);

            for (int i = 0; i < keys.size(); i++) {
                deleteStmt.setString(i + 1, keys.get(i));
            }
            deleteStmt.executeUpdate();

            int count = 0;
            for (RAGEmbeddedRecord record : records) {
                insertStmt.setString(1, record.key().asString());
                insertStmt.setBytes(2, f32ToBlob(record.embedding()));
                insertStmt.setLong(3, record.checksum());
                insertStmt.setString(4, record.modelName());
                insertStmt.addBatch();
                count++;

                // Inserts are flushed every BATCH_SIZE rows, and the last partial batch is sent
                // after the loop.
                if (count % BATCH_SIZE == 0) {
                    insertStmt.executeBatch();
                }
            }

            insertStmt.executeBatch();

            connection.commit();
        } catch (SQLException e) {
            throw new DBException("Error saving embedded records", e);
        }
    }

    @Override
    protected List<RAGEmbeddedRecord> findRelevantRecords0(RAGRelevantRecordFilter filter) throws DBException {
        // An empty key set returns early, which also keeps the generated IN list from being empty.
        if (filter.objectKeys().isEmpty()) {
            return List.of();
        }
        List<String> objectKeys = filter.objectKeys().stream().map(RAGObjectKey::asString).toList();

        try (var connection = getConnection()) {
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < objectKeys.size(); i++) {
                if (i > 0) {
                    placeholders.append(',');
                }
                placeholders.append('?');
            }

            // Keys are bound first, then the query blob, then k, following the placeholder order;
            // with two keys, parameters 1 and 2 are keys, 3 is the vector and 4 is topK.
            String sql = String.format("""
                    SELECT object_key, checksum, model_name, embedding
                    FROM {table_prefix}ai_object_index
                    WHERE object_key IN (%s)
                    AND embedding MATCH vec_f32(?) AND k = ?
                    ORDER BY distance
                    """, placeholders);

            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                int index = 1;

                for (String key : objectKeys) {
                    pstmt.setString(index++, key);
                }

                pstmt.setBytes(index++, f32ToBlob(filter.query()));
                pstmt.setInt(index, filter.topK());

                try (ResultSet rs = pstmt.executeQuery()) {
                    List<RAGEmbeddedRecord> results = new ArrayList<>();
                    while (rs.next()) {
                        results.add(extractRecord(rs));
                    }
                    return results;
                }
            }
        } catch (SQLException e) {
            throw new DBException("Error searching for relevant embedded records", e);
        }
    }

    @Override
    protected List<RAGEmbeddedRecord> findRelevantRecordsByPrefix0(RAGPrefixRelevantRecordFilter filter) throws DBException {
        try (var connection = getConnection()) {
            // The subquery computes cosine distance for every row whose key matches the prefix
            // pattern, and the outer query sorts by it ascending.
            String sql = """
                    SELECT object_key,
                           checksum,
                           model_name,
                           embedding,
                           distance
                    FROM (
                        SELECT object_key,
                               checksum,
                               model_name,
                               embedding,
                               vec_distance_cosine(embedding, vec_f32(?)) AS distance
                        FROM {table_prefix}ai_object_index
                        WHERE object_key LIKE ? ESCAPE '\\'
                    ) t
                    ORDER BY t.distance
                    LIMIT ?
                    """;

            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                // Parameter order follows the text: the vec_f32 placeholder in the subquery comes
                // before the LIKE pattern and the LIMIT.
                pstmt.setBytes(1, f32ToBlob(filter.query()));
                pstmt.setString(2, childKeysPattern(filter.objectKey().asString()));
                // up to 20 chunks from matched objects
                pstmt.setInt(3, 20);

                try (ResultSet rs = pstmt.executeQuery()) {
                    List<RAGEmbeddedRecord> results = new ArrayList<>();
                    while (rs.next()) {
                        RAGEmbeddedRecord e = extractRecord(rs);
                        log.debug("Found relevant record: " + e + " with distance " + rs.getDouble("distance"));
                        results.add(e);
                    }
                    return results;
                }
            }
        } catch (SQLException e) {
            throw new DBException("Error searching for relevant embedded records by prefix", e);
        }
    }

    @Override
    public List<RAGDataSourceKey> findStaleDataSources(Instant olderThan) throws DBException {
        try (var connection = getConnection()) {
            var preparedStatement = connection.prepareStatement("""
                    SELECT datasource_key
                    FROM {table_prefix}ai_datasource_stats
                        WHERE last_query < ?
                    """);
            // The cutoff is formatted the same way as the stored values, so the comparison is
            // between text values of equal width.
            preparedStatement.setString(1, TIMESTAMP_FMT.format(olderThan));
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
        // The time is taken once from the JVM clock in UTC and bound to both the insert value and
        // the conflict update.
        String now = TIMESTAMP_FMT.format(Instant.now());
        try (var connection = getConnection()) {
            try (var stmt = connection.prepareStatement("""
                INSERT INTO {table_prefix}ai_datasource_stats (datasource_key, last_query)
                   VALUES (?, ?)
                   ON CONFLICT (datasource_key) DO UPDATE
                     SET last_query = ?
            """)) {
                stmt.setString(1, datasourceKey.asString());
                stmt.setString(2, now);
                stmt.setString(3, now);
                stmt.execute();
            }
        } catch (SQLException e) {
            throw new DBException("Error updating datasource stats", e);
        }
    }

    @Override
    protected RAGEmbeddedRecord extractRecord(ResultSet resultSet) throws SQLException {
        return new RAGEmbeddedRecord(
                RAGObjectKey.fromString(resultSet.getString("object_key")),
                resultSet.getLong("checksum"),
                resultSet.getString("model_name"),
                blobToF32(resultSet.getBytes("embedding"))
        );
    }

    /**
     * Each float takes 4 little-endian bytes after normalization, so a 3-element vector becomes 12
     * bytes.
     */
    private static byte[] f32ToBlob(float[] v) {
        float[] normalizedVector = normalizeEmbedding(v);

        ByteBuffer bb = ByteBuffer.allocate(normalizedVector.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float f : normalizedVector) {
            bb.putFloat(f);
        }
        return bb.array();
    }

    /**
     * Length is divided by 4 and any trailing partial bytes are ignored; a 12-byte blob yields 3
     * floats.
     */
    private static float[] blobToF32(byte[] b) {
        var bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        float[] out = new float[b.length / 4];
        for (int i = 0; i < out.length; i++) {
            out[i] = bb.getFloat();
        }
        return out;
    }
}
