/*
 * Defines the events database, whose one table records each registered event, its capping outcome
 * and, once set, its server response time.
 */
package io.branch.nativecompute.database.migrations

object EventsDatabaseMigration: DatabaseMigration {
    override val databaseName: String = "events_db"

    /**
     * register_event@v1 omits created_utc, so the epoch-millisecond default applies.
     * server_response_utc stays NULL until mark_event_as_completed@v1 sets it.
     */
    override val upgradeScripts: List<List<String>> = listOf(
        listOf(
            """
                CREATE TABLE events (
                    event_id TEXT PRIMARY KEY NOT NULL, 
                    name TEXT NOT NULL, 
                    created_utc INT NOT NULL DEFAULT (round((julianday('now') - 2440587.5) * 86400000)), 
                    capping_value INT NULL, 
                    verification_mode INT NULL, 
                    capping_decision INT NULL, 
                    capping_reason TEXT NULL, 
                    server_response_utc INT NULL
                );
            """.trimIndent()
        ),
        //additional migration scripts...
        listOf()
    )
}
