/*
 * Lists the external plugins. Each entry has the id the config builder reports when that plugin is
 * needed, a name to show, a package name and a download source. find turns a reported id back into
 * its entry.
 */
package io.nekohasekai.sagernet.fmt

/**
 * The plugins a profile can need (ConfigBuilder names them in PluginNotFoundException) and where
 * their releases are published.
 */
enum class PluginEntry(
    val pluginId: String,
    val displayName: String,
    val packageName: String,
    val downloadSource: DownloadSource,
) {
    TrojanGo("trojan-go", "Trojan-Go", "io.nekohasekai.sagernet.plugin.trojan_go",
        DownloadSource("https://github.com/p4gefau1t/trojan-go/releases")),
    NaiveProxy("naive", "NaïveProxy", "io.nekohasekai.sagernet.plugin.naive",
        DownloadSource("https://github.com/klzgrad/naiveproxy/releases")),
    Mieru("mieru", "Mieru", "io.nekohasekai.sagernet.plugin.mieru",
        DownloadSource("https://github.com/enfein/mieru/releases"));

    /**
     * The store flags default to false, and no entry here sets either one.
     */
    class DownloadSource(val downloadLink: String, val playStore: Boolean = false, val fdroid: Boolean = false)

    companion object {
        /**
         * An unknown or null id returns null, since every entry's id is non-null.
         */
        fun find(pluginId: String?) = entries.find { it.pluginId == pluginId }
    }
}
