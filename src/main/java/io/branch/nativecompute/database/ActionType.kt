package io.branch.nativecompute.database

import kotlinx.serialization.Serializable

/**
 * What a schema sync section asks the client to do with one entry.
 */
@Serializable
enum class ActionType {
    /**
     * Encoded by name, so the JSON text must read SAVE or DELETE.
     */
    SAVE, DELETE
}
