/*
 * Lists the supported HTTP verbs; each constant's name is used as the request method.
 */
package io.branch.nativecompute.network

enum class Method {
    GET, POST
}
