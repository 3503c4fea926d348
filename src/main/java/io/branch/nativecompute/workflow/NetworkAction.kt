/*
 * Runs an HTTP request described by workflow inputs and returns the status, headers and body as a
 * map. Inputs are read from the context, and the URL is refused unless its host is in the allowed
 * domain set. The request goes through the HTTP client proxy, and the "type" input decides whether
 * the body is decoded as JSON or kept as text. Any exception is rethrown as NetworkException.
 */
package io.branch.nativecompute.workflow

import io.branch.nativecompute.network.HttpClientProxy
import io.branch.nativecompute.network.HttpRequest
import io.branch.nativecompute.network.HttpResponse
import io.branch.nativecompute.network.Method
import io.branch.nativecompute.network.execute
import io.branch.workfloworchestration.core.Action
import io.branch.workfloworchestration.core.WorkflowContext
import io.branch.workfloworchestration.json.toAny
import io.ktor.client.plugins.ResponseException
import io.ktor.http.Url
import kotlinx.serialization.json.JsonElement

class NetworkAction(private val httpClient: HttpClientProxy, private val domainWhiteList: Set<String>) :
    Action {
    override val name = "builtins/NetworkAction"

    class NetworkException(message: String? = null, cause: Throwable? = null) :
        Exception(message, cause)

    data class NetworkActionInput(
        override val method: Method,
        override val url: String,
        override val params: Map<*, *>? = null,
        override val headers: Map<*, *>? = null,
        override val body: Any? = null,
    ) :
        HttpRequest

    private suspend fun getNetworkActionInput(
        context: WorkflowContext,
        domainWhiteList: Set<String>
    ): NetworkActionInput {
        val methodVal =
            context.getInput("method") as? String ?: throw IllegalArgumentException("Required argument 'method' returned null")
        val inputUrl =
            context.getInput("url") as? String ?: throw IllegalArgumentException("Required argument 'url' returned null")
        val parsedUrl = Url(inputUrl)
        // The lowercased host must match an entry exactly, so entries must be lowercase and a
        // subdomain does not match its parent domain.
        val domain = parsedUrl.host.lowercase()
        // The URL is only kept when its host is whitelisted
        val url = if (domainWhiteList.contains(domain)) inputUrl else null
        val headers = context.getInput("headers") as? Map<*, *>
        val body = context.getInput("body")

        // A disallowed host leaves url null, and this throws IllegalArgumentException, which
        // execute wraps in NetworkException.
        requireNotNull(url)
        // Method.valueOf is case-sensitive and throws for an unknown name; params always stays
        // null here.
        return NetworkActionInput(
            method = Method.valueOf(methodVal),
            url = url,
            headers = headers,
            body = body
        )
    }

    override suspend fun execute(context: WorkflowContext): Map<String, Any?>? {
        try {
            val type = context.getInput("type")
            // Only "object" or "array" decode the body as JsonElement; any other value, including
            // a missing type, reads it as a String.
            val response: HttpResponse<*> = when(type) {
                "object", "array" -> {
                    val request = getNetworkActionInput(
                        context,
                        domainWhiteList,
                    )
                    httpClient.execute<JsonElement>(request)
                }
                else -> {
                    val request = getNetworkActionInput(
                        context,
                        domainWhiteList,
                    )
                    httpClient.execute<String>(request)
                }
            }
            // JSON bodies are turned into plain Kotlin values by toAny.
            val respBody = when (val body = response.body) {
                is String -> body
                is JsonElement -> body.toAny()
                else -> body
            }
            val respHeaders: Map<String, Any?>? =
                response.headers?.mapKeys { it.key.toString().lowercase() }
            return mapOf(
                "status" to response.status,
                "headers" to respHeaders,
                "body" to respBody
            )
        } catch (e: ResponseException) {
            // Status and response text are joined with no separator.
            throw NetworkException(
                "${e.response.status}${e.response}",
                e
            )
        } catch (e: Exception) {
            throw NetworkException(e.message, e)
        }
    }
}
