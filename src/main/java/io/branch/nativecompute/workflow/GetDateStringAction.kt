/*
 * Workflow action returning getDate's Instant as text via toString, which kotlinx-datetime formats
 * as an ISO-8601 string; inputs are ignored.
 */
package io.branch.nativecompute.workflow

import io.branch.nativecompute.platform.getDate
import io.branch.workfloworchestration.core.Action
import io.branch.workfloworchestration.core.WorkflowContext

class GetDateStringAction : Action {
    override val name: String = "builtins/GetDateStringAction"

    override suspend fun execute(context: WorkflowContext): String {
        return getDate().toString()
    }
}
