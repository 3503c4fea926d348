/*
 * Declares a closable resource and a use helper that runs a block and then closes the resource
 * once, whether the block returns or throws.
 */
package io.branch.sqlite

interface Closeable {
    fun close()
}

inline fun <C : Closeable, R> C.use(block: (C) -> R): R {
    var closed = false
    try {
        return block(this)
    } catch (e: Throwable) {
        // Marks the resource as closed so the finally block skips a second close.
        closed = true
        try {
            close()
        } catch (second: Throwable) {
            e.addSuppressed(second)
        }
        throw e
    } finally {
        if (!closed) close()
    }
}
