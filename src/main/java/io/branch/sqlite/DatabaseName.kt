/*
 * Maps a logical database name to its file name by adding the prefix branch_db_.
 */
package io.branch.sqlite

object DatabaseName {
    const private val DB_PREFIX = "branch_db_"
    internal fun getPath(databaseName: String): String {
        return "${DB_PREFIX}${databaseName}"
    }
}
