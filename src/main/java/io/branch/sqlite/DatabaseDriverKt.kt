@file:JvmName("DatabaseDriverKt")

package io.branch.sqlite

/**
 * Same value that DatabaseDriverImpl passes to its callbacks.
 */
private const val VERSION = 1
