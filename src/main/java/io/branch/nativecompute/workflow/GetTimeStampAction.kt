/*
 * Workflow action that ignores its inputs and returns the Long from getTimestamp, read fresh each
 * time execute runs.
 */
package io.branch.nativecompute.workflow

import io.branch.nativecompute.platform.getTimestamp
import io.branch.workfloworchestration.core.Action
import io.branch.workfloworchestration.core.WorkflowContext

class GetTimeStampAction : Action {
    override val name: String = "builtins/GetTimeStampAction"

    override suspend fun execute(context: WorkflowContext): Long {
        return getTimestamp()
    }
}
