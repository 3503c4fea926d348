package io.branch.nativecompute.database

import kotlinx.serialization.Serializable

/**
 * The version of one database as the client reports it.
 */
@Serializable
data class DatabaseInfo(
    val version: Long? = null
)
