/*
 * Exercises DatabaseDriverImpl's connections, statements and cursors. Covered are creating and
 * deleting a database file, binding by index and by :, @ and $ names, reading typed columns and
 * NULLs, nested transactions, and JSON values carried through the workflow database actions. Each
 * connection, statement and cursor is opened with use, so it is closed when its block ends, even
 * on failure.
 */
package io.branch.sqlite

import io.branch.nativecompute.workflow.DatabaseExecuteAction
import io.branch.nativecompute.workflow.DatabaseExecuteQueryAction
import io.branch.nativecompute.workflow.JsonDecodeAction
import io.branch.nativecompute.workflow.JsonEncodeAction
import io.branch.workfloworchestration.core.WorkflowContext
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.ExperimentalSerializationApi
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalSerializationApi::class)
@RunWith(RobolectricTestRunner::class)
class DatabaseDriverTest {
    private val context = RuntimeEnvironment.getApplication()
    private val driver = DatabaseDriverImpl(context)

    /**
     * Prepares the SQL, lets the caller bind inside the block, executes it and closes the
     * statement.
     */
    private suspend fun Connection.run(sql: String, bind: Statement.() -> Unit = {}) =
        prepareStatement(sql).use { it.bind(); it.execute() }

    /**
     * Reads column 1 row by row. generateSequence stops at the first null, so a row whose name is
     * NULL would end the list early.
     */
    private suspend fun Connection.names(): List<String> =
        prepareStatement("SELECT name FROM t ORDER BY name;").executeQuery().use { cursor ->
            generateSequence { if (cursor.next()) cursor.getString(1) else null }.toList()
        }

    @Test
    fun createBindReadAndDelete() = runBlocking {
        // create returns true, and the file lands at the branch_db_-prefixed database path.
        assertTrue(driver.create("test_db"))
        assertTrue(context.getDatabasePath("branch_db_test_db").exists())
        driver.getConnection("test_db").use { connection ->
            connection.run("CREATE TABLE t (l INTEGER, d REAL, s TEXT, b BLOB, n TEXT);")
            connection.run("INSERT INTO t VALUES (?, ?, ?, ?, ?);") {
                // bindNull after bindString on index 5 replaces the earlier value, so column n is
                // stored as NULL.
                bindLong(1, 7L); bindDouble(2, 1.5); bindString(3, "x"); bindBytes(4, byteArrayOf(1, 2)); bindString(5, "z"); bindNull(5)
            }
            // Names may start with :, @ or $. The $ is escaped only for the Kotlin string.
            connection.run("INSERT INTO t VALUES (:l, @d, \$s, :b, :n);") {
                bindLong(":l", 8L); bindDouble("@d", 2.5); bindString("\$s", "y"); bindBytes(":b", byteArrayOf(3)); bindNull(":n")
            }
            connection.prepareStatement("SELECT * FROM t WHERE l > ? ORDER BY l;").use { statement ->
                statement.bindLong(1, 0L)
                statement.executeQuery().use { cursor ->
                    assertEquals(5, cursor.getColumnCount())
                    assertTrue(cursor.next())
                    // getDataType gives the storage class of the value in the current row, so n
                    // reads "NULL" although it is declared TEXT.
                    assertEquals(listOf("INTEGER", "REAL", "TEXT", "BLOB", "NULL"), (1..5).map { cursor.getDataType(it) })
                    assertEquals(7L, cursor.getLong(1))
                    assertEquals(1.5, cursor.getDouble("d"), 0.0)
                    assertEquals("x", cursor.getString("s"))
                    assertArrayEquals(byteArrayOf(1, 2), cursor.getByteArray(4))
                    assertTrue(cursor.isNull("n"))
                    // A NULL column reads as an empty string and an empty byte array, not as null,
                    // so isNull is the only way to tell.
                    assertEquals("", cursor.getString("n"))
                    assertArrayEquals(ByteArray(0), cursor.getByteArray(5))
                    assertEquals("NULL", cursor.getDataType("n"))
                    assertTrue(cursor.next())
                    // Column indexes start at 1, and they mix freely with column names.
                    assertEquals(listOf(8L, 2.5, "y"), listOf(cursor.getLong("l"), cursor.getDouble(2), cursor.getString(3)))
                    assertArrayEquals(byteArrayOf(3), cursor.getByteArray("b"))
                    assertTrue(cursor.isNull(5))
                    assertFalse(cursor.next())
                }
            }
        }
        // delete returns true and removes the file.
        assertTrue(driver.delete("test_db"))
        assertFalse(context.getDatabasePath("branch_db_test_db").exists())
    }

    @Test
    fun namedParametersTakeSqliteIndexes() = runBlocking {
        driver.getConnection("test_db").use { connection ->
            connection.run("CREATE TABLE t (a TEXT, b TEXT, c TEXT, d TEXT, name TEXT);")
            // A repeated name keeps its index, ?NNN sets it, quotes and comments hold none.
            connection.run(
                "INSERT INTO t /* :x */ VALUES (:a, ?3, :b, :a || ':z' || \"c\", -- @q\n @c);",
            ) {
                // :a takes index 1 and ?3 sets 3. :b takes 4, one past the highest so far, the
                // second :a reuses 1, and @c takes 5. ':z' is a string, "c" comes out as the text
                // c, and @q sits in a comment, so the row reads A, three, B, A:zc, C.
                bindString(":a", "A"); bindString(3, "three"); bindString(":b", "B"); bindString("@c", "C")
            }
            connection.prepareStatement("SELECT * FROM t;").executeQuery().use { cursor ->
                assertTrue(cursor.next())
                assertEquals(listOf("A", "three", "B", "A:zc", "C"), (1..5).map { cursor.getString(it) })
            }
            // executeQuery binds by index too, whatever the order of the calls.
            connection.prepareStatement("SELECT :b || '-' || :a AS v;").apply { bindString(":a", "A"); bindString(":b", "B") }
                .executeQuery().use { cursor -> assertTrue(cursor.next()); assertEquals("B-A", cursor.getString(1)) }
            // Binding index 2 before index 1 still puts each value at its own index.
            connection.prepareStatement("SELECT ?1 || '-' || ?2 AS v;").apply { bindString(2, "two"); bindString(1, "one") }
                .executeQuery().use { cursor -> assertTrue(cursor.next()); assertEquals("one-two", cursor.getString(1)) }
            // A name the SQL doesn't hold binds index 0, which SQLite refuses.
            assertTrue(runCatching { connection.run("DELETE FROM t WHERE a = :a;") { bindString(":zz", "A") } }.isFailure)
        }
    }

    @Test
    fun nestedTransactionsUseSavepoints() = runBlocking {
        driver.getConnection("test_db").use { connection ->
            connection.run("CREATE TABLE t (name TEXT);")
            // The outer begin opens the transaction and each nested begin opens a savepoint.
            // Rolling back the first savepoint drops only 'rolled back', committing the second
            // keeps 'inner', and the outer commit keeps both remaining rows.
            connection.beginTransaction()
            connection.run("INSERT INTO t VALUES ('outer');")
            connection.beginTransaction()
            connection.run("INSERT INTO t VALUES ('rolled back');")
            connection.rollbackTransaction()
            connection.beginTransaction()
            connection.run("INSERT INTO t VALUES ('inner');")
            connection.commitTransaction()
            connection.commitTransaction()
            assertEquals(listOf("inner", "outer"), connection.names())

            // Committing the inner savepoint does not make 'gone' permanent. The outer rollback
            // undoes it together with the DELETE, so the earlier two rows remain.
            connection.beginTransaction()
            connection.run("DELETE FROM t;")
            connection.beginTransaction()
            connection.run("INSERT INTO t VALUES ('gone');")
            connection.commitTransaction()
            connection.rollbackTransaction()
            assertEquals(listOf("inner", "outer"), connection.names())
        }
    }

    @Test
    fun jsonValuesRoundTripThroughActions() = runBlocking {
        // Covers a nested map, a list holding a null, a null entry, and a Long beside a Double, so
        // that number types must survive.
        val value = mapOf("map" to mapOf("n" to 1L, "d" to 1.5), "list" to listOf(true, null, "s"), "none" to null)
        val json = JsonEncodeAction().execute(WorkflowContext.of(mapOf("object" to value)))
        // Encoding and decoding give an equal structure back, so 1L returns as a Long and 1.5 as a
        // Double.
        assertEquals(value, JsonDecodeAction().execute(WorkflowContext.of(mapOf("json" to json))))

        val database = mapOf("database" to "test_db")
        DatabaseExecuteAction(driver).execute(WorkflowContext.of(database + mapOf("statement" to "CREATE TABLE j (v TEXT);", "params" to emptyList<Any>())))
        // The map is passed as a bind parameter and stored as text. Decoding the stored column
        // below gives the same value back.
        DatabaseExecuteAction(driver).execute(WorkflowContext.of(database + mapOf("statement" to "INSERT INTO j VALUES (?);", "params" to listOf(value))))
        val rows = DatabaseExecuteQueryAction(driver).execute(WorkflowContext.of(database + mapOf("statement" to "SELECT v FROM j;", "params" to emptyList<Any>())))
        val stored = ((rows as List<*>).single() as Map<*, *>)["v"]
        assertEquals(value, JsonDecodeAction().execute(WorkflowContext.of(mapOf("json" to stored))))
    }
}
