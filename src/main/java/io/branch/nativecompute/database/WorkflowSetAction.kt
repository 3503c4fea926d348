/*
 * Serializable workflow set holding one version number plus interface actions and definition
 * actions, each in a map keyed by string.
 */
package io.branch.nativecompute.database

import kotlinx.serialization.Serializable

@Serializable
data class WorkflowSetAction(
    val version: Long,
    val interfaces: Map<String, InterfaceAction>,
    val definitions: Map<String, DefinitionAction>,
)
