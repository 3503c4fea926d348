/*
 * Shows the order an app calls the public NativeCompute API in, run under Robolectric against the
 * local SyncServer. It starts the server, builds a NativeCompute in LOCALHOST mode that whitelists
 * only localhost, and waits for launch to report through its callback. It then registers an OPEN
 * event, marks it completed, registers OPEN again, reads the schema state, debug hash, a workflow
 * result and the current schema, and finally deletes the databases. Every result is printed, none
 * is asserted.
 */
import io.branch.nativecompute.api.Mode
import io.branch.nativecompute.api.NativeCompute
import io.branch.nativecompute.json.KotlinxJson
import io.branch.nativecompute.network.KtorHttpClient
import io.branch.sqlite.DatabaseDriverImpl
import io.branch.syncserver.SyncServer
import io.branch.workfloworchestration.core.ExpressionParser
import io.branch.workfloworchestration.core.PrintWorkflowLogger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.ExperimentalSerializationApi
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** How an app uses the library, hosted by Robolectric, against the stand-in sync server. */
@OptIn(ExperimentalSerializationApi::class)
@RunWith(RobolectricTestRunner::class)
class NativeComputeExample {
    @Test
    fun run() = runBlocking {
        // Started before launch, because in LOCALHOST mode launch sends its schema sync and config
        // URL requests to this server on port 8090.
        val server = SyncServer().start()
        val nativeCompute = NativeCompute(
            driver = DatabaseDriverImpl(RuntimeEnvironment.getApplication()),
            json = KotlinxJson(),
            logger = PrintWorkflowLogger(),
            parser = ExpressionParser(),
            domainWhiteList = setOf("localhost"),
            httpClient = KtorHttpClient(),
            mode = Mode.LOCALHOST,
            branchKey = "key_example",
        )
        // launch reports only through its callback, with a Throwable or null. Awaiting this
        // deferred keeps registerEvent from running before launch is done, which NativeComputeTest
        // expects to throw IllegalStateException.
        val launched = CompletableDeferred<Throwable?>()
        nativeCompute.launch { launched.complete(it) }
        println("launch: ${launched.await()}")

        val open = nativeCompute.registerEvent(mapOf("name" to "OPEN")).await() as Map<*, *>
        println("registerEvent OPEN: $open")
        // The new event's id sits inside the nested native_compute map, and markEventAsCompleted
        // takes it back under the key "id".
        val id = (open["native_compute"] as Map<*, *>)["id"] as String
        println("markEventAsCompleted: ${nativeCompute.markEventAsCompleted(mapOf("id" to id)).await()}")
        // NativeComputeTest expects this second OPEN, registered after the first was completed, to
        // come back with capping_decision true.
        println("registerEvent OPEN again: ${nativeCompute.registerEvent(mapOf("name" to "OPEN")).await()}")
        println("getDeviceSchemaState: ${nativeCompute.getDeviceSchemaState().await()}")
        println("getDebugHash: ${nativeCompute.getDebugHash()}")
        println("invokeWorkflow GetDateStringAction: ${nativeCompute.invokeWorkflow("GetDateStringAction", emptyMap()).await()}")
        println("getCurrentSchema: ${nativeCompute.getCurrentSchema()}")
        // Only removes the database files. NativeComputeTest shows they come back on the next
        // launch, so the list printed below holds whatever is left.
        nativeCompute.deleteAndRecreateDbs()
        println("deleteAndRecreateDbs: ${RuntimeEnvironment.getApplication().databaseList().toList()}")
        server.stop()
    }
}
