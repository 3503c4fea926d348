package io.branch.nativecompute.service

import io.branch.nativecompute.database.BaseHttpRequestBody
import io.branch.nativecompute.database.SchemaUpdateResponse
import io.branch.nativecompute.network.HttpClientProxy
import io.branch.nativecompute.network.KtorHttpClient
import io.branch.nativecompute.network.Method
import io.ktor.util.reflect.typeInfo

/**
 * Appended directly to baseURL, so it keeps its leading slash.
 */
private const val SYNC_SCHEMA_URL_PATH = "/sync/schema"

/**
 * Responsible for handling sync schema requests to the Branch
 * API with provided [BaseHttpRequestBody] data.
 *
 * @property httpClient HTTP client used to interface with Branch
 *                      API and facilitate all networking.
 *                      Default [KtorHttpClient]
 * @property baseURL base URL for all Branch API requests.
 */
internal class SchemaUpdateService(
    private val httpClient: HttpClientProxy = KtorHttpClient(),
    private val baseURL: String?
) : BaseSchemaUpdateService {

    /**
     * Executes a schema sync request.
     *
     * @param[request] The schema sync request body to execute.
     * @return The [SchemaUpdateResponse] data returned by the service.
     * @throws IllegalArgumentException if no base URL is set.
     * @throws IllegalStateException if the service returned no data.
     */
    override suspend fun executeRequest(request: BaseHttpRequestBody?): SchemaUpdateResponse {
        // Fails with IllegalArgumentException when baseURL is null, before any request is sent; a
        // null response body from a completed call raises IllegalStateException instead. The bound
        // domain name is unused, since the URL is rebuilt from baseURL.
        return baseURL?.let { domain ->
            httpClient.execute<SchemaUpdateResponse>(
                request = schemaHttpRequest(request),
                typeInfo = typeInfo<SchemaUpdateResponse>()
            ).body ?: throw IllegalStateException("Schema sync service returned no data")
        } ?: throw IllegalArgumentException("No value specified for key 'BRANCH_BASE_URL`")
    }

    /**
     * Maps the provided request body to an HTTP request object.
     *
     * @param[request] The schema sync request body to map.
     * @return Platform agnostic [SchemaRequestInput] request object.
     */
    private fun schemaHttpRequest(request: BaseHttpRequestBody?): SchemaRequestInput {
        return SchemaRequestInput(
            method = Method.POST,
            url = baseURL + SYNC_SCHEMA_URL_PATH,
            headers = mapOf("Content-Type" to "application/json"),
            body = request
        )
    }
}
