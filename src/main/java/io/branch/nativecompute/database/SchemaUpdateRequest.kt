/*
 * Serializable request body carrying a key, a string-keyed map of database info, and versioned set
 * info.
 */
package io.branch.nativecompute.database

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When serialized, key is written under branch_key, and the other fields keep their property
 * names.
 */
@Serializable
data class SchemaUpdateRequest(
    @SerialName("branch_key")
    val key: String,
    val databases: Map<String, DatabaseInfo>,
    val versionedSets: VersionedSetInfo,
) : BaseHttpRequestBody
