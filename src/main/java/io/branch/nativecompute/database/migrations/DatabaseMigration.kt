package io.branch.nativecompute.database.migrations

/**
 * Represents a standard database migration
 * This will include the list of scripts that
 * run when a migration needs to occur.
 */
interface DatabaseMigration {
    /**
     * The database identifier
     */
    public val databaseName: String

    /**
     * The SQL upgrade scripts for this database.
     * Each version of the database is marked by the
     * index of the outer list (e.g. Version 0 = ScriptList[0])
     */
    public val upgradeScripts: List<List<String>>

    /**
     * Scripts of the first version, or empty when there are none
     */
    public val creationScripts: List<String>
        get() = if (upgradeScripts.isNotEmpty()) upgradeScripts[0] else listOf()


    /**
     * Index for the database version
     */
    public val version: Int
        get() = upgradeScripts.size - 1
}
