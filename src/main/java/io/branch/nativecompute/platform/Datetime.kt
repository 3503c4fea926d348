/*
 * Reads the current system clock, as an Instant or as epoch milliseconds.
 */
package io.branch.nativecompute.platform

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

internal fun getDate(): Instant = Clock.System.now()

internal fun getTimestamp(): Long = Clock.System.now().toEpochMilliseconds()
