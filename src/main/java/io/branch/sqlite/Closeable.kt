package io.branch.sqlite

/**
 * Implemented by connections, statements and cursors so that use() can release them.
 */
interface Closeable {
    fun close()
}
