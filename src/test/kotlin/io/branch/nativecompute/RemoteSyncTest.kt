package io.branch.nativecompute

import io.branch.syncserver.SyncServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.ExperimentalSerializationApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalSerializationApi::class)
@RunWith(RobolectricTestRunner::class)
class RemoteSyncTest {
    private val server = SyncServer().start()

    @After
    fun stop() = server.stop()

    private suspend fun query(nc: io.branch.nativecompute.api.NativeCompute, database: String, sql: String) =
        nc.invokeWorkflow(
            "DatabaseExecuteQueryAction",
            mapOf("database" to database, "statement" to sql, "params" to emptyList<Any>()),
        ).await() as List<*>

    @Test
    fun launchSyncsSchemaAndConfigs() = runBlocking {
        val nc = newNativeCompute(setOf("localhost"))
        assertNull(nc.launchAndWait())
        println(server.requests)
        println(query(nc, "schema_db", "SELECT * FROM config_urls"))
        println(query(nc, "schema_db", "SELECT * FROM sync_schema"))
        println(query(nc, "configurations_db", "SELECT * FROM config_values"))
        println(nc.registerEvent(mapOf("name" to "OPEN")).await())
        assertNull(nc.launchAndWait())
        println(server.requests)
    }
}
