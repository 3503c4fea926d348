// Stand-in for the workflow engine (package io.branch.workfloworchestration), which can't be had
// here: a small working replacement with only the members this project calls. See README.md.
package io.branch.workfloworchestration.builtins

import io.branch.workfloworchestration.core.Action
import io.branch.workfloworchestration.core.WorkflowContext
import io.branch.workfloworchestration.core.WorkflowFactory
import io.branch.workfloworchestration.core.WorkflowLogger
import kotlinx.coroutines.delay

/** Returns its inputs as a map. */
class EchoAction : Action {
    override val name = "builtins/EchoAction"
    override suspend fun execute(context: WorkflowContext): Any? =
        context.inputNames.associateWith { context.getInput(it) }
}

/** Returns the first non-null item of `values`. */
class CoalesceAction : Action {
    override val name = "builtins/CoalesceAction"
    override suspend fun execute(context: WorkflowContext): Any? =
        (context.getInput("values") as? List<*>)?.firstOrNull { it != null }
}

/** Returns the value under `key` in `map`. */
class MapGetAction : Action {
    override val name = "builtins/MapGetAction"
    override suspend fun execute(context: WorkflowContext): Any? =
        (context.getInput("map") as? Map<*, *>)?.get(context.getInput("key"))
}

/** Logs `message`. */
class LogAction(private val logger: WorkflowLogger) : Action {
    override val name = "builtins/LogAction"
    override suspend fun execute(context: WorkflowContext): Any? {
        logger.log("INFO", context.getInput("message").toString())
        return null
    }
}

/**
 * Runs `workflow` once for each item of `list`, with `template` evaluated for that `item` as its
 * inputs; in mode "map" it returns the list of their results. It runs only as a workflow's job.
 */
class LoopAction : Action {
    override val name = "builtins/LoopAction"
    override suspend fun execute(context: WorkflowContext): Any? {
        val job = context as? WorkflowFactory.JobContext
            ?: throw IllegalStateException("LoopAction runs only as a job of a workflow")
        val workflow = job.registry.getOrThrow(job.getInput("workflow") as String)
        val results = (job.getInput("list") as? List<*>).orEmpty().map { item ->
            val inputs = job.getInput("template", mapOf("item" to item)) as? Map<*, *> ?: emptyMap<String, Any?>()
            workflow.execute(WorkflowContext.of(inputs.mapKeys { it.key.toString() })).await()
        }
        return if (job.getInput("mode") == "map") results else null
    }
}

/** Replaces each `oldValue` in `string` with `newValue`. */
class StringReplaceAction : Action {
    override val name = "builtins/StringReplaceAction"
    override suspend fun execute(context: WorkflowContext): Any? =
        (context.getInput("string") as? String)?.replace(
            context.getInput("oldValue").toString(),
            context.getInput("newValue")?.toString() ?: "",
        )
}

/** Parses `string` as a Long, or null. */
class StringToLongAction : Action {
    override val name = "builtins/StringToLongAction"
    override suspend fun execute(context: WorkflowContext): Any? =
        (context.getInput("string") as? String)?.trim()?.toLongOrNull()
}

/** Waits `milliseconds`. */
class DelayAction : Action {
    override val name = "builtins/DelayAction"
    override suspend fun execute(context: WorkflowContext): Any? {
        delay((context.getInput("milliseconds") as? Number)?.toLong() ?: 0L)
        return null
    }
}
