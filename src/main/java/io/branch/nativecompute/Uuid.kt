package io.branch.nativecompute

import java.util.UUID

/**
 * A new random UUID in its text form.
 */
fun getUUID(): String = UUID.randomUUID().toString()
