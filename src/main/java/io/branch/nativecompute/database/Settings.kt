/*
 * Settings version and schema-sync TTL in seconds; neither field has a default, so decoding
 * requires both.
 */
package io.branch.nativecompute.database

import kotlinx.serialization.Serializable

@Serializable
data class Settings(
    val version: Long,
    val syncSchemaTtlSeconds: Long
)
