/*
 * Declares an HTTP executor that decodes the response body into the type described by a TypeInfo,
 * with a reified shortcut.
 */
package io.branch.nativecompute.network

import io.ktor.util.reflect.TypeInfo
import io.ktor.util.reflect.typeInfoImpl
import kotlin.reflect.typeOf
import kotlin.reflect.javaType

interface HttpClientProxy {
    suspend fun <T : Any> execute(request: HttpRequest, typeInfo: TypeInfo): HttpResponse<T>
}

@OptIn(ExperimentalStdlibApi::class)
suspend inline fun <reified T : Any> HttpClientProxy.execute(request: HttpRequest): HttpResponse<T> {
    // Captures T's Java type, class and KType so that generic arguments such as List<String>
    // survive erasure.
    val typeInfo = typeInfoImpl(
        reifiedType = typeOf<T>().javaType,
        kClass = T::class,
        kType = typeOf<T>()
    )
    return execute(request, typeInfo)
}
