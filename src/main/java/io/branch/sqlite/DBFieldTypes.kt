package io.branch.sqlite

/**
 * Type names returned by Cursor.getDataType.
 */
object DBFieldTypes {
    const val INTEGER = "INTEGER"
    const val REAL = "REAL"
    const val TEXT = "TEXT"
    const val BLOB = "BLOB"
    /* "Null" is a reserved word in several languages, which could cause a conflict in static languages.*/
    const val DBNULL = "NULL"
}
