CREATE VIRTUAL TABLE {table_prefix}ai_object_index USING vec0(
    object_key TEXT PRIMARY KEY,
    embedding float[1536],
    checksum INTEGER,
    model_name TEXT
);

CREATE TABLE {table_prefix}ai_datasource_stats (
    datasource_key TEXT PRIMARY KEY,
    last_query TEXT NOT NULL
);

CREATE TABLE {table_prefix}AI_DB_INFO (
    VERSION INTEGER NOT NULL,
    UPDATE_TIME TIMESTAMP NOT NULL
);
