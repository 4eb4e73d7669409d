package io.nekohasekai.sagernet.fmt

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.getApp
import libcore.Libcore
import java.io.File

/**
 * Bridge for libcore’s embedded Xray Sidecar (`startXraySidecar` / `stopXraySidecar`).
 */
object XrayLib {

    /**
     * Synchronized so that concurrent callers never write the same file at once.
     */
    @Synchronized
    private fun ensureXrayGeoDatOnDisk() {
        // Falls back to internal storage when external files storage is unavailable.
        val dir = getApp().getExternalFilesDir(null) ?: getApp().filesDir
        dir.mkdirs()
        for (name in listOf("geoip.dat", "geosite.dat")) {
            // Each file is handled separately, so one failure does not stop the other copy.
            runCatching {
                val file = File(dir, name)
                // Copies only when the file is missing, so a file imported on the assets page stays.
                if (file.isFile) return@runCatching
                getApp().assets.open(name).use { ins ->
                    file.outputStream().use { out -> ins.copyTo(out) }
                }
            }.onFailure { File(dir, name).delete() }
        }
    }

    fun versionString(): String =
        (runCatching { Libcore.versionXray() }.getOrNull() ?: "")
            .takeIf { it.isNotBlank() }
            ?: "—"

    /**
     * Checked by reflection, so a libcore build lacking the method gives false instead of
     * NoSuchMethodError.
     */
    fun isSidecarAvailable(): Boolean =
        runCatching { Libcore::class.java.getMethod("startXraySidecar", String::class.java) }.isSuccess

    fun currentOutboundTag(): String =
        runCatching { Libcore.xraySidecarCurrentOutboundTag() }.getOrNull() ?: ""

    /** Copies bundled geo dat files to disk if missing. */
    fun prepareTestAssets() {
        ensureXrayGeoDatOnDisk()
    }

    fun startSidecar(configJson: String) {
        if (!isSidecarAvailable()) {
            error(getApp().getString(R.string.rebuild_libcore_for_xray))
        }
        ensureXrayGeoDatOnDisk()
        // Start with geoip:private expanded in IP rule keys; if that fails, retry with it
        // expanded under every key, unless that changes nothing or the tag still remains.
        val primary = XrayGeoPrivatePreprocessor.apply(configJson)
        try {
            Libcore.startXraySidecar(primary)
        } catch (t1: Throwable) {
            // The relaxed pass runs on the already expanded config. An error from the second start
            // replaces t1.
            val relaxed = XrayGeoPrivatePreprocessor.apply(primary, insideRouting = true)
            if (relaxed != primary && !relaxed.contains("geoip:private", ignoreCase = true)) {
                Libcore.startXraySidecar(relaxed)
            } else {
                throw t1
            }
        }
    }

    fun stopSidecar() {
        runCatching { Libcore.stopXraySidecar() }
    }

    fun urlTestThroughSidecar(url: String, timeoutMs: Int, maxRounds: Int): Int {
        if (!isSidecarAvailable()) {
            error(getApp().getString(R.string.rebuild_libcore_for_xray))
        }
        ensureXrayGeoDatOnDisk()
        return Libcore.xraySidecarUrlTest(url, timeoutMs, maxRounds)
    }

    /**
     * The placeholder "—" gets no "v" prefix.
     */
    fun versionLabel(): String = versionString().let { if (it != "—") "v$it" else it }

    fun queryStats(tag: String, direction: String): Long {
        // Any query failure reads as 0.
        return runCatching { Libcore.xraySidecarQueryStats(tag, direction) }.getOrDefault(0L)
    }
}
