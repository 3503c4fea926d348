/*
 * Builds a fixed set of allowed hosts once and caches it for lookup.
 */
package io.branch.nativecompute.platform

internal fun getPlatformWhiteList(): Set<String> {
    val androidEmulator = "10.0.2.2"
    val gateway = "gateway.stage.sync-api.example"
    val staging = "native-sync.stage.sync-api.example"
    val prod = "api2.sync-api.example"
    // Entries are bare hostnames, with no scheme or path.
    return setOf(androidEmulator, staging, gateway, prod)
}

@JvmField
internal val platformWhiteList: Set<String> = getPlatformWhiteList()
