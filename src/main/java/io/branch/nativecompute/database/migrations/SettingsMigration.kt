/*
 * Holds a Settings value built from CURRENT_VERSION, which is 1, and 86400.
 */
package io.branch.nativecompute.database.migrations

import io.branch.nativecompute.database.Settings

class SettingsMigration {
    val currentSettings: Settings = Settings(CURRENT_VERSION, 86400)

    companion object {
        const val CURRENT_VERSION: Long = 1
    }
}
