/*
 * Serializable pairing of an ActionType with an optional workflow string, which defaults to null.
 */
package io.branch.nativecompute.database

import kotlinx.serialization.Serializable

@Serializable
data class InterfaceAction(
    val action: ActionType,
    val workflow: String? = null
)
