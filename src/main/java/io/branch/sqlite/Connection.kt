/*
 * Declares the connection contract: transactions that can nest, statement preparation, an open
 * check and close.
 */
package io.branch.sqlite

interface Connection : Closeable {
    fun beginTransaction()
    fun rollbackTransaction()
    fun commitTransaction()
    fun prepareStatement(sql: String): Statement
    fun isOpen():Boolean
}

private const val SAVEPOINT_PREFIX = "savepoint_"
