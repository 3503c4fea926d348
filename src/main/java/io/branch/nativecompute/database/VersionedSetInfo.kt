/*
 * Serializable record pairing an SDK string with separate settings, workflow-set and config-set
 * version numbers.
 */
package io.branch.nativecompute.database

import kotlinx.serialization.Serializable

@Serializable
data class VersionedSetInfo(
    val sdk: String,
    val settingsVersion: Long,
    val workflowSetVersion: Long,
    val configSetVersion: Long,
)
