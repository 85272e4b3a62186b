/*
 * Holds SDK-wide constants and the string helpers that build storage names.
 */
package com.dalvitro.mobile_sdk.configurations

/**
 * For example, normalize("app.id 1") gives "app_id_1". prefsName("abc") gives
 * "com.dalvitro.mobile_sdk.abc", and prefsName does not normalize the app id.
 */
object ConfigConstants {
    /**
     * JvmField exposes ENVIRONMENT to Java as a static field with no getter.
     */
    @JvmField
    val ENVIRONMENT = "production"

    /** Keeps letters, digits, '_' and '-'; any other character becomes '_'. */
    fun normalize(key: String): String = key.replace(Regex("[^A-Za-z0-9_-]"), "_")

    /** The SharedPreferences file that holds the data of one app id. */
    fun prefsName(appId: String): String = "com.dalvitro.mobile_sdk.%@".replace("%@", appId)
}
