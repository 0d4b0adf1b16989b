/*
 * Pairs an object key with its schema text.
 */
package com.renritor.model.ai.rag;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public record RAGObjectDescription(RAGObjectKey key,
                                   String schema) {

    public long checksum() {
        CRC32 crc = new CRC32();
        // CRC32 of the UTF-8 bytes, recomputed on each call; the value is always between 0 and
        // 2^32-1.
        crc.update(schema.getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }
}
