package io.nekohasekai.sagernet.utils

import android.Manifest
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import io.nekohasekai.sagernet.ktx.app

/**
 * The installed packages, read once from the package manager on first use: apps that may use the
 * network, every app, and the plugin apps of the core.
 */
object PackageCache {

    private const val PLUGIN_ID_KEY = "io.nekohasekai.sagernet.plugin.id"

    /** Packages that request the INTERNET permission. */
    lateinit var installedPackages: Map<String, PackageInfo>
        private set

    lateinit var installedApps: Map<String, ApplicationInfo>
        private set

    /** Packages with a content provider naming a plugin id in its meta-data. */
    lateinit var installedPluginPackages: Map<String, PackageInfo>
        private set

    private var loaded = false

    @Synchronized
    fun awaitLoadSync() {
        if (!loaded) reload()
    }

    @Synchronized
    fun reload() {
        val packages = app.packageManager.getInstalledPackages(
            PackageManager.GET_PERMISSIONS or PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA
        )
        installedPackages = packages.filter {
            it.requestedPermissions?.contains(Manifest.permission.INTERNET) == true
        }.associateBy { it.packageName }
        installedApps = packages.mapNotNull { it.applicationInfo }.associateBy { it.packageName }
        installedPluginPackages = packages.filter { info ->
            info.providers?.any { it.metaData?.containsKey(PLUGIN_ID_KEY) == true } == true
        }.associateBy { it.packageName }
        loaded = true
    }
}
