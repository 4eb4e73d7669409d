package io.nekohasekai.sagernet.plugin

import android.content.pm.ProviderInfo
import io.nekohasekai.sagernet.ktx.app

/** Protocols that run through a plugin app (Naive, Mieru, Trojan-Go). */
object PluginManager {

    /** No plugin for this protocol is installed: the profile can't run (status 2). */
    class PluginNotFoundException(val plugin: String) : Exception("plugin not found: $plugin")

    /** A plugin provider's meta-data value for [key]: a string, or a string resource of the plugin app. */
    fun loadString(provider: ProviderInfo, key: String): String? = when (val value = provider.metaData?.get(key)) {
        is String -> value
        is Int -> app.packageManager.getResourcesForApplication(provider.applicationInfo).getString(value)
        else -> null
    }
}
