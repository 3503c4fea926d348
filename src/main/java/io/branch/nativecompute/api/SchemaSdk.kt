/*
 * Keeps a local schema store, opened as "schema_db", in step with schema update responses that
 * come either from local declarations through Migrations or from a remote service. Both paths
 * first build a request from the stored database versions and versioned-set versions, then apply
 * the response in a fixed order: settings, per-database actions, workflow interfaces and
 * definitions, and config URLs. After the settings, workflow and config sections, the matching
 * version column in versioned_sets is set. The remote path runs only when the time since the last
 * recorded sync exceeds the settings TTL, and afterwards it stores the request, the response and
 * the time. Two read helpers return interface mappings and workflow definitions as maps.
 */
package io.branch.nativecompute.api

import io.branch.nativecompute.database.ActionType
import io.branch.nativecompute.database.DatabaseAction
import io.branch.nativecompute.database.DatabaseInfo
import io.branch.nativecompute.database.DefinitionAction
import io.branch.nativecompute.database.InterfaceAction
import io.branch.nativecompute.database.Migrations
import io.branch.nativecompute.database.SchemaUpdateRequest
import io.branch.nativecompute.database.SchemaUpdateResponse
import io.branch.nativecompute.database.Settings
import io.branch.nativecompute.database.UrlAction
import io.branch.nativecompute.database.VersionedSetInfo
import io.branch.nativecompute.json.JsonSerDe
import io.branch.nativecompute.json.encodeToString
import io.branch.nativecompute.platform.getTimestamp
import io.branch.nativecompute.service.BaseSchemaUpdateService
import io.branch.sqlite.Connection
import io.branch.sqlite.DatabaseDriver
import io.branch.sqlite.use
import kotlinx.serialization.ExperimentalSerializationApi

/**
 * Uses driver to get connections by database name and to delete whole databases, client to fetch
 * remote responses, and json to encode the stored sync record; branchKey is sent in every request
 * as its key.
 */
@ExperimentalSerializationApi
class SchemaSdk(
    private val driver: DatabaseDriver,
    private val client: BaseSchemaUpdateService,
    private val json: JsonSerDe,
    private val branchKey: String
) {
    // region Api
    /**
     * Called when we want to sync the schema with local app bundle binary declarations.
     */
    suspend fun updateSchemaLocal() {
        println("Sync Schema from Local Binary declarations.")
        // The request is built before the schema connection is opened, because
        // getSchemaUpdateRequest gets and releases its own connection under the same name.
        val request = getSchemaUpdateRequest()
        driver.getConnection("schema_db").use { connection ->
            val response = Migrations.getSchemaUpdateResponse(request)
            updateSchema(connection, response)
        }
    }

    /**
     * Called when we want to sync the schema with remote schema service provider.
     */
    @Suppress("TooGenericExceptionCaught")
    suspend fun updateSchemaRemote() {
        // Any exception, whether from the service, SQL or a database action, is caught and only
        // its message printed; the sync timestamp is written only after updateSchema returns, so a
        // failed attempt leaves the old timestamp and the next call tries again.
        try {
            // Build request
            val request = getSchemaUpdateRequest()

            // Do we need to hit service for schema update
            driver.getConnection("schema_db").use { connection ->
                val epochMs = getTimestamp()
                // This is 0 when sync_schema has no rows, so on a fresh store the elapsed time is
                // the whole epoch and the check passes.
                val lastSyncEpochMs = getSyncSchemaTimestamp(connection)
                val settings = getSettings(connection)
                // Example: syncSchemaTtlSeconds of 3600 gives 3,600,000 ms; with no sdk_settings
                // row the fallback is 86400 s, which is 86,400,000 ms.
                val ttlMs = (settings?.syncSchemaTtlSeconds ?: 86400L) * 1000 // Default 24hr
                // The comparison is strict, so an elapsed time exactly equal to the TTL still
                // skips the call.
                if ((epochMs - lastSyncEpochMs) > ttlMs) {
                    println("Calling Sync Schema Remote Service")
                    // The request sent here holds the versions from before this update, which lets
                    // the service work out what has changed since then.
                    val response = client.executeRequest(request)

                    // Update Schema
                    updateSchema(connection, response)

                    // Update last schema sync
                    updateSyncSchemaRecord(connection, request, response, epochMs)
                } else {
                    println("Sync Schema Remote Server call skipped.")
                }
            }
        } catch (e: Exception) {
            println(e.message)
        }
    }

    /**
     * Each section runs only when it is non-null in the response. Every updateVersionedSetsValues
     * call passes a single version, and the IFNULL in its query keeps the other two columns
     * unchanged. Database versions are stored per database by processDatabaseAction, not in
     * versioned_sets.
     */
    private suspend fun updateSchema(
        connection: Connection,
        response: SchemaUpdateResponse
    ) {
        // Settings
        response.settings?.let { settings ->
            processSettings(connection, settings)
            // This writes versioned_sets.settings_version, but getVersionedSetInfo reads the
            // settings version it reports from sdk_settings.
            updateVersionedSetsValues(connection, settingsVersion = settings.version)
        }

        // Databases
        response.databases?.forEach { (databaseName, databaseAction) ->
            processDatabaseAction(connection, databaseName, databaseAction)
        }

        // Workflows
        response.workflows?.let { workflowSet ->
            // Interfaces
            workflowSet.interfaces.entries.forEach { (key, value) ->
                processInterfaceAction(connection, key, value)
            }

            // Definitions
            workflowSet.definitions.entries.forEach { (key, value) ->
                processDefinitionAction(connection, key, value)
            }

            // Update versioned set values
            updateVersionedSetsValues(connection, workflowVersion = workflowSet.version)
        }

        // Configs
        response.configs?.let { configSet ->
            // Urls
            configSet.urls.entries.forEach { (key, value) ->
                processConfigUrlAction(connection, key, value)
            }

            // Update versioned set values
            updateVersionedSetsValues(connection, configVersion = configSet.version)
        }
    }

    /**
     * Builds the request from the branch key, every stored database with its version, and the
     * highest workflow, config and settings versions.
     */
    suspend fun getSchemaUpdateRequest(): SchemaUpdateRequest {
        return driver.getConnection("schema_db").use { connection ->
            SchemaUpdateRequest(
                key = this.branchKey,
                databases = getDatabases(connection),
                versionedSets = getVersionedSetInfo(connection),
            )
        }
    }

    /**
     * On a duplicate sdk_interface_name the row read last wins. An empty table gives an empty map.
     */
    suspend fun getInterfaceMappings(): Map<String, String> {
        val mappings = mutableMapOf<String, String>()
        driver.getConnection("schema_db").use { connection ->
            val query = "SELECT sdk_interface_name, workflow_name FROM sdk_interface_mappings;"
            connection.prepareStatement(query).executeQuery().use { cursor ->
                while (cursor.next()) {
                    mappings[cursor.getString("sdk_interface_name")] = cursor.getString("workflow_name")
                }
            }
        }
        return mappings
    }

    /**
     * As with the interface mappings, the last row read wins for a repeated workflow_name, and an
     * empty table gives an empty map.
     */
    suspend fun getWorkflowDefinitions(): Map<String, String> {
        val definitions = mutableMapOf<String, String>()
        driver.getConnection("schema_db").use { connection ->
            val query = "SELECT workflow_name, workflow_definition FROM workflows;"
            connection.prepareStatement(query).executeQuery().use { cursor ->
                while (cursor.next()) {
                    definitions[cursor.getString("workflow_name")] = cursor.getString("workflow_definition")
                }
            }
        }
        return definitions
    }
    // endregion

    // region Helpers
    // region Gets
    private suspend fun getDatabases(connection: Connection): Map<String, DatabaseInfo> {
        // Keyed by database_name, so a repeated name keeps the version from the row read last.
        val databases = mutableMapOf<String, DatabaseInfo>()
        connection.prepareStatement("SELECT * FROM databases;").executeQuery().use { cursor ->
            while (cursor.next()) {
                databases[cursor.getString("database_name")] =
                    DatabaseInfo(cursor.getLong("database_version"))
            }
        }
        return databases
    }

    private suspend fun getVersionedSetInfo(connection: Connection): VersionedSetInfo {
        // The aggregates make this query return exactly one row even when versioned_sets is empty,
        // and IFNULL turns each NULL maximum into 0. The settings version comes from sdk_settings,
        // not from versioned_sets.
        val query =
            "SELECT \n" +
                "    IFNULL(MAX(workflow_set_version), 0) workflow_set_version, \n" +
                "    IFNULL(MAX(config_set_version), 0) config_set_version,\n" +
                "    (SELECT IFNULL(MAX(settings_version), 0) FROM sdk_settings) settings_version\n" +
                "FROM \n" +
                "    versioned_sets vs;"
        // The else branch defaults every version to 0 when the cursor returns no row. The sdk
        // field is fixed at "1.0.0" in both branches.
        return connection.prepareStatement(query).executeQuery().use { cursor ->
            if (cursor.next()) {
                val workflowSetVersion = cursor.getLong("workflow_set_version")
                val configSetVersion = cursor.getLong("config_set_version")
                val settingsVersion = cursor.getLong("settings_version")
                VersionedSetInfo(
                    sdk = "1.0.0",
                    settingsVersion = settingsVersion,
                    workflowSetVersion = workflowSetVersion,
                    configSetVersion = configSetVersion
                )
            } else {
                VersionedSetInfo(
                    sdk = "1.0.0",
                    settingsVersion = 0L,
                    workflowSetVersion = 0L,
                    configSetVersion = 0L
                )
            }
        }
    }
    // endregion

    private suspend fun processDatabaseAction(
        connection: Connection,
        databaseName: String,
        databaseAction: DatabaseAction
    ) {
        // DELETE removes the whole database through the driver and returns without touching its
        // row in the databases table. SAVE begins a transaction on the schema connection. Any
        // other action type returns with no change.
        when (databaseAction.action) {
            ActionType.DELETE -> {
                driver.delete(databaseName)
                return
            }
            ActionType.SAVE -> {
                // All changes saved or none at all.
                connection.beginTransaction()
            }
            else -> return
        }

        // Two transactions are involved: the version row in schema_db and the statements in the
        // target database. An inner failure rolls back the target, then rethrows so that this
        // outer catch also rolls back the version row before propagating to the caller.
        @Suppress("TooGenericExceptionCaught")
        try {
            // Update database version
            databaseAction.version?.let {
                updateDatabaseVersion(
                    connection = connection,
                    databaseName = databaseName,
                    databaseVersion = it
                )
            }

            // Apply new table schemas on the target database
            driver.getConnection(databaseName).use { dynDbConnection ->
                dynDbConnection.beginTransaction()

                // Apply new database schema
                try {
                    // Statements run in list order. A null list commits an empty transaction, and
                    // the version update is still kept.
                    databaseAction.statements?.forEach { sql ->
                        dynDbConnection.prepareStatement(sql.sql).use { preparedStatement ->
                            preparedStatement.execute()
                        }
                    }
                    // The target database commits before the schema connection commits further
                    // below.
                    dynDbConnection.commitTransaction()
                } catch (error: Exception) {
                    dynDbConnection.rollbackTransaction()
                    throw error
                }
            }
        } catch (error: Exception) {
            connection.rollbackTransaction()
            throw error
        }

        // All updates successful
        connection.commitTransaction()
    }

    /**
     * INSERT OR REPLACE inserts a new row, or replaces any row it conflicts with on a unique
     * constraint, so saving the same name again overwrites its version.
     */
    private suspend fun updateDatabaseVersion(
        connection: Connection,
        databaseName: String,
        databaseVersion: Long
    ) {
        val query =
            "INSERT OR REPLACE INTO databases (database_name, database_version)\n" +
                "VALUES (?, ?);"
        connection.prepareStatement(query).use { statement ->
            statement.bindString(1, databaseName)
            statement.bindLong(2, databaseVersion)
            statement.execute()
        }
    }

    private suspend fun processInterfaceAction(
        connection: Connection,
        interfaceName: String,
        interfaceAction: InterfaceAction
    ) {
        // DELETE removes the mapping, and deleting a name that is not there does nothing. SAVE
        // inserts or replaces it. Other action types are ignored.
        when (interfaceAction.action) {
            ActionType.DELETE -> {
                val query = "DELETE FROM sdk_interface_mappings WHERE sdk_interface_name = ?;"
                connection.prepareStatement(query).use { statement ->
                    statement.bindString(1, interfaceName)
                    statement.execute()
                }
            }
            ActionType.SAVE -> {
                val query =
                    "INSERT OR REPLACE INTO sdk_interface_mappings (sdk_interface_name, workflow_name)\n" +
                        "VALUES (?, ?);"
                connection.prepareStatement(query).use { statement ->
                    statement.bindString(1, interfaceName)
                    statement.bindString(2, interfaceAction.workflow)
                    statement.execute()
                }
            }
            else -> {}
        }
    }

    private suspend fun processDefinitionAction(
        connection: Connection,
        definitionName: String,
        definitionAction: DefinitionAction
    ) {
        // Handled in the same way as interface actions, but against the workflows table.
        when (definitionAction.action) {
            ActionType.DELETE -> {
                val query = "DELETE FROM workflows WHERE workflow_name = ?;"
                connection.prepareStatement(query).use { statement ->
                    statement.bindString(1, definitionName)
                    statement.execute()
                }
            }
            ActionType.SAVE -> {
                val query =
                    "INSERT OR REPLACE INTO workflows (workflow_name, workflow_definition)\n" +
                        "VALUES (?, ?);"
                connection.prepareStatement(query).use { statement ->
                    statement.bindString(1, definitionName)
                    // A null definition is stored as an empty string, so getWorkflowDefinitions
                    // returns "" for it, not a missing key.
                    statement.bindString(2, definitionAction.definition ?: "")
                    statement.execute()
                }
            }
            else -> {}
        }
    }

    private suspend fun processConfigUrlAction(
        connection: Connection,
        configName: String,
        configUrlAction: UrlAction
    ) {
        when (configUrlAction.action) {
            ActionType.DELETE -> {
                val query = "DELETE FROM config_urls WHERE config_key = ?;"
                connection.prepareStatement(query).use { statement ->
                    statement.bindString(1, configName)
                    statement.execute()
                }
            }
            // A null url is stored as "" and a null timeToLiveSeconds as 0.
            ActionType.SAVE -> {
                val query =
                    "INSERT OR REPLACE INTO config_urls (config_key, config_url, time_to_live_seconds)\n" +
                        "VALUES (?, ?, ?);"
                connection.prepareStatement(query).use { statement ->
                    statement.bindString(1, configName)
                    statement.bindString(2, configUrlAction.url ?: "")
                    statement.bindLong(3, configUrlAction.timeToLiveSeconds ?: 0L)
                    statement.execute()
                }
            }
            else -> {}
        }
    }

    private suspend fun processSettings(
        connection: Connection,
        settings: Settings
    ) {
        // With no WHERE clause this updates every row in sdk_settings. If the table is empty,
        // nothing is written, and getSettings then returns null, so the 24-hour default applies.
        // settings.version is not stored here.
        val query = "UPDATE sdk_settings SET sync_schema_ttl_seconds = ?;"
        connection.prepareStatement(query).use { statement ->
            statement.bindLong(1, settings.syncSchemaTtlSeconds)
            statement.execute()
        }
    }

    private suspend fun updateVersionedSetsValues(
        connection: Connection,
        workflowVersion: Long? = null,
        configVersion: Long? = null,
        settingsVersion: Long? = null
    ) {
        // IFNULL(?, column) keeps the current value when the bound value is null. Example:
        // workflowVersion 7 with the other two null sets only workflow_set_version to 7. This
        // applies to every row, and does nothing if the table is empty.
        val query =
            "UPDATE versioned_sets SET \n" +
                "    workflow_set_version = IFNULL(?, workflow_set_version),\n" +
                "    config_set_version = IFNULL(?, config_set_version),\n" +
                "    settings_version = IFNULL(?, settings_version);"
        connection.prepareStatement(query).use { statement ->
            statement.bindLong(1, workflowVersion)
            statement.bindLong(2, configVersion)
            statement.bindLong(3, settingsVersion)
            statement.execute()
        }
    }

    private suspend fun getSettings(connection: Connection): Settings? {
        // Only the first sdk_settings row is read. Its version comes from a subquery on
        // versioned_sets.
        val query =
            "SELECT \n" +
                "    (SELECT settings_version FROM versioned_sets) settings_version, \n" +
                "    sync_schema_ttl_seconds \n" +
                "FROM sdk_settings;"
        return connection.prepareStatement(query).use { statement ->
            statement.executeQuery().use { cursor ->
                if (cursor.next()) {
                    Settings(
                        version = cursor.getLong("settings_version"),
                        syncSchemaTtlSeconds = cursor.getLong("sync_schema_ttl_seconds")
                    )
                } else {
                    null
                }
            }
        }
    }

    private suspend fun getSyncSchemaTimestamp(connection: Connection): Long {
        // Takes the newest timestamp. With no rows the code falls through to 0.
        val query = "SELECT timestamp_utc FROM sync_schema ORDER BY timestamp_utc DESC LIMIT 1;"
        connection.prepareStatement(query).use { statement ->
            statement.executeQuery().use { cursor ->
                if (cursor.next()) {
                    return cursor.getLong("timestamp_utc")
                }
            }
        }
        return 0L
    }

    private suspend fun updateSyncSchemaRecord(
        connection: Connection,
        schemaUpdateRequest: SchemaUpdateRequest,
        schemaUpdateResponse: SchemaUpdateResponse,
        timestamp: Long
    ) {
        // This is an UPDATE with no insert. If sync_schema has no rows, nothing is stored and
        // getSyncSchemaTimestamp keeps returning 0, so every remote call passes the TTL check.
        val query =
            "UPDATE sync_schema SET request = ?, response = ?, timestamp_utc = ?;"
        connection.prepareStatement(query).use { statement ->
            statement.bindString(1, json.encodeToString(schemaUpdateRequest))
            statement.bindString(2, json.encodeToString(schemaUpdateResponse))
            statement.bindLong(3, timestamp)
            statement.execute()
        }
    }
    // endregion
}
