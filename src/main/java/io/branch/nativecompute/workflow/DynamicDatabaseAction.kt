/*
 * Base for workflow actions that run against a database chosen by the "database" input: execute
 * looks up that name on the driver, runs the subclass's connection-taking execute inside use on
 * the connection, and returns its result. Subclasses build queries with prepareStatement, which
 * binds each parameter by its runtime type.
 */
package io.branch.nativecompute.workflow

import io.branch.nativecompute.json.encodeToString
import io.branch.sqlite.Connection
import io.branch.sqlite.DatabaseDriver
import io.branch.sqlite.Statement
import io.branch.sqlite.use
import io.branch.workfloworchestration.core.Action
import io.branch.workfloworchestration.core.WorkflowContext
import kotlinx.serialization.ExperimentalSerializationApi

@ExperimentalSerializationApi
abstract class DynamicDatabaseAction(private val driver: DatabaseDriver) : Action {
    override suspend fun execute(context: WorkflowContext): Any? {
        // A missing or non-string "database" input returns null before any connection is
        // requested.
        val database = context.getInput("database") as? String ?: return null

        return driver.getConnection(database).use { connection ->
            this.execute(context, connection)
        }
    }

    abstract suspend fun execute(context: WorkflowContext, connection: Connection): Any?

    internal fun prepareStatement(connection: Connection, sql: String, params: List<Any?>): Statement {
        val statement = connection.prepareStatement(sql)

        // Placeholders are 1-based, so params [5, "a"] bind 5L to the first placeholder and "a" to
        // the second.
        params.forEachIndexed { index, item ->
            statement.bindAny(index + 1, item)
        }
        return statement
    }

    private fun Statement.bindAny(ordinal: Int, input: Any?) {
        // Int, Float and Boolean widen to Long, Double and 1L or 0L; a type matching no branch,
        // such as a Set, falls to else and throws.
        when (input) {
            null -> bindNull(ordinal)
            is Long -> bindLong(ordinal, input)
            is Int -> bindLong(ordinal, input.toLong())
            is Boolean -> bindLong(ordinal, if (input) 1L else 0L)
            is Double -> bindDouble(ordinal, input)
            is Float -> bindDouble(ordinal, input.toDouble())
            is String -> bindString(ordinal, input)
            is ByteArray -> bindBytes(ordinal, input)
            // Collections are stored as their JSON text
            is Map<*, *>, is List<*> -> bindString(ordinal, input.encodeToString())
            else -> throw IllegalArgumentException("Unsupported type $input")
        }
    }
}
