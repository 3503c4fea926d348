package io.branch.nativecompute.service

import io.branch.nativecompute.network.HttpRequest
import io.branch.nativecompute.network.Method

/**
 * Internal data class carrying all required information
 * to send a sync schema request from [SchemaUpdateService].
 */
internal data class SchemaRequestInput(
    override val method: Method,
    override val url: String,
    override val params: Map<*, *>? = null,
    override val headers: Map<*, *>? = null,
    override val body: Any? = null
): HttpRequest
