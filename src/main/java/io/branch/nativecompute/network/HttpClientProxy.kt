package io.branch.nativecompute.network

import io.ktor.util.reflect.TypeInfo

/**
 * Transport abstraction; the TypeInfo argument tells the implementation what type to decode the
 * response body into.
 */
interface HttpClientProxy {
    suspend fun <T : Any> execute(request: HttpRequest, typeInfo: TypeInfo): HttpResponse<T>
}
