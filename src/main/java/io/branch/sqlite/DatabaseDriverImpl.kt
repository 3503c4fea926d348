/*
 * Opens, creates and deletes databases through SupportSQLiteOpenHelper instances, built on each
 * call from the framework factory. Every name is mapped to a file through DatabaseName.getPath.
 * Only the name schema_db gets a callback that runs the schema creation and upgrade scripts at
 * SchemaDatabaseMigration.version; all other databases open at VERSION with callbacks that only
 * print. SQLite errors and argument errors are rethrown wrapped in a message that keeps the
 * original cause.
 */
package io.branch.sqlite

import android.content.Context
import android.database.sqlite.SQLiteException
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import io.branch.nativecompute.database.migrations.SchemaDatabaseMigration

/**
 * The version every database but schema_db is opened at, passed to its callbacks.
 */
private const val VERSION = 1

class DatabaseDriverImpl(private val context: Context) :
    DatabaseDriver {
    private val factory: SupportSQLiteOpenHelper.Factory = FrameworkSQLiteOpenHelperFactory()
    override suspend fun getConnection(databaseName: String): Connection {
        // A new helper is built on each call, and the returned Connection owns the writable
        // database, so closing the connection closes that database.
        val helper = getSQLiteOpenHelper(context, databaseName, VERSION)
        try {
            return ConnectionImpl(helper.writableDatabase)
        } catch (exception: SQLiteException) {
            throw Exception("exception......"+exception.message, exception)
        }

    }

    override suspend fun create(databaseName: String): Boolean {
        try {
            val openHelper =
                getSQLiteOpenHelper(context, databaseName, VERSION)
            // Opening the database forces the database to be created.
            openHelper.writableDatabase
            // Closing the helper afterwards releases the database; callers open it again through
            // getConnection.
            openHelper.close()
            return true
        } catch (exception: SQLiteException) {
            throw Exception(
                "Unable to create or open database: '$databaseName'" +
                        " with exception: " + exception.message,
                exception
            )
        }

    }

    private fun getSQLiteOpenHelper(
        context: Context,
        databaseName: String,
        version: Int,
        useNoBackupDirectory: Boolean = false
    ): SupportSQLiteOpenHelper {
        // The match is made on the name without its prefix, before getPath adds branch_db_.
        val callBack: SupportSQLiteOpenHelper.Callback = if (databaseName.equals("schema_db")) {
            SchemaDatabaseCallback(SchemaDatabaseMigration.version)
        } else {
            Callback(version)
        }

        return try {
            factory.create(
                SupportSQLiteOpenHelper.Configuration.builder(context)
                    .callback(callBack)
                    .name(DatabaseName.getPath(databaseName))
                    .noBackupDirectory(useNoBackupDirectory).build()
            )
        } catch (exception: IllegalArgumentException) {
            throw IllegalArgumentException("Invalid argument supplied: " + exception.message, exception)
        }
    }

    /**
     * Deletes the database.
     *
     * @param databaseName
     * @return whether the database was deleted
     */
    override suspend fun delete(databaseName: String): Boolean {
        // Deletes the file at the prefixed path, the same name the helper opened, so callers pass
        // the name without its prefix.
        return context.deleteDatabase(DatabaseName.getPath(databaseName))
    }

    private class Callback(version: Int) : SupportSQLiteOpenHelper.Callback(version) {
        /**
         * Creating or upgrading these databases only logs to standard output; no tables are
         * created here.
         */
        public override fun onCreate(db : SupportSQLiteDatabase) {
            println("Dynamic DB onCreate method")
        }

        public override fun onUpgrade(db : SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {
            println("Dynamic DB onUpdate method")
        }
    }

    private class SchemaDatabaseCallback(version: Int) : SupportSQLiteOpenHelper.Callback(version) {
        public override fun onCreate(connection : SupportSQLiteDatabase) {
                // Runs the creation scripts in list order, compiling and executing each one as its
                // own statement, which use then closes.
                SchemaDatabaseMigration.creationScripts.forEach {
                    connection.compileStatement(it).use { statement -> statement.execute() }
                }
        }

        /**
         * Runs the script sets from index oldVersion up to newVersion - 1 in order, so upgrading
         * across several versions in one step applies each version's scripts.
         */
        public override fun onUpgrade(connection : SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Example: oldVersion 1 and newVersion 3 take the script lists at indices 1 and 2,
            // flattened into one list and run in order.
            SchemaDatabaseMigration.upgradeScripts.subList(oldVersion, newVersion).flatten().forEach {
                connection.compileStatement(it).use { statement -> statement.execute() }
            }
        }
    }
}
