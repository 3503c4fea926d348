/*
 * Adapts an Android cursor to the Cursor interface using 1-based column ordinals. Every read by
 * ordinal subtracts one before calling the Android cursor, and getOrdinal adds one to the 0-based
 * index it gets back. Reads by name resolve the name through getOrdinal first, so the two shifts
 * cancel out. Callers step through rows with next before reading.
 */
package io.branch.sqlite

internal class CursorImpl(private val cursor: android.database.Cursor) : Cursor {
    override fun close() {
        cursor.close()
    }

    override fun next(): Boolean {
        // Returns false once it moves past the last row; on a fresh cursor, the first call moves
        // onto the first row.
        return  cursor.moveToNext()
    }

    override fun isNull(ordinal: Int): Boolean {
        return cursor.isNull(ordinal-1)
    }

    override fun isNull(columnName: String): Boolean {
        val index = getOrdinal(columnName)
        return cursor.isNull(index-1)
    }

    override fun getColumnCount(): Int {
        return cursor.columnCount
    }

    override fun getColumnName(ordinal: Int): String {
        return cursor.getColumnName(ordinal - 1)
    }

    override fun getOrdinal(columnName: String): Int {
        // An unknown name makes getColumnIndex return -1, so this returns 0, and the reads by name
        // then pass -1 to the Android cursor.
        return cursor.getColumnIndex(columnName) + 1
    }

    override fun getLong(ordinal: Int): Long {
        return cursor.getLong(ordinal - 1)
    }

    override fun getLong(columnName: String): Long {
        val index = getOrdinal(columnName)
        return cursor.getLong(index - 1)
    }

    override fun getDouble(ordinal: Int): Double {
        return cursor.getDouble(ordinal - 1)
    }

    override fun getDouble(columnName: String): Double {
        val index = getOrdinal(columnName)
        return cursor.getDouble(index - 1)
    }

    /**
     * SQL NULL reads as an empty string here and as an empty array in getByteArray, as getLong
     * reads it as 0; isNull tells them apart.
     */
    override fun getString(ordinal: Int): String {
        return cursor.getString(ordinal - 1) ?: ""
    }

    override fun getString(columnName: String): String {
        val index = getOrdinal(columnName)
        return cursor.getString(index - 1) ?: ""
    }

    override fun getByteArray(ordinal: Int): ByteArray {
        return cursor.getBlob(ordinal - 1) ?: ByteArray(0)
    }

    override fun getByteArray(columnName: String): ByteArray {
        val index = getOrdinal(columnName)
        return cursor.getBlob(index - 1) ?: ByteArray(0)
    }

    override fun getDataType(ordinal: Int): String {
        // Maps Android field type codes to the DBFieldTypes strings; FIELD_TYPE_NULL and any other
        // code fall through to DBNULL.
        return when (cursor.getType(ordinal-1)) {
            android.database.Cursor.FIELD_TYPE_FLOAT -> DBFieldTypes.REAL
            android.database.Cursor.FIELD_TYPE_INTEGER -> DBFieldTypes.INTEGER
            android.database.Cursor.FIELD_TYPE_STRING -> DBFieldTypes.TEXT
            android.database.Cursor.FIELD_TYPE_BLOB -> DBFieldTypes.BLOB
            else -> {
                DBFieldTypes.DBNULL
            }
        }

    }

    override fun getDataType(columnName: String): String {
         // The ordinal overload subtracts one itself, so the 1-based ordinal is passed on
         // unchanged.
         return getDataType(getOrdinal(columnName))
    }
}
