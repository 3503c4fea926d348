/*
 * Runs a query with bound parameters and turns each result row into a map from column name to
 * value, returning rows in result-set order. Inputs are read and checked as in the execute action,
 * and nested use blocks close the result set and then the statement.
 */
package io.branch.nativecompute.workflow

import io.branch.sqlite.Connection
import io.branch.sqlite.DatabaseDriver
import io.branch.sqlite.use
import io.branch.workfloworchestration.core.WorkflowContext

import java.io.Serializable

import kotlinx.serialization.ExperimentalSerializationApi

@ExperimentalSerializationApi
class DatabaseExecuteQueryAction(
    driver: DatabaseDriver,
) : DynamicDatabaseAction(driver) {
    override val name = "builtins/DatabaseExecuteQueryAction"

    override suspend fun execute(
        context: WorkflowContext,
        connection: Connection,
    ): List<Map<String, Serializable?>> {
        // Stays empty when the query returns no rows.
        val output = mutableListOf<Map<String, Serializable?>>()
        val query = context.getInput("statement") as? String
            ?: throw IllegalArgumentException("Required argument 'statement' returned null")
        val params = context.getInput("params") as? List<Any?>
            ?: throw IllegalArgumentException("Required argument 'params' returned null")

        prepareStatement(connection, query, params).use { statement ->
            statement.executeQuery().use { resultSet ->
                while (resultSet.next()) {
                    val row = mutableMapOf<String, Serializable?>()
                    // Column indexes start at 1, so a three-column row reads indexes 1, 2 and 3.
                    for (i in 1..resultSet.getColumnCount()) {
                        // If two columns share a name, the later one overwrites the earlier.
                        val name = resultSet.getColumnName(i)
                        // Any type name other than the four listed still stores the key, with null
                        // as its value.
                        row[name] =
                            when (resultSet.getDataType(i)) {
                                "INTEGER" -> resultSet.getLong(i)
                                "TEXT" -> resultSet.getString(i)
                                "REAL" -> resultSet.getDouble(i)
                                "BLOB" -> resultSet.getByteArray(i)
                                else -> null
                            }
                    }
                    output += row
                }
            }
        }
        return output
    }
}
