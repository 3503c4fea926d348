/*
 * Picks the dispatcher for platform coroutines, the shared Default pool, and caches it once.
 */
package io.branch.nativecompute.platform

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal fun getPlatformDispatcher(): CoroutineDispatcher = Dispatchers.Default

@JvmField
internal val platformDispatcher: CoroutineDispatcher = getPlatformDispatcher()
