/*
 * Defines the schema database, which holds the runtime's own metadata: settings, SDK interface
 * names, per-database versions, versioned set numbers, workflow definitions, interface-to-workflow
 * mappings, remote config URLs, a sync request/response slot and key/value metadata. The creation
 * scripts create each table and seed the single-row ones so later reads find a row. The
 * definitions in WorkflowSetMigration query these tables, for example config_urls to pick URLs
 * that are due and sdk_meta_data for the stored debug hash.
 */
package io.branch.nativecompute.database.migrations

/**
 * versioned_sets, sync_schema and sdk_settings each get exactly one seeded row, with set versions
 * and sync_schema.timestamp_utc starting at 0 and the TTL at 60. databases and workflows get no
 * rows here.
 */
object SchemaDatabaseMigration: DatabaseMigration {
    override val databaseName: String = "schema_db"

    /**
     * The list places sdk_interfaces and workflows before sdk_interface_mappings, whose columns
     * reference them. The five seeded interface names match the keys of
     * WorkflowSetMigration.interfaces. Each created_utc default gives milliseconds since the Unix
     * epoch: julianday at 1970-01-01 00:00 UTC is 2440587.5, giving 0, and one day later gives
     * 86400000. In config_urls, a row with time_to_live_seconds 3600 that was last processed at T
     * is due again once now is at least T + 3600000. A NULL last_processed_utc counts as 0, so
     * such a row is always due.
     */
    override val upgradeScripts: List<List<String>> = listOf(
        listOf(
            """ 
                CREATE TABLE sdk_settings (
                    sync_schema_ttl_seconds INT NOT NULL,
                    created_utc INT NOT NULL DEFAULT (round((julianday('now') - 2440587.5) * 86400000))
                );
            """.trimIndent(),
            """
                INSERT INTO sdk_settings (sync_schema_ttl_seconds) VALUES (60);
            """.trimIndent(),
            """
                CREATE TABLE sdk_interfaces (
                    sdk_interface_name TEXT PRIMARY KEY UNIQUE NOT NULL,
                    created_utc INT NOT NULL DEFAULT (round((julianday('now') - 2440587.5) * 86400000))
                );
            """.trimIndent(),
            """ 
                INSERT INTO sdk_interfaces(sdk_interface_name) VALUES ('process_config_urls');
            """.trimIndent(),
            """ 
                INSERT INTO sdk_interfaces(sdk_interface_name) VALUES ('register_event');
            """.trimIndent(),
            """ 
                INSERT INTO sdk_interfaces(sdk_interface_name) VALUES ('mark_event_as_completed');
            """.trimIndent(),
            """ 
                INSERT INTO sdk_interfaces(sdk_interface_name) VALUES ('get_device_schema_state');
            """.trimIndent(),
            """ 
                INSERT INTO sdk_interfaces(sdk_interface_name) VALUES ('get_sdk_debug_hash');
            """.trimIndent(),
            """ 
                CREATE TABLE databases (
                    database_name TEXT PRIMARY KEY NOT NULL UNIQUE,
                    database_version INTEGER NOT NULL,
                    created_utc INT NOT NULL DEFAULT (round((julianday('now') - 2440587.5) * 86400000))
                );
            """.trimIndent(),
            """ 
                CREATE TABLE versioned_sets (
                    workflow_set_version INTEGER NOT NULL,
                    config_set_version INTEGER NOT NULL,
                    settings_version INTEGER NOT NULL,
                    created_utc INT NOT NULL DEFAULT (round((julianday('now') - 2440587.5) * 86400000))
                );
            """.trimIndent(),
            """        
               INSERT INTO versioned_sets(workflow_set_version, config_set_version, settings_version) VALUES (0, 0, 0);
            """.trimIndent(),
            """ 
                CREATE TABLE workflows (
                    workflow_name TEXT PRIMARY KEY NOT NULL UNIQUE,
                    workflow_definition TEXT NOT NULL,
                    created_utc INT NOT NULL DEFAULT (round((julianday('now') - 2440587.5) * 86400000))
                );
            """.trimIndent(),
            """ 
                CREATE TABLE sdk_interface_mappings (
                    sdk_interface_name TEXT PRIMARY KEY UNIQUE NOT NULL REFERENCES sdk_interfaces (sdk_interface_name),
                    workflow_name TEXT REFERENCES workflows (workflow_name),
                    created_utc INT NOT NULL DEFAULT (round((julianday('now') - 2440587.5) * 86400000))
                );
            """.trimIndent(),
            """ 
                CREATE TABLE config_urls (
                    config_key TEXT PRIMARY KEY UNIQUE NOT NULL,
                    config_url TEXT UNIQUE NOT NULL,
                    time_to_live_seconds INTEGER NOT NULL,
                    content_hash TEXT NULL,
                    last_processed_utc INT NULL,
                    created_utc INT NOT NULL DEFAULT (round((julianday('now') - 2440587.5) * 86400000))
                );
            """.trimIndent(),
            """ 
                CREATE TABLE sync_schema (
                    request TEXT NULL,
                    response TEXT NULL,
                    timestamp_utc INT NOT NULL DEFAULT (0)
                );
            """.trimIndent(),
            """        
               INSERT INTO sync_schema (request, response) VALUES (NULL, NULL);
            """.trimIndent(),
            """ 
                CREATE TABLE sdk_meta_data (
                    data_key TEXT PRIMARY KEY UNIQUE NOT NULL,
                    data_value TEXT
                );
            """.trimIndent(),
        ),
        //additional migration scripts...
        listOf()
    )
}
