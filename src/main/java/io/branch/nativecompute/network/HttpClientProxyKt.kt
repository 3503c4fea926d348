@file:JvmName("HttpClientProxyKt")

package io.branch.nativecompute.network

import io.ktor.util.reflect.typeInfoImpl
import kotlin.reflect.typeOf
import kotlin.reflect.javaType

@OptIn(ExperimentalStdlibApi::class)
suspend inline fun <reified T : Any> HttpClientProxy.execute(request: HttpRequest): HttpResponse<T> {
    // Builds TypeInfo from the reified T so callers need not construct it by hand.
    val typeInfo = typeInfoImpl(
        reifiedType = typeOf<T>().javaType,
        kClass = T::class,
        kType = typeOf<T>()
    )
    return execute(request, typeInfo)
}
