/*
 * Builds a SchemaUpdateResponse by comparing the versions a client reports in its
 * SchemaUpdateRequest against the versions the server currently holds. Each known database store
 * that is behind gets the upgrade statements for every version it is missing, in order. Workflow
 * sets and settings are sent whole when the client is behind, and are null otherwise. No mutable
 * state is kept, so each call depends only on the request and the fixed migration objects.
 */
package io.branch.nativecompute.database

import io.branch.nativecompute.database.migrations.ConfigurationsDatabaseMigration
import io.branch.nativecompute.database.migrations.DatabaseMigration
import io.branch.nativecompute.database.migrations.EventsDatabaseMigration
import io.branch.nativecompute.database.migrations.SettingsMigration
import io.branch.nativecompute.database.migrations.WorkflowSetMigration

object Migrations {

    /**
     * Only these two store names are checked; request entries under any other name are ignored.
     */
    private val databases: Map<String, DatabaseMigration> =
        mapOf(
            "configurations_db" to ConfigurationsDatabaseMigration,
            "events_db" to EventsDatabaseMigration
        )

    fun getSchemaUpdateResponse(schemaUpdateRequest: SchemaUpdateRequest): SchemaUpdateResponse =
        SchemaUpdateResponse(
            databases = getDatabaseMigrations(schemaUpdateRequest),
            workflows = getWorkflowSetAction(schemaUpdateRequest),
            settings = getSettings(schemaUpdateRequest)
        )

    private fun getDatabaseMigrations(schemaUpdateRequest: SchemaUpdateRequest): Map<String, DatabaseAction> =
        databases.mapNotNull { (storeName, migration) ->
            val schemaInfo = schemaUpdateRequest.databases[storeName]
            // A store missing from the request, or one reporting no version, counts as version 0,
            // so it receives every upgrade script.
            val version = schemaInfo?.version?.toInt() ?: 0
            if (version < migration.version) {
                // subList(version, migration.version) takes the scripts for the versions still
                // missing; e.g. a client at 1 with current 3 gets scripts 1 and 2, flattened in
                // order, each with null bindings.
                storeName to DatabaseAction(ActionType.SAVE,
                    version = migration.version.toLong(),
                    statements = migration.upgradeScripts.subList(version, migration.version).flatten()
                        .map { Statement(it, null) })
            } else {
                // Stores that are current or ahead are dropped by mapNotNull, so they are absent
                // from the response map.
                null
            }
        }.toMap()

    private fun getWorkflowSetAction(schemaUpdateRequest: SchemaUpdateRequest): WorkflowSetAction? {
        val version = schemaUpdateRequest.versionedSets.workflowSetVersion
        // A version equal to or above current yields null, meaning no workflow update is sent.
        return if (version < WorkflowSetMigration.CURRENT_VERSION) {
            // If the client asked for something lower than the lowest that we can provide, ...
            // Return the current version with the first set of workflows and interfaces
            WorkflowSetAction(
                WorkflowSetMigration.CURRENT_VERSION.toLong(),
                WorkflowSetMigration.interfaces[0],
                WorkflowSetMigration.workflows[0]
            )
        } else null
    }

    private fun getSettings(schemaUpdateRequest: SchemaUpdateRequest): Settings? {
        val version = schemaUpdateRequest.versionedSets.settingsVersion
        // A new SettingsMigration is built on each call just to read currentSettings; clients that
        // are current or ahead get null.
        return if (version < SettingsMigration.CURRENT_VERSION) {
            // If the client asked for something lower than the lowest that we can provide, ...
            // Return the current settings
            SettingsMigration().currentSettings
        } else null
    }

}
