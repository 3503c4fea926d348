// Stand-in for the workflow engine (package io.branch.workfloworchestration), which can't be had
// here: a small working replacement with only the members this project calls. See README.md.
package io.branch.workfloworchestration.core

import io.branch.workfloworchestration.dto.WorkflowDefinition
import io.branch.workfloworchestration.json.toAny
import java.util.concurrent.ConcurrentHashMap

/** Turns workflow definitions into workflows and registers each under its name. */
class WorkflowFactory(
    private val registry: MutableWorkflowRegistry,
    private val prelude: PreludeRegistry,
    private val parser: Parser,
    private val logger: WorkflowLogger,
) {
    fun createAndRegisterAll(definitions: List<WorkflowDefinition>) {
        definitions.forEach { registry.register(it.name, DefinitionWorkflow(it)) }
    }

    /**
     * Runs the jobs one at a time, each once all of its `needs` have run; a job whose `if` is not
     * true is skipped with a null output. A job's `use` is looked up when it runs.
     */
    private inner class DefinitionWorkflow(private val definition: WorkflowDefinition) : Workflow {
        /** Each job's inputs as plain values, converted from JSON once rather than on every run. */
        private val jobInputs = definition.jobs.mapValues { it.value.inputs?.toAny() as? Map<*, *> ?: emptyMap<String, Any?>() }

        override suspend fun execute(context: WorkflowContext): WorkflowResult = WorkflowResult.of {
            val outputs = mutableMapOf<String, Any?>()
            val scope = mapOf(
                "workflowInputs" to context.inputNames.associateWith { context.getInput(it) },
                "jobs" to outputs,
                "prelude" to prelude,
            )
            val pending = LinkedHashMap(definition.jobs)
            while (pending.isNotEmpty()) {
                val (name, job) = pending.entries.firstOrNull { (_, job) -> outputs.keys.containsAll(job.needs) }
                    ?: throw IllegalStateException("${definition.name}: jobs ${pending.keys} need jobs that never run")
                pending.remove(name)
                outputs[name] = if (job.condition == null || resolve(job.condition, scope) == true) {
                    val jobContext = JobContext(jobInputs.getValue(name), scope)
                    try {
                        registry.getOrThrow(job.use).execute(jobContext).await()
                    } catch (e: Exception) {
                        logger.error { "${definition.name}: job $name failed: $e" }
                        throw e
                    }
                } else {
                    null
                }
            }
            definition.outputs?.let { resolve(it, scope) }
        }
    }

    /** A job's inputs, whose templates are evaluated when they are read. */
    internal inner class JobContext(
        private val rawInputs: Map<*, *>,
        private val scope: Map<String, Any?>,
    ) : WorkflowContext(emptyMap()) {
        val registry: MutableWorkflowRegistry get() = this@WorkflowFactory.registry

        override val inputNames: Set<String> get() = rawInputs.keys.map { it.toString() }.toSet()

        override fun getInput(name: String): Any? = resolve(rawInputs[name], scope)

        /** The input as written, evaluated with [extra] names beside the job's own. */
        fun getInput(name: String, extra: Map<String, Any?>): Any? = resolve(rawInputs[name], scope + extra)
    }

    /** Each expression source parsed once, since a workflow's templates are evaluated on every run. */
    private val expressions = ConcurrentHashMap<String, Expression>()

    private fun expression(source: String): Expression = expressions.getOrPut(source) { parser.parse(source) }

    /** Evaluates the `#{{ expr }}` templates in a value, also inside maps and lists. */
    private fun resolve(value: Any?, scope: Map<String, Any?>): Any? = when (value) {
        is String -> {
            val text = value.trim()
            val whole = text.startsWith(OPEN) && text.endsWith(CLOSE) && text.indexOf(OPEN, 1) < 0
            if (whole) {
                expression(text.substring(OPEN.length, text.length - CLOSE.length)).evaluate(scope)
            } else {
                TEMPLATE.replace(value) { expression(it.groupValues[1]).evaluate(scope)?.toString() ?: "" }
            }
        }
        is Map<*, *> -> value.entries.associate { (key, item) -> key.toString() to resolve(item, scope) }
        is List<*> -> value.map { resolve(it, scope) }
        else -> value
    }

    private companion object {
        const val OPEN = "#{{"
        const val CLOSE = "}}"
        val TEMPLATE = Regex("""#\{\{(.*?)}}""", RegexOption.DOT_MATCHES_ALL)
    }
}
