package io.branch.sqlite

/**
 * Bind Argument for Prepared Statement
 */
internal class BindArg(val index: Int, val type: String, val value: Any?)
