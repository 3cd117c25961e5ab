/*
 * Holds the client's account, selected node, log level and API server settings, and persists them
 * in one private SharedPreferences file. load builds an instance from stored values and falls back
 * to the constructor defaults when a key is missing. save writes every field with apply, so the
 * write finishes in the background. Instances are immutable, so a change means copy followed by
 * save.
 */
package com.garvafen.vpn.data

import android.content.Context
import android.content.SharedPreferences

data class ClientConfig(
    val accountName: String = "",
    val accountToken: String = "",
    val selectedNodeId: Long = 0L,
    val logLevelName: String = "info",
    val apiServer: String = API_SERVER,
) {
    /**
     * Matching ignores case, and any unrecognised name, such as "verbose", falls back to INFO
     * instead of failing.
     */
    val parsedLogLevel: LogLevel
        get() = when (logLevelName.lowercase()) {
            "debug" -> LogLevel.DEBUG
            "warn", "warning" -> LogLevel.WARN
            "error" -> LogLevel.ERROR
            else -> LogLevel.INFO
        }

    fun save(context: Context) {
        prefs(context).edit()
            .putString(KEY_ACCOUNT_NAME, accountName)
            .putString(KEY_ACCOUNT_TOKEN, accountToken)
            .putLong(KEY_SELECTED_NODE_ID, selectedNodeId)
            .putString(KEY_LOG_LEVEL, logLevelName)
            .putString(KEY_API_SERVER, apiServer)
            .apply()
    }

    /**
     * Only the token is removed. This instance keeps its token, so callers must use the returned
     * copy.
     */
    fun clearCredential(context: Context): ClientConfig {
        prefs(context).edit()
            .remove(KEY_ACCOUNT_TOKEN)
            .apply()
        return copy(accountToken = "")
    }

    companion object {
        const val API_SERVER = "203.0.113.10:9080"

        private const val PREFS_NAME = "garvafen"
        private const val KEY_ACCOUNT_NAME = "accountName"
        private const val KEY_ACCOUNT_TOKEN = "accountToken"
        private const val KEY_SELECTED_NODE_ID = "selectedNodeId"
        private const val KEY_LOG_LEVEL = "logLevelName"
        private const val KEY_API_SERVER = "apiServer"

        fun load(context: Context): ClientConfig {
            val prefs = prefs(context)
            return ClientConfig(
                accountName = prefs.getString(KEY_ACCOUNT_NAME, "").orEmpty(),
                accountToken = prefs.getString(KEY_ACCOUNT_TOKEN, "").orEmpty(),
                selectedNodeId = prefs.getLong(KEY_SELECTED_NODE_ID, 0L),
                logLevelName = prefs.getString(KEY_LOG_LEVEL, "info") ?: "info",
                apiServer = prefs.getString(KEY_API_SERVER, API_SERVER) ?: API_SERVER,
            )
        }

        private fun prefs(context: Context): SharedPreferences {
            return context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
    }
}
