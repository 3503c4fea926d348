package io.branch.sqlite

/**
 * Ordinals in this interface start at 1, so the first column is ordinal 1.
 */
interface Cursor : Closeable {
    /**
     * This method is used to move to next row of the db @column
     */
    fun next(): Boolean

    /**
     * For db get column, Pass the index
     */
    fun isNull(ordinal: Int): Boolean

    /**
     * For db get column, Pass the String as @columnName
     */
    fun isNull(columnName: String): Boolean

    /**
     * Returns the number of columns
     */
    fun getColumnCount(): Int

    /**
     * This method returns the columnname by passing the position of
    @index
     */
    fun getColumnName(ordinal: Int): String

    /**
     * Returns the index by passing the column name @column name
     */
    fun getOrdinal(columnName: String): Int

    /**
     * This method returns prepared column long value by passing index
     */
    fun getLong(ordinal: Int): Long

    /**
     * For db get column give, pass the String as column name
     */
    fun getLong(columnName: String): Long

    /**
     * For column get double value using index
     */
    fun getDouble(ordinal: Int): Double

    /**
     * For db get column give, pass the String as @columnName
     */
    fun getDouble(columnName: String): Double

    /**
     * For column get string value using index
     */
    fun getString(ordinal: Int): String

    /**
     * For db get column give, pass the String as @columnName
    @return String
     */
    fun getString(columnName: String): String

    /**
     * For column get blob using index
     */
    fun getByteArray(ordinal: Int): ByteArray

    /**
     * For db get column give, pass the String as column name
     */
    fun getByteArray(columnName: String): ByteArray

    /**
     * For getting dataType by passing index of the column
     */
    fun getDataType(ordinal: Int): String

    /**
     * For getting dataType by passing column name of the column
     */
    fun getDataType(columnName: String): String
}
