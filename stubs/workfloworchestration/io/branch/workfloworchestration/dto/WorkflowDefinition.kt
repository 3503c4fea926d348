// Stand-in for the workflow engine (package io.branch.workfloworchestration), which can't be had
// here: a small working replacement with only the members this project calls. See README.md.
package io.branch.workfloworchestration.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** A workflow as the schema ships it in JSON. */
@Serializable
data class WorkflowDefinition(
    val name: String,
    val imports: List<String> = emptyList(),
    val outputs: String? = null,
    val jobs: Map<String, JobDefinition> = emptyMap(),
)

@Serializable
data class JobDefinition(
    val use: String,
    val inputs: JsonObject? = null,
    val needs: List<String> = emptyList(),
    @SerialName("if") val condition: String? = null,
)
