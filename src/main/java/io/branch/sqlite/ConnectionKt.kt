@file:JvmName("ConnectionKt")

package io.branch.sqlite

/**
 * Names in the form used by the savepoint SQL in ConnectionImpl.
 */
private const val SAVEPOINT_PREFIX = "savepoint_"
