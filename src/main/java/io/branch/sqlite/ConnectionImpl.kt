/*
 * Wraps a SupportSQLiteDatabase so that transactions can nest. The outermost level uses the
 * database's own transaction, and each inner level uses a savepoint named after the current depth.
 * Each begin must be matched by one commit or one rollback, because those two act on the depth
 * that begin raised.
 */
package io.branch.sqlite

import androidx.sqlite.db.SupportSQLiteDatabase
import java.util.concurrent.atomic.AtomicInteger

internal class ConnectionImpl(private val connection: SupportSQLiteDatabase) : Connection {
    private var depth = AtomicInteger()
    override fun close() {
        connection.close()
    }

    override fun beginTransaction() {
        depth.getAndIncrement()
        // Example: the first begin raises depth to 1 and calls beginTransaction, and a second
        // begin raises it to 2 and creates savepoint_2.
        if (depth.get() > 1) {
            connection.compileStatement("SAVEPOINT savepoint_$depth;").use { it.execute() }
        } else {
            connection.beginTransaction()
        }
    }

    override fun rollbackTransaction() {
        if (depth.get() > 1) {
            connection.compileStatement("ROLLBACK TO savepoint_$depth;").use { it.execute() }
        } else {
            connection.endTransaction()
        }
        // The decrement comes after the SQL runs, so the savepoint name matches the one its begin
        // created.
        depth.getAndDecrement()
    }

    override fun commitTransaction() {
        if (depth.get() > 1) {
            connection.compileStatement("RELEASE savepoint_$depth;").use { it.execute() }
        } else {
            connection.setTransactionSuccessful()
            connection.endTransaction()
        }
        depth.getAndDecrement()
    }

    override fun prepareStatement(sql: String): Statement {
        return StatementImpl(sql, connection)
    }

    override fun isOpen(): Boolean {
        return  connection.isOpen
    }
}
