/*
 * Checks that an object key splits into project, data source and a remaining object name,
 * round-trips through asString, and rejects too few parts with IllegalArgumentException.
 */
package com.renritor.model.ai.rag;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RAGKeyTest {
    @Test
    void keysRoundTripAndRejectMissingParts() {
        RAGObjectKey key = RAGObjectKey.fromString("project/source/main/orders");
        assertEquals(new RAGDataSourceKey("project", "source"), key.datasourceKey());
        assertEquals("main/orders", key.objectName());
        assertEquals("project/source/main/orders", key.asString());
        assertThrows(IllegalArgumentException.class, () -> RAGObjectKey.fromString("project/source"));

        // A data-source key keeps everything after the first slash, so "a/b" stays a single source
        // id.
        assertEquals(new RAGDataSourceKey("p1", "a/b"), RAGDataSourceKey.fromString("p1/a/b"));
        assertThrows(IllegalArgumentException.class, () -> RAGDataSourceKey.fromString("p1"));
    }
}
