package io.branch.nativecompute.database

import kotlinx.serialization.Serializable

/**
 * A config set at a version, with its URL actions keyed by config name.
 */
@Serializable
data class ConfigSetAction(
    val version: Long,
    val urls: Map<String, UrlAction>
)
