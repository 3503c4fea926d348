/*
 * Holds a call's status, headers and decoded body, where the body is null for a 304.
 */
package io.branch.nativecompute.network

data class HttpResponse<T>(
    val status: Long?,
    val headers: Map<*, *>?,
    val body: T?
)
