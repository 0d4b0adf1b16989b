/*
 * Identifies a datasource within a project, converted to and from a slash-joined string.
 */
package com.renritor.model.ai.rag;

public record RAGDataSourceKey(String projectId, String datasourceId) {

    public static RAGDataSourceKey fromString(String datasourceKey) {
        // Splits on the first slash only: "p/d/x" gives project "p" and datasource "d/x"; a key
        // with no slash throws.
        String[] parts = datasourceKey.split("/", 2);
        if (parts.length != 2) {
            throw new IllegalArgumentException("Invalid datasource key: " + datasourceKey);
        }
        return new RAGDataSourceKey(parts[0], parts[1]);
    }

    public String asString() {
        return projectId + "/" + datasourceId;
    }
}
