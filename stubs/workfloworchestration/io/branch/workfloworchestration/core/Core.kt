// Stand-in for the workflow engine (package io.branch.workfloworchestration), which can't be had
// here: a small working replacement with only the members this project calls. See README.md.
package io.branch.workfloworchestration.core

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import java.util.concurrent.ConcurrentHashMap

/** A named step that a workflow job, or a caller through ActionWorkflow, runs. */
interface Action {
    val name: String
    suspend fun execute(context: WorkflowContext): Any?
}

/** The inputs handed to an action or a workflow. */
open class WorkflowContext(private val inputs: Map<String, Any?>) {
    open val inputNames: Set<String> get() = inputs.keys

    open fun getInput(name: String): Any? = inputs[name]

    companion object {
        fun of(inputs: Map<String, Any?>): WorkflowContext = WorkflowContext(inputs)
    }
}

/** Anything a job can `use` and a caller can execute. */
interface Workflow {
    suspend fun execute(context: WorkflowContext): WorkflowResult
}

/** The outcome of one run: await() gives its value or throws what made it fail. */
class WorkflowResult private constructor(private val outcome: Result<Any?>) {
    fun await(): Any? = outcome.getOrThrow()

    companion object {
        internal suspend fun of(block: suspend () -> Any?): WorkflowResult = try {
            WorkflowResult(Result.success(block()))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            WorkflowResult(Result.failure(e))
        }
    }
}

/** Runs one action as a workflow. */
class ActionWorkflow(private val action: Action) : Workflow {
    override suspend fun execute(context: WorkflowContext): WorkflowResult =
        WorkflowResult.of { action.execute(context) }
}

interface MutableWorkflowRegistry {
    fun register(name: String, workflow: Workflow)
    fun has(name: String): Boolean
    fun getOrThrow(name: String): Workflow
}

class WorkflowRegistryImpl : MutableWorkflowRegistry {
    private val workflows = ConcurrentHashMap<String, Workflow>()

    override fun register(name: String, workflow: Workflow) {
        workflows[name] = workflow
    }

    override fun has(name: String): Boolean = workflows.containsKey(name)

    override fun getOrThrow(name: String): Workflow =
        workflows[name] ?: throw IllegalStateException("No workflow with name $name is registered.")
}

/** A function that expressions call as `prelude.NAME(...)`. */
fun interface PreludeFunction {
    fun call(arguments: List<Any?>): Any?
}

interface PreludeRegistry {
    fun get(name: String): PreludeFunction?
}

class ImmutablePreludeRegistry(
    private val functions: Map<String, PreludeFunction> = mapOf(
        "len" to PreludeFunction { arguments ->
            when (val value = arguments.firstOrNull()) {
                is Collection<*> -> value.size.toLong()
                is Map<*, *> -> value.size.toLong()
                is String -> value.length.toLong()
                else -> 0L
            }
        },
    ),
) : PreludeRegistry {
    override fun get(name: String): PreludeFunction? = functions[name]
}

interface WorkflowLogger {
    fun log(level: String, message: String)
}

inline fun WorkflowLogger.error(message: () -> String) = log("ERROR", message())

/** The caller's logger of the stand-in: prints each line. */
class PrintWorkflowLogger : WorkflowLogger {
    override fun log(level: String, message: String) = println("[$level] $message")
}

/** The scope in which NativeCompute launches its work. */
val workflowScope: CoroutineScope = CoroutineScope(SupervisorJob())
