package io.branch.nativecompute.database

import kotlinx.serialization.Serializable

/**
 * A database at a version, with the statements that bring it there.
 */
@Serializable
data class DatabaseAction(
    val action: ActionType,
    val version: Long? = null,
    val statements: List<Statement>? = null
)
