/*
 * Workflow action that ignores its context inputs and returns the kotlinx Instant from getDate,
 * fetched anew on every execution.
 */
package io.branch.nativecompute.workflow

import io.branch.nativecompute.platform.getDate
import io.branch.workfloworchestration.core.Action
import io.branch.workfloworchestration.core.WorkflowContext
import kotlinx.datetime.Instant

class GetDateInstantAction : Action {
    override val name: String = "builtins/GetDateInstantAction"

    override suspend fun execute(context: WorkflowContext): Instant {
        return getDate()
    }
}
