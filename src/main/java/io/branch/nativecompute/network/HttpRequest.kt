/*
 * Describes an outgoing call: its method, target URL, and optional params, headers and body.
 */
package io.branch.nativecompute.network

interface HttpRequest {
    val method: Method
    val url: String
    val params: Map<*, *>?
    val headers: Map<*, *>?
    val body: Any?
}
