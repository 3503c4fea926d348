/*
 * Implements JsonSerDe on top of kotlinx.serialization. Each call first resolves a KSerializer
 * from the TypeInfo's kotlinType and then encodes or decodes with the configured Json instance. A
 * serializer passed to the constructor, if given, replaces the lookup for every type.
 * Serialization and cast failures are rethrown as SerdeException with the original as cause.
 */
package io.branch.nativecompute.json

import io.ktor.util.reflect.TypeInfo
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/**
 * A JsonSerDe implementation which uses Kotlinx Serialization JSON,
 * and uses Kotlin serialization plugin to automatically locate generated serializers.
 */
@ExperimentalSerializationApi
class KotlinxJson(
    private val json: Json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
    },
    private val serializer: KSerializer<Any>? = null) : JsonSerDe {

    // Requires kotlinType even when a fixed serializer is set, so a missing kotlinType throws
    // SerdeException before any lookup happens.
    private fun <T> TypeInfo.resolveSerializer(): KSerializer<T> {
        val type = kotlinType ?: throw SerdeException(
            """
                  Serializer for class '$type' is not found.
                  typeInfo did not provide required kotlinType.
                """.trimIndent()
        )
        return try {
            // When the constructor serializer is non-null, it is used for every T and the
            // serializers module is never consulted.
            @Suppress("UNCHECKED_CAST")
            (serializer ?: json.serializersModule.serializer(type)) as KSerializer<T>
        } catch (ex: ClassCastException) {
            throw SerdeException(cause = ex)
        }
    }

    override fun <T> decodeFromString(data: String, typeInfo: TypeInfo): T {
        return try {
            json.decodeFromString(typeInfo.resolveSerializer<T>(), data)
        } catch (ex: SerializationException) {
            throw SerdeException(cause = ex)
        } catch (ex: ClassCastException) {
            throw SerdeException(cause = ex)
        }

    }

    override fun <T> encodeToString(value: T, typeInfo: TypeInfo): String {
        return try {
            // A null value returns the literal "null" without resolving a serializer, so it
            // succeeds even when TypeInfo lacks kotlinType.
            if (value != null)
                json.encodeToString(typeInfo.resolveSerializer(), value)
            else "null"
        } catch (ex: SerializationException) {
            throw SerdeException(cause = ex)
        }
    }

    companion object {
        val default: JsonSerDe
            get() {
                // Builds a new instance on each access, with explicitNulls enabled and no fixed
                // serializer.
                return KotlinxJson(
                    json = Json {
                        ignoreUnknownKeys = true
                        explicitNulls = true
                        prettyPrint = true
                    })
            }
    }
}
