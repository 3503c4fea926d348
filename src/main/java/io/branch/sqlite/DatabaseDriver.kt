/*
 * Declares suspending operations to open, create and delete databases by name.
 */
package io.branch.sqlite

interface DatabaseDriver {
    suspend fun getConnection(databaseName: String): Connection
    suspend fun create(databaseName: String): Boolean
    suspend fun delete(databaseName: String) : Boolean
}
