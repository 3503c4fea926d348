package io.branch.sqlite

/**
 * Nested beginTransaction calls are allowed; each one must be matched by exactly one commit or
 * rollback.
 */
interface Connection : Closeable {
    fun beginTransaction()
    fun rollbackTransaction()
    fun commitTransaction()
    fun prepareStatement(sql: String): Statement
    fun isOpen():Boolean
}
