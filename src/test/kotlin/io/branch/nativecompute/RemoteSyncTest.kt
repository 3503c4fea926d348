/*
 * Runs NativeCompute with localhost whitelisted against SyncServer. It checks the requests that
 * launch sends and their order, the sync and config URL rows stored from the replies, ETag
 * revalidation once a URL's TTL has passed, and that a host outside the whitelist is never
 * contacted. server.requests logs each request as "METHOD path status" and is the evidence of what
 * went over the network.
 */
package io.branch.nativecompute

import io.branch.nativecompute.workflow.NetworkAction
import io.branch.sqlite.DatabaseDriverImpl
import io.branch.syncserver.SyncServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.ExperimentalSerializationApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalSerializationApi::class)
@RunWith(RobolectricTestRunner::class)
class RemoteSyncTest {
    private val server = SyncServer().start()
    private val driver = DatabaseDriverImpl(RuntimeEnvironment.getApplication())
    private val url = "http://localhost:8090/configs/capping"

    @After
    fun stop() = server.stop()

    /**
     * single() also asserts that exactly one config URL is stored.
     */
    private suspend fun configUrl() = driver.rows("schema_db", "SELECT * FROM config_urls;").single()

    private suspend fun cappingDocument() =
        driver.rows("configurations_db", "SELECT config_json FROM config_values WHERE config_key = 'capping';").single()["config_json"] as String

    @Test
    fun launchSyncsSchemaAndConfigUrls() = runBlocking {
        val nc = newNativeCompute(setOf("localhost"))
        assertNull(nc.launchAndWait())
        // Launch sends exactly two requests: the schema sync first, then the fetch of the one
        // config URL it returned.
        assertEquals(listOf("POST /sync/schema 200", "GET /configs/capping 200"), server.requests)

        val sync = driver.rows("schema_db", "SELECT * FROM sync_schema;").single()
        // The stored request is the JSON text sent, and it carries the branch key given to
        // newNativeCompute.
        assertTrue((sync["request"] as String).contains("\"branch_key\": \"key_test\""))
        assertTrue((sync["response"] as String).contains(url))
        assertTrue(sync["timestamp_utc"] as Long > 0)
        val stored = configUrl()
        // The TTL of 600 comes from the server's timeToLiveSeconds for this URL.
        assertEquals(listOf(url, 600L), listOf(stored["config_url"], stored["time_to_live_seconds"]))
        assertNotNull(stored["last_processed_utc"])
        // The synced document replaces the built-in one, so OPEN now caps at 3600 instead of
        // 86400, with verification_mode false.
        assertTrue(cappingDocument().contains("\"OPEN\": 3600"))
        val capping = (nc.registerEvent(mapOf("name" to "OPEN")).await() as Map<*, *>)["native_compute"] as Map<*, *>
        assertEquals(listOf(3600L, false), listOf(capping["capping_value"], capping["verification_mode"]))

        // Within the sync TTL and the URL's TTL nothing is requested again.
        assertNull(nc.launchAndWait())
        // Still two requests: neither the sync nor the URL was due again.
        assertEquals(2, server.requests.size)

        // Once the URL's TTL has passed it is fetched with its ETag, and the 304 keeps the document.
        nc.invokeWorkflow(
            "DatabaseExecuteAction",
            mapOf("database" to "schema_db", "statement" to "UPDATE config_urls SET last_processed_utc = 0;", "params" to emptyList<Any>()),
        ).await()
        // Kept to show that the 304 below leaves the stored document as it was.
        val document = cappingDocument()
        // With last_processed_utc at 0 the URL is due. The fetch carries the stored content_hash,
        // and SyncServer answers 304 only when If-None-Match equals its ETag.
        nc.invokeWorkflow("process_all_config_urls@v1", emptyMap()).await()
        assertEquals("GET /configs/capping 304", server.requests.last())
        assertEquals(document, cappingDocument())
        assertEquals(stored["content_hash"], configUrl()["content_hash"])
        assertTrue(configUrl()["last_processed_utc"] as Long > 0)

        // A bare NetworkAction GET sends no If-None-Match, so it gets a 200. Header values come as
        // lists, and the etag equals the stored content_hash, so the hash is the ETag as sent,
        // quotes included.
        val response = nc.invokeWorkflow("NetworkAction", mapOf("method" to "GET", "url" to url, "type" to "object")).await() as Map<*, *>
        assertEquals(listOf(stored["content_hash"]), (response["headers"] as Map<*, *>)["etag"])
        assertEquals(mapOf("OPEN" to 3600L, "INSTALL" to 0L), (response["body"] as Map<*, *>)["data"])
    }

    @Test
    fun hostOutsideTheWhitelistIsNotRequested() = runBlocking {
        val nc = newNativeCompute(setOf("localhost"))
        assertNull(nc.launchAndWait())
        val requests = server.requests.size
        val inputs = mapOf("url" to "http://127.0.0.1:8090/configs/capping", "configKey" to "capping")
        val result = nc.invokeWorkflow("process_config_url@v1", inputs)
        // Unlike an unknown workflow name, this failure comes out of await, not out of the call.
        assertThrows(NetworkAction.NetworkException::class.java) { result.await() }
        // The count is unchanged, so the request was refused before it was sent.
        assertEquals(requests, server.requests.size)
    }
}
