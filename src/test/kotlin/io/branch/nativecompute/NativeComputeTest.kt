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
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalSerializationApi::class)
fun newNativeCompute(whiteList: Set<String> = emptySet()) = NativeCompute(
    driver = DatabaseDriverImpl(RuntimeEnvironment.getApplication()),
    logger = PrintWorkflowLogger(),
    parser = ExpressionParser(),
    domainWhiteList = whiteList,
    mode = Mode.LOCALHOST,
    branchKey = "key_test",
)

@OptIn(ExperimentalSerializationApi::class)
fun NativeCompute.launchAndWait(): Throwable? = runBlocking {
    val done = CompletableDeferred<Throwable?>()
    launch { done.complete(it) }
    withTimeout(60_000) { done.await() }
}

@OptIn(ExperimentalSerializationApi::class)
@RunWith(RobolectricTestRunner::class)
class NativeComputeTest {
    @Test
    fun launchThenRegisterEvent() = runBlocking {
        val nc = newNativeCompute()
        assertNull(nc.launchAndWait())
        val event = nc.registerEvent(mapOf("name" to "OPEN")).await() as Map<*, *>
        println(event)
        val event2 = nc.registerEvent(mapOf("name" to "OPEN")).await() as Map<*, *>
        println(event2)
        nc.markEventAsCompleted(mapOf("id" to (event["native_compute"] as Map<*, *>)["id"]!!)).await()
        val event3 = nc.registerEvent(mapOf("name" to "OPEN")).await() as Map<*, *>
        println(event3)
        println(nc.getDeviceSchemaState().await())
        println(nc.getDebugHash())
        println(nc.getCurrentSchema())
        println(nc.invokeWorkflow("GenerateIdentifierAction", emptyMap()).await())
        nc.deleteAndRecreateDbs()
    }
}
