/*
 * Serializable pairing of an ActionType with an optional definition string, which defaults to
 * null.
 */
package io.branch.nativecompute.database

import kotlinx.serialization.Serializable

@Serializable
data class DefinitionAction(
    val action: ActionType,
    val definition: String? = null
)
