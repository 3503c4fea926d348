/*
 * Checks the public NativeCompute calls against the schema that launch builds locally. The default
 * whitelist is empty and no server is started, so the expected values come from the built-in
 * definitions. newNativeCompute builds an instance over the application's database files.
 * launchAndWait turns the launch callback into a return value and must finish before any other
 * call. A separate driver reads the stored tables directly, to check what each call wrote.
 */
package io.branch.nativecompute

import io.branch.nativecompute.api.Mode
import io.branch.nativecompute.api.NativeCompute
import io.branch.sqlite.DatabaseDriverImpl
import io.branch.workfloworchestration.core.ExpressionParser
import io.branch.workfloworchestration.core.PrintWorkflowLogger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.ExperimentalSerializationApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * json and httpClient are left to the constructor's defaults. Each instance gets its own driver
 * over the same application context, so two instances see the same database files.
 */
@OptIn(ExperimentalSerializationApi::class)
fun newNativeCompute(whiteList: Set<String> = emptySet()) = NativeCompute(
    driver = DatabaseDriverImpl(RuntimeEnvironment.getApplication()),
    logger = PrintWorkflowLogger(),
    parser = ExpressionParser(),
    domainWhiteList = whiteList,
    mode = Mode.LOCALHOST,
    branchKey = "key_test",
)

/** Launches and gives what the callback got. */
@OptIn(ExperimentalSerializationApi::class)
fun NativeCompute.launchAndWait(): Throwable? = runBlocking {
    // The callback gets null on success or the failure. The deferred carries that out of the
    // callback, and the 60 000 ms timeout ends a wait for a callback that never fires with a
    // TimeoutCancellationException instead of a hang.
    val done = CompletableDeferred<Throwable?>()
    launch { done.complete(it) }
    withTimeout(60_000) { done.await() }
}

@OptIn(ExperimentalSerializationApi::class)
@RunWith(RobolectricTestRunner::class)
class NativeComputeTest {
    /**
     * A second driver over the same named databases, used only to read rows that NativeCompute
     * wrote.
     */
    private val driver = DatabaseDriverImpl(RuntimeEnvironment.getApplication())

    /**
     * Unwraps the native_compute map that registerEvent nests inside the event it returns.
     */
    private suspend fun NativeCompute.register(event: Map<String, Any>) =
        (registerEvent(event).await() as Map<*, *>)["native_compute"] as Map<*, *>

    @Test
    fun registerEventCapsAfterCompletion() = runBlocking {
        val nc = newNativeCompute()
        // The result is never awaited, so the IllegalStateException must come from the
        // registerEvent call itself, made before launch.
        assertThrows(IllegalStateException::class.java) { runBlocking { nc.registerEvent(mapOf("name" to "OPEN")) } }
        assertNull(nc.launchAndWait())

        val event = nc.registerEvent(mapOf("name" to "OPEN")).await() as Map<*, *>
        assertEquals("OPEN", event["name"])
        val first = event["native_compute"] as Map<*, *>
        // The first OPEN is not capped: capping_value 86400 comes from the built-in config, with
        // reason "config" and verification_mode true.
        assertEquals(listOf(86400L, "config", false, true), listOf(first["capping_value"], first["capping_reason"], first["capping_decision"], first["verification_mode"]))
        val id = first["id"] as String
        // server_response_utc stays null until the event is marked completed.
        assertNull(driver.rows("events_db", "SELECT server_response_utc FROM events WHERE event_id = '$id';").single()["server_response_utc"])

        nc.markEventAsCompleted(mapOf("id" to id)).await()
        assertNotNull(driver.rows("events_db", "SELECT server_response_utc FROM events WHERE event_id = '$id';").single()["server_response_utc"])
        // Once the earlier OPEN has a server_response_utc, a new OPEN is capped.
        assertEquals(true, nc.register(mapOf("name" to "OPEN"))["capping_decision"])

        // A link_identifier bypasses capping even right after a completed OPEN. The value is -1,
        // the reason is "bypass", and the event is not capped.
        val bypass = nc.register(mapOf("name" to "OPEN", "link_identifier" to "abc"))
        assertEquals(listOf(-1L, "bypass", false), listOf(bypass["capping_value"], bypass["capping_reason"], bypass["capping_decision"]))
        // An event name with no config entry gets a null capping value and is not capped.
        val unknown = nc.register(mapOf("name" to "PURCHASE"))
        assertEquals(listOf(null, "config", false), listOf(unknown["capping_value"], unknown["capping_reason"], unknown["capping_decision"]))
        // An event without a name is refused and stores no row. That leaves 4: the two OPENs, the
        // bypassed OPEN and PURCHASE, so capped and bypassed events are stored too.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { nc.registerEvent(emptyMap()) } }
        assertEquals(4, driver.rows("events_db", "SELECT * FROM events;").size)
    }

    @Test
    fun schemaStateDebugHashAndCurrentSchema() = runBlocking {
        val nc = newNativeCompute()
        assertNull(nc.launchAndWait())

        // Six sections, each a map with a name and a list of values, keyed here by name.
        val sections = (nc.getDeviceSchemaState().await() as Map<*, *>)["sections"] as List<*>
        val values = sections.associate { (it as Map<*, *>)["name"] to (it["values"] as List<*>) }
        assertEquals(6, values.size)
        // The configuration URL set is still at version 0, because no remote sync ran.
        assertEquals(listOf(mapOf("set_name" to "Configuration URL Set", "version" to 0L), mapOf("set_name" to "Workflow Definition Set", "version" to 1L)), values["Schema Set Versions"])
        assertEquals(listOf(mapOf("database_name" to "configurations_db", "database_version" to 1L), mapOf("database_name" to "events_db", "database_version" to 1L)), values["Databases Versions"])
        assertEquals(listOf(mapOf("sync_schema_ttl_seconds" to 86400L)), values["Settings"])
        assertEquals(5, values["Interface Mappings"]!!.size)
        assertEquals(7, values["Workflows"]!!.size)
        // With no sync, no configuration URL has been saved.
        assertEquals(emptyList<Any>(), values["Configuration URLs"])

        val hash = nc.getDebugHash()
        // Expects 36 characters of hex digits and dashes, the shape of a UUID string.
        assertTrue(hash!!.matches(Regex("[0-9a-f-]{36}")))
        // The hash matches across calls and across a second instance over the same databases, so
        // it is not made anew per call or per instance.
        assertEquals(hash, nc.getDebugHash())
        val again = newNativeCompute()
        assertNull(again.launchAndWait())
        assertEquals(hash, again.getDebugHash())

        val schema = nc.getCurrentSchema()
        assertEquals(setOf("configurations_db", "events_db"), schema.databases.keys)
        assertEquals(listOf(1L, 1L), schema.databases.values.map { it.version })
        // The workflow set and the settings are each at version 1.
        assertEquals(listOf(1L, 1L), listOf(schema.versionedSets.workflowSetVersion, schema.versionedSets.settingsVersion))
    }

    @Test
    fun invokeWorkflowAndDeleteAndRecreateDbs() = runBlocking {
        val nc = newNativeCompute()
        assertNull(nc.launchAndWait())
        // GenerateIdentifierAction returns a 36-character hex-and-dash string.
        val id = nc.invokeWorkflow("GenerateIdentifierAction", emptyMap()).await() as String
        assertTrue(id.matches(Regex("[0-9a-f-]{36}")))
        // An unknown workflow name throws when invokeWorkflow is called, before anything is
        // awaited.
        assertThrows(IllegalStateException::class.java) { runBlocking { nc.invokeWorkflow("NoSuchWorkflow", emptyMap()) } }

        val context = RuntimeEnvironment.getApplication()
        // Each database file is named with the branch_db_ prefix, as DatabaseDriverTest also
        // shows.
        val files = listOf("schema_db", "events_db", "configurations_db").map { context.getDatabasePath("branch_db_$it") }
        assertTrue(files.all { it.exists() })
        nc.deleteAndRecreateDbs()
        // deleteAndRecreateDbs removes all three files and does not create them again itself. The
        // next launch does that.
        assertFalse(files.any { it.exists() })
        assertNull(nc.launchAndWait())
        assertTrue(files.all { it.exists() })
        // After the relaunch, configurations_db again holds just the one locally built config row.
        assertEquals(1, driver.rows("configurations_db", "SELECT * FROM config_values;").size)
    }
}
