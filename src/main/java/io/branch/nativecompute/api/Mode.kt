package io.branch.nativecompute.api

/**
 * Selects the schema service endpoint that NativeCompute talks to.
 */
enum class Mode {
    /**
     * The example and tests pair LOCALHOST with SyncServer on localhost:8090.
     */
    PRODUCTION, STAGING, LOCALHOST, ANDROID_IP
}
