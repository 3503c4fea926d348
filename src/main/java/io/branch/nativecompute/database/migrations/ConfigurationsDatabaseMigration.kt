/*
 * Defines the configurations database. Its first version creates a keyed table of JSON config
 * values and seeds a 'capping' row, which get_capping_config_value@v1 decodes to find per-event
 * capping values.
 */
package io.branch.nativecompute.database.migrations

object ConfigurationsDatabaseMigration: DatabaseMigration {
    override val databaseName: String = "configurations_db"

    /**
     * The trailing empty list makes upgradeScripts.size 2, so version is 1. The seed row sets
     * created_utc to 0 instead of the default. Its data map gives event OPEN the value 86400,
     * which is compared as 86400 * 1000 ms.
     */
    override val upgradeScripts: List<List<String>> = listOf(
        listOf(
            """
                CREATE TABLE config_values (
                    config_key TEXT PRIMARY KEY NOT NULL, 
                    config_json TEXT NULL, 
                    created_utc INT NOT NULL DEFAULT (round((julianday('now') - 2440587.5) * 86400000))
                );
            """.trimIndent(),
            """
                INSERT INTO config_values(
                    config_key,
                    config_json,
                    created_utc
                )
                VALUES (
                    'capping',
                    '{"data": {"OPEN": 86400},"native_sdk_verification_mode": true}',
                    0
                );
            """.trimIndent()
        ),
        //additional migration scripts...
        listOf()
    )
}
