// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver.model.ai;

public record AISchemaGenerationOptions(boolean sendColumnTypes, boolean sendObjectComment, boolean sendConstraints, boolean sendForeignKeys) {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private boolean sendColumnTypes = true;
        private boolean sendObjectComment = true;
        private boolean sendConstraints = true;
        private boolean sendForeignKeys = true;

        public Builder withSendColumnTypes(boolean value) {
            sendColumnTypes = value;
            return this;
        }

        public Builder withSendObjectComment(boolean value) {
            sendObjectComment = value;
            return this;
        }

        public Builder withSendConstraints(boolean value) {
            sendConstraints = value;
            return this;
        }

        public Builder withSendForeignKeys(boolean value) {
            sendForeignKeys = value;
            return this;
        }

        public AISchemaGenerationOptions build() {
            return new AISchemaGenerationOptions(sendColumnTypes, sendObjectComment, sendConstraints, sendForeignKeys);
        }
    }
}
