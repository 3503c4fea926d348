/*
 * Runs one SQL statement with bound parameters on the connection it is given, using the base
 * action's prepareStatement, discards any result and returns null.
 */
package io.branch.nativecompute.workflow

import io.branch.sqlite.Connection
import io.branch.sqlite.DatabaseDriver
import io.branch.sqlite.use
import io.branch.workfloworchestration.core.WorkflowContext

import kotlinx.serialization.ExperimentalSerializationApi

@ExperimentalSerializationApi
class DatabaseExecuteAction(
    driver: DatabaseDriver,
) : DynamicDatabaseAction(driver) {
    override val name = "builtins/DatabaseExecuteAction"

    override suspend fun execute(
        context: WorkflowContext,
        connection: Connection,
    ): Any? {
        // A missing input and a non-string input both give null from the safe cast, so both throw.
        val statement = context.getInput("statement") as? String
            ?: throw IllegalArgumentException("Required argument 'statement' returned null")
        val params = context.getInput("params") as? List<Any?>
            ?: throw IllegalArgumentException("Required argument 'params' returned null")

        // use closes the prepared statement after execute, even when execute throws.
        prepareStatement(connection, statement, params).use { it.execute() }
        return null
    }
}
