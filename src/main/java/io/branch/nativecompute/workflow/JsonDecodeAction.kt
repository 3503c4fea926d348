/*
 * Workflow action that parses the "json" input string into a nullable Any tree using a JsonSerDe,
 * by default kotlinx JSON with JsonNullableAnySerializer.
 */
package io.branch.nativecompute.workflow

import io.branch.nativecompute.json.JsonSerDe
import io.branch.nativecompute.json.KotlinxJson
import io.branch.nativecompute.json.decodeFromString
import io.branch.workfloworchestration.core.Action
import io.branch.workfloworchestration.core.WorkflowContext
import io.branch.workfloworchestration.json.JsonNullableAnySerializer
import kotlinx.serialization.ExperimentalSerializationApi

@ExperimentalSerializationApi
class JsonDecodeAction(
    private val json: JsonSerDe = KotlinxJson(serializer = JsonNullableAnySerializer())
) : Action {
    override val name: String = "builtins/JsonDecodeAction"

    override suspend fun execute(context: WorkflowContext): Any? {
        // A missing or non-string input returns null rather than attempting to parse.
        val rawJson = context.getInput("json") as? String ?: return null
        return json.decodeFromString<Any>(rawJson)
    }
}
