package io.branch.nativecompute.json

import io.branch.workfloworchestration.json.JsonNullableAnySerializer
import io.ktor.util.reflect.TypeInfo
import io.ktor.util.reflect.typeInfo
import kotlinx.serialization.ExperimentalSerializationApi

/**
 * Both methods take TypeInfo instead of a reified parameter so that implementations can be called
 * with a type known only at runtime.
 */
interface JsonSerDe {
    /**
     * Deserialize [data] JSON string to an instance of type specified by [typeInfo].
     *
     * [typeInfo] is type information about deserialized value's type, containing
     * the KClass instance, KType (including type arguments, if specified for it) and
     * KTypeProjection, if applicable.
     */
    fun <T> decodeFromString(data: String, typeInfo: TypeInfo): T

    /**
     * Serialize given [value] as an JSON String.
     *
     * [typeInfo] is type information about serialized value's type, containing
     * the KClass instance, KType (including type arguments, if specified for it) and
     * KTypeProjection, if applicable.
     */
    fun <T> encodeToString(value: T, typeInfo: TypeInfo): String
}

/**
 * Deserialize given JSON [data] to the type reified from [T].
 */
inline fun <reified T> JsonSerDe.decodeFromString(data: String) = decodeFromString<T>(data, typeInfo<T>())

/**
 * Serialize given [value] as an JSON String of type [T] that is reified.
 */
inline fun <reified T : Any> JsonSerDe.encodeToString(value: T) = encodeToString(value, typeInfo<T>())

/**
 * Java "Object" to string using Kotlin JSON serializer utility.
 * [JsonNullableAnySerializer] is set as default serialization strategy.
 */
@ExperimentalSerializationApi
fun Any.encodeToString(json: JsonSerDe = KotlinxJson(serializer = JsonNullableAnySerializer())): String {

    // Each branch fixes the static type so typeInfo<T>() sees a concrete type, not Any. Lists are
    // widened to List<Any?> so nullable elements are accepted. Any other type, including sets and
    // arrays, throws IllegalArgumentException.
    return when (this) {
        is Int -> json.encodeToString(this)
        is Long -> json.encodeToString(this)
        is Float -> json.encodeToString(this)
        is Double -> json.encodeToString(this)
        is String -> json.encodeToString(this)
        is Boolean -> json.encodeToString(this)
        is List<*> -> json.encodeToString<List<Any?>>(this)
        is Map<*, *> -> json.encodeToString(this)
        else -> throw IllegalArgumentException("Unexpected type for 'object': $this")
    }
}
