package io.branch.nativecompute.service

import io.branch.nativecompute.database.BaseHttpRequestBody
import io.branch.nativecompute.database.SchemaUpdateResponse

/**
 * Base schema sync API contract interface that
 * outlines the method signature to sync schema
 * updates.
 */
interface BaseSchemaUpdateService: BranchService {
    /**
     * Narrows the return type to SchemaUpdateResponse. Overriding drops the inherited null
     * default, so callers must pass the request explicitly.
     */
    override suspend fun executeRequest(request: BaseHttpRequestBody?): SchemaUpdateResponse
}
