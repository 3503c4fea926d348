/*
 * Workflow action that serializes the "object" input to JSON text with the injected JsonSerDe, by
 * default kotlinx JSON with JsonNullableAnySerializer.
 */
package io.branch.nativecompute.workflow

import io.branch.nativecompute.json.JsonSerDe
import io.branch.nativecompute.json.KotlinxJson
import io.branch.nativecompute.json.encodeToString
import io.branch.workfloworchestration.core.Action
import io.branch.workfloworchestration.core.WorkflowContext
import io.branch.workfloworchestration.json.JsonNullableAnySerializer
import kotlinx.serialization.ExperimentalSerializationApi

@ExperimentalSerializationApi
class JsonEncodeAction(
    private val json: JsonSerDe = KotlinxJson(serializer = JsonNullableAnySerializer())
) : Action {
    override val name: String = "builtins/JsonEncodeAction"

    override suspend fun execute(context: WorkflowContext): String {
        // A missing or null input yields the literal JSON text "null", so the result is never a
        // Kotlin null.
        return context.getInput("object")?.encodeToString(json) ?: "null"
    }
}
