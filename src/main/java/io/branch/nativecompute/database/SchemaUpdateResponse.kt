/*
 * Schema-update response body whose every section defaults to null, so decoding tolerates any
 * omitted key and yields null for that section.
 */
package io.branch.nativecompute.database

import kotlinx.serialization.Serializable

@Serializable
data class SchemaUpdateResponse(
    val databases: Map<String, DatabaseAction>? = null,
    val workflows: WorkflowSetAction? = null,
    val configs: ConfigSetAction? = null,
    val settings: Settings? = null
) : BaseHttpResponseBody
