package io.branch.nativecompute.database

import kotlinx.serialization.Serializable

/**
 * A serializable action with optional url and time to live seconds, both null when omitted.
 */
@Serializable
data class UrlAction(
    val action: ActionType,

    @Suppress("unused") // used by serializer
    val url: String? = null,
    @Suppress("unused") // used by serializer
    val timeToLiveSeconds: Long? = null
)
