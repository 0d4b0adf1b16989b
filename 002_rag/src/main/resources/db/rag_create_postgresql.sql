CREATE TABLE {table_prefix}ai_object_index (
    object_key TEXT PRIMARY KEY,
    embedding vector(1536) NOT NULL,
    checksum BIGINT NOT NULL,
    model_name TEXT
);

CREATE TABLE {table_prefix}ai_datasource_stats (
    datasource_key TEXT PRIMARY KEY,
    last_query TIMESTAMP WITH TIME ZONE NOT NULL
);

CREATE TABLE {table_prefix}AI_DB_INFO (
    VERSION INTEGER NOT NULL,
    UPDATE_TIME TIMESTAMP NOT NULL
);
