package moe.matsuri.nb4a.plugin

import io.nekohasekai.sagernet.ktx.app

object Plugins {

    /** The app that provides a plugin's executable, by its label; the package name if it has none. */
    fun displayExeProvider(packageName: String): String = runCatching {
        val pm = app.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
    }.getOrDefault(packageName)
}
