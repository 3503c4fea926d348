/*
 * Workflow action that takes no inputs and returns the string produced by getUUID on each run,
 * under a builtins name.
 */
package io.branch.nativecompute.workflow

import io.branch.nativecompute.getUUID
import io.branch.workfloworchestration.core.Action
import io.branch.workfloworchestration.core.WorkflowContext

class GenerateIdentifierAction : Action {
    override val name: String = "builtins/GenerateIdentifierAction"

    override suspend fun execute(context: WorkflowContext): String {
        return getUUID()
    }
}
