/*
 * Builds the schema from the local definitions through SchemaSdk, with no server running. It
 * checks the schema, configuration and event tables, the versions reported in the next sync
 * request, and that a second build changes nothing. The rows helper runs a query through
 * DatabaseExecuteQueryAction and casts each row to a map.
 */
package io.branch.nativecompute

import io.branch.nativecompute.api.SchemaSdk
import io.branch.nativecompute.database.DatabaseInfo
import io.branch.nativecompute.json.KotlinxJson
import io.branch.nativecompute.network.KtorHttpClient
import io.branch.nativecompute.service.SchemaUpdateService
import io.branch.nativecompute.workflow.DatabaseExecuteQueryAction
import io.branch.sqlite.DatabaseDriver
import io.branch.sqlite.DatabaseDriverImpl
import io.branch.workfloworchestration.core.WorkflowContext
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.ExperimentalSerializationApi
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rows of a query, read through DatabaseExecuteQueryAction. */
@OptIn(ExperimentalSerializationApi::class)
suspend fun DatabaseDriver.rows(database: String, sql: String): List<Map<*, *>> =
    DatabaseExecuteQueryAction(this).execute(
        WorkflowContext.of(mapOf("database" to database, "statement" to sql, "params" to emptyList<Any>())),
    ).let { (it as List<*>).map { row -> row as Map<*, *> } }

@OptIn(ExperimentalSerializationApi::class)
@RunWith(RobolectricTestRunner::class)
class SchemaSdkTest {
    @Test
    fun updateSchemaLocalBuildsTheSchema() = runBlocking {
        val driver = DatabaseDriverImpl(RuntimeEnvironment.getApplication())
        // The service points at localhost:8090, but no server is started in this test, so
        // updateSchemaLocal is expected to need no network.
        val sdk = SchemaSdk(driver, SchemaUpdateService(KtorHttpClient(), "http://localhost:8090"), KotlinxJson(), "key_test")
        sdk.updateSchemaLocal()

        assertEquals(5, sdk.getInterfaceMappings().size)
        assertEquals("register_event@v1", sdk.getInterfaceMappings()["register_event"])
        assertEquals(7, sdk.getWorkflowDefinitions().size)
        val databases = driver.rows("schema_db", "SELECT database_name, database_version FROM databases ORDER BY 1;")
        // ORDER BY 1 sorts by database_name, which fixes the order of the list.
        assertEquals(listOf("configurations_db" to 1L, "events_db" to 1L), databases.map { it["database_name"] to it["database_version"] })
        assertEquals("capping", driver.rows("configurations_db", "SELECT config_key FROM config_values;").single()["config_key"])
        // The events table is created and left empty.
        assertEquals(emptyList<Any>(), driver.rows("events_db", "SELECT * FROM events;"))

        val request = sdk.getSchemaUpdateRequest()
        // The request reports the stored versions. configSetVersion is 0 because no config set was
        // synced, and SyncServer sends configs whenever the request's version is lower than its
        // own.
        assertEquals(mapOf("configurations_db" to DatabaseInfo(1), "events_db" to DatabaseInfo(1)), request.databases)
        assertEquals(listOf(1L, 1L, 0L), request.versionedSets.let { listOf(it.workflowSetVersion, it.settingsVersion, it.configSetVersion) })

        val tables = listOf("databases", "workflows", "sdk_interface_mappings", "versioned_sets", "sdk_settings")
        // Snapshots all five schema tables before a second build.
        val before = tables.map { driver.rows("schema_db", "SELECT * FROM $it;") }
        sdk.updateSchemaLocal()
        // The second build leaves every schema table as it was.
        assertEquals(before, tables.map { driver.rows("schema_db", "SELECT * FROM $it;") })
        // The capping row is not duplicated.
        assertEquals(1, driver.rows("configurations_db", "SELECT * FROM config_values;").size)
    }
}
