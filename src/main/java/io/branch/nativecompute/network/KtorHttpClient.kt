/*
 * Implements HttpClientProxy on a Ktor client. execute turns an HttpRequest into a request
 * builder, sends it as an HttpStatement, and wraps the status, the headers and the body decoded
 * with the caller's TypeInfo. The default client throws on non-2xx statuses, and only a 304 is
 * turned back into a response.
 */
package io.branch.nativecompute.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.RedirectResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.utils.EmptyContent
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.content.OutgoingContent
import io.ktor.serialization.kotlinx.json.json
import io.ktor.util.InternalAPI
import io.ktor.util.reflect.TypeInfo
import io.ktor.util.reflect.typeInfoImpl
import io.ktor.util.toMap
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlin.reflect.typeOf
import kotlin.reflect.javaType

class KtorHttpClient(
    private val client: HttpClient = getHttpClient()
): HttpClientProxy {

    @OptIn(ExperimentalStdlibApi::class, InternalAPI::class)
    override suspend fun <T : Any> execute(request: HttpRequest, typeInfo: TypeInfo): HttpResponse<T> {
        val statement = HttpRequestBuilder().apply {
            url(request.url)
            // HttpMethod is built from the enum constant's name, so GET and POST map straight to
            // their verbs.
            method = HttpMethod(request.method.name)
            // bodyType tells content negotiation how to serialize the body. It is null for an
            // empty body or a ready-made OutgoingContent, both of which are sent as they are.
            when (val body = request.body) {
                null -> {
                    setBody(EmptyContent)
                    bodyType = null
                }
                is OutgoingContent -> {
                    setBody(body)
                    bodyType = null
                }
                else -> {
                    setBody(body)
                    // Any other body is given a TypeInfo for Any? rather than for its own declared
                    // type.
                    bodyType = typeInfoImpl(
                        reifiedType = typeOf<Any?>().javaType,
                        kClass = Any::class,
                        kType = typeOf<Any?>()
                    )
                }
            }
            headers {
                // Entries are applied only when both key and value are Strings; other entries are
                // dropped without notice, and set replaces any existing value for that key.
                request.headers?.forEach { (key, value) ->
                    if (key is String && value is String) {
                        set(key, value)
                    }
                }
            }
            // The JSON content type is set on every request, including requests with no body.
            contentType(ContentType.Application.Json)
        }.let {
            HttpStatement(it, client)
        }

        val response = try {
            statement.execute()
        } catch (e: SerializationException) {
            // The exception is rethrown with a prefixed message, and the original exception is not
            // kept as its cause.
            throw SerializationException("Deserialization of object failed: ${e.message}")
        } catch (t: RedirectResponseException) {
            // A 304 Not Modified is reported as a bodiless response instead of an error
            if (t.response.status.value == 304) {
                return HttpResponse(
                    status = t.response.status.value.toLong(),
                    headers = t.response.headers.toMap(),
                    body = null
                )
            } else {
                throw t
            }
        }

        // The body is read with the caller's TypeInfo and cast to T without a check, so a type
        // mismatch surfaces only when the caller uses the value.
        return HttpResponse(
            status = response.status.value.toLong(),
            headers = response.headers.toMap(),
            body = response.body<Any>(typeInfo) as T
        )
    }

    companion object {
        fun getHttpClient(useLogger: Boolean = true) =
            HttpClient {
                // With expectSuccess set, non-2xx statuses throw, which is why a 304 arrives as a
                // RedirectResponseException.
                expectSuccess = true
                install(ContentNegotiation) {
                    json(Json { prettyPrint = true })
                }
                if (useLogger) {
                    install(Logging) {
                        // At LogLevel.NONE the logger is installed but receives no messages.
                        level = LogLevel.NONE
                        logger = object: Logger {
                            override fun log(message: String) {
                                println("HttpClientImpl: $message")
                            }
                        }
                    }
                }
            }
    }
}
