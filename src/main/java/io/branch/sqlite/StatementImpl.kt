package io.branch.sqlite

import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteStatement

class StatementImpl(private val query: String, private val connection: SupportSQLiteDatabase):
    Statement {
    private var statement: SupportSQLiteStatement? = null
    private var bindings: MutableList<BindArg> = mutableListOf()

    /**
     * Before execute() has run there is no statement, so this does nothing.
     */
    override fun close() {
        statement?.clearBindings()
        statement?.close()
    }

    override fun bindLong(index: Int, value: Long?) {
        bindings.add(BindArg(index, "INTEGER", value))
    }

    override fun bindDouble(index: Int, value: Double?) {
        bindings.add(BindArg(index, "REAL", value))
    }

    override fun bindString(index: Int, value: String?) {
        bindings.add(BindArg(index, "TEXT", value))
    }

    override fun bindBytes(index: Int, value: ByteArray?) {
        bindings.add(BindArg(index, "BLOB", value))
    }

    override fun bindNull(index: Int) {
        bindings.add(BindArg(index, "NULL", null))
    }

    override fun bindLong(name: String, value: Long?) {
        bindings.add(BindArg(getParameterIndex(name), "INTEGER", value))
    }

    override fun bindDouble(name: String, value: Double?) {
        bindings.add(BindArg(getParameterIndex(name), "REAL", value))
    }

    override fun bindString(name: String, value: String?) {
        bindings.add(BindArg(getParameterIndex(name), "TEXT", value))
    }

    override fun bindBytes(name: String, value: ByteArray?) {
        bindings.add(BindArg(getParameterIndex(name), "BLOB", value))
    }

    override fun bindNull(name: String) {
        bindings.add(BindArg(getParameterIndex(name), "NULL", null))
    }

    override suspend fun execute() {
        // Bindings are only recorded until now; a fresh statement is compiled on each call and
        // kept for close(), and the one before it is closed.
        statement?.close()
        statement = connection.compileStatement(query)
        // Bindings are applied in call order, so a later bind to the same index replaces an
        // earlier one.
        bindings.forEach {
            // The tag picks the setter, so the stored value must be of the matching Kotlin type or
            // the cast throws.
            when (it.type) {
                "INTEGER" -> {
                    if (it.value == null) statement?.bindNull(it.index)
                    else statement?.bindLong(it.index, it.value as Long)
                }
                "REAL" -> {
                    if (it.value == null) statement?.bindNull(it.index)
                    else statement?.bindDouble(it.index, it.value as Double)
                }
                "TEXT" -> {
                    if (it.value == null) statement?.bindNull(it.index)
                    else statement?.bindString(it.index, it.value as String)
                }
                "BLOB" -> {
                    if (it.value == null) statement?.bindNull(it.index)
                    else statement?.bindBlob(it.index, it.value as ByteArray)
                }
                "NULL" -> statement?.bindNull(it.index)
                else -> {return@forEach}
            }
        }
        statement?.execute()
    }

    /**
     * Each value is passed at the position of its index (a later bind to the same index replaces an
     * earlier one, and an index never bound stays NULL); its type comes from its value rather than
     * the recorded tag.
     */
    override suspend fun executeQuery(): Cursor {
        val bindingsValues = arrayOfNulls<Any>(bindings.maxOfOrNull { it.index } ?: 0)
        bindings.forEach { bindingsValues[it.index - 1] = it.value }
        val simpleSQLiteQuery = SimpleSQLiteQuery(query, bindingsValues)
        return CursorImpl(connection.query(simpleSQLiteQuery))
    }
    
    /**
     * The index SQLite gives the named parameter (with its prefix, e.g. ":id"): each new parameter
     * takes the next index, ?NNN sets it, a name used again keeps its first index, and quotes and
     * comments hold none. A name the SQL doesn't hold gives 0. The SQL is scanned once, on the
     * first named bind.
     */
    private fun getParameterIndex(name: String): Int = namedParameterIndexes[name] ?: 0

    private val namedParameterIndexes: Map<String, Int> by lazy {
        val indexes = mutableMapOf<String, Int>()
        var last = 0
        var i = 0
        fun skipTo(end: String, from: Int) = query.indexOf(end, from).let { if (it < 0) query.length else it + end.length }
        while (i < query.length) {
            val c = query[i]
            when {
                c == '\'' || c == '"' || c == '`' -> i = skipTo(c.toString(), i + 1)
                c == '[' -> i = skipTo("]", i + 1)
                query.startsWith("--", i) -> i = skipTo("\n", i + 2)
                query.startsWith("/*", i) -> i = skipTo("*/", i + 2)
                c == '?' || c == ':' || c == '@' || c == '$' -> {
                    var end = i + 1
                    while (end < query.length && (query[end].isDigit() || c != '?' && (query[end].isLetter() || query[end] == '_'))) end++
                    val parameter = query.substring(i, end)
                    when {
                        c == '?' && end > i + 1 -> last = maxOf(last, parameter.substring(1).toInt())
                        c == '?' -> last++
                        end > i + 1 && parameter !in indexes -> indexes[parameter] = ++last
                    }
                    i = end
                }
                else -> i++
            }
        }
        indexes
    }
}
