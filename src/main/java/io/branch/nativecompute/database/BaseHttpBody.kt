package io.branch.nativecompute.database

/**
 * The type of the request bodies sent to the services.
 */
interface BaseHttpRequestBody

/**
 * The type of the response bodies the services return.
 */
interface BaseHttpResponseBody
