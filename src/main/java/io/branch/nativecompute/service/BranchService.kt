package io.branch.nativecompute.service

import io.branch.nativecompute.database.BaseHttpRequestBody
import io.branch.nativecompute.database.BaseHttpResponseBody

/**
 * Common API contract interface that
 * outlines the shared behaviour between
 * all Branch services.
 */
interface BranchService {
    /**
     * Executes a native compute request and returns the data interested
     * by the specific instance. Each service when extending this
     * will override the return type.
     *
     * @param[request] The request body to execute.
     */
    suspend fun executeRequest(request: BaseHttpRequestBody? = null): BaseHttpResponseBody
}
