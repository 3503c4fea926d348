/*
 * Exception type that the JSON layer uses to wrap serialization failures.
 */
package io.branch.nativecompute.json

open class SerdeException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
