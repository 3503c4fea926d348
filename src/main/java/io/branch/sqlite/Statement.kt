package io.branch.sqlite

/**
 * Index binds start at 1; a null value passed to a typed bind binds SQL NULL.
 */
interface Statement : Closeable {
    ///bindLong
    fun bindLong(index: Int, value: Long?)
    ///bindDouble
    fun bindDouble(index: Int, value: Double?)
    ///bindString
    fun bindString(index: Int, value: String?)
    ///bindByteArray
    fun bindBytes(index: Int, value: ByteArray?)

    /**
     * For binding null to a prepared statement
     */
    fun bindNull(index: Int)

    ///bindLong for selective binding
    fun bindLong(name: String, value: Long?)
    ///bindDouble for selective binding
    fun bindDouble(name: String, value: Double?)
    ///bindString for selective binding
    fun bindString(name: String, value: String?)
    ///bindByteArray for selective binding
    fun bindBytes(name: String, value: ByteArray?)

    /**
     * For binding null to a prepared statement for selective binding
     */
    fun bindNull(name: String)

    /**
     * Executes the update, insert, delete, create alter queries,
     * DDL(create, alter), DML(insert, update, delete), SQL queries
     */
    suspend fun execute()

    /**
     * For returning the result of the provided query
     * i.e. to get the database values
     */
    suspend fun executeQuery(): Cursor
}
