package io.branch.nativecompute.platform

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Dispatchers.Default is a shared pool meant for CPU-bound work.
 */
internal actual fun getPlatformDispatcher(): CoroutineDispatcher = Dispatchers.Default
