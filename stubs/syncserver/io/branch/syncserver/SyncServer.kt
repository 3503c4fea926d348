// Stand-in for the remote schema sync service and the config URL host, which can't be had here:
// a small HTTP server on localhost, the target of Mode.LOCALHOST. See README.md.
package io.branch.syncserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Collections

/**
 * Answers `POST /sync/schema` from the versions in the request: each of its own sets (settings,
 * config set) is sent only when the request's version of it is older. Serves the config documents
 * with an ETag derived from their content, and a 304 to a matching If-None-Match.
 */
class SyncServer(
    private val port: Int = 8090,
    dataFile: File = File("stubs/syncserver/sync-server.json"),
) {
    private val data = Json.parseToJsonElement(dataFile.readText()).jsonObject
    private val documents = data.getValue("documents").jsonObject
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)

    /** Each request as "METHOD path status", in the order they came. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val path = exchange.requestURI.path
                when {
                    exchange.requestMethod == "POST" && path == "/sync/schema" -> syncSchema(exchange)
                    exchange.requestMethod == "GET" && path in documents -> document(exchange, documents.getValue(path))
                    else -> respond(exchange, 404, null)
                }
                requests += "${exchange.requestMethod} $path ${exchange.responseCode}"
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun syncSchema(exchange: HttpExchange) {
        val request = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
        val versions = request.getValue("versionedSets").jsonObject
        fun isOlder(key: String, section: JsonObject) =
            (versions[key]?.jsonPrimitive?.longOrNull ?: 0L) < section.getValue("version").jsonPrimitive.long
        val settings = data.getValue("settings").jsonObject
        val configs = data.getValue("configs").jsonObject
        val response = buildJsonObject {
            if (isOlder("settingsVersion", settings)) put("settings", settings)
            if (isOlder("configSetVersion", configs)) {
                put("configs", buildJsonObject {
                    put("version", configs.getValue("version"))
                    put("urls", buildJsonObject {
                        configs.getValue("urls").jsonObject.forEach { (key, url) ->
                            put(key, buildJsonObject {
                                put("action", "SAVE")
                                put("url", "http://localhost:$port" + url.jsonObject.getValue("path").jsonPrimitive.content)
                                put("timeToLiveSeconds", url.jsonObject.getValue("timeToLiveSeconds"))
                            })
                        }
                    })
                })
            }
        }
        respond(exchange, 200, response.toString())
    }

    private fun document(exchange: HttpExchange, document: Any) {
        val body = document.toString()
        val digest = MessageDigest.getInstance("SHA-256").digest(body.toByteArray())
        val eTag = "\"" + digest.take(8).joinToString("") { "%02x".format(it) } + "\""
        exchange.responseHeaders.set("ETag", eTag)
        if (exchange.requestHeaders.getFirst("If-None-Match") == eTag) respond(exchange, 304, null)
        else respond(exchange, 200, body)
    }

    private fun respond(exchange: HttpExchange, status: Int, body: String?) {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1)
            return
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
