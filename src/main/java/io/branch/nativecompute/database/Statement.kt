/*
 * Carries SQL text plus optional nested lists of string values for serialization.
 */
package io.branch.nativecompute.database

import kotlinx.serialization.Serializable

/**
 * Because values defaults to null, input may omit it when decoding.
 */
@Serializable
data class Statement(
    val sql: String,

    @Suppress("unused") // used by serializer
    val values: List<List<String>>? = null
)
