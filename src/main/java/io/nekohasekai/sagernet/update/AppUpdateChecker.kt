/*
 * Looks for a newer app build by fetching an update manifest over HTTP, parsing it into a Result,
 * and comparing it with the installed build's version code and name. checkForUpdate runs
 * fetchFromSite on the IO dispatcher, which tries each manifest address in order through
 * httpGetDirect and parseSiteJson and keeps the first one that parses. The installed APK
 * architecture is worked out once and used to pick the download and to check saved updates.
 * DataStore holds the shared state: the last version code the user was prompted for, and a pending
 * update as JSON that persistPendingUpdate writes and loadPendingUpdate reads back, clearing it if
 * it no longer applies.
 */
package io.nekohasekai.sagernet.update

import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.Logs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import libcore.Libcore

import moe.matsuri.nb4a.utils.Util

import org.json.JSONArray
import org.json.JSONObject

object AppUpdateChecker {

    /**
     * Update manifests, each with per-architecture entries under "downloads".
     */
    private val siteJsonUrls
        get() = DataStore.appUpdateSiteUrl.takeIf { it.isNotBlank() }?.let { listOf(it) } ?: listOf(
            "https://updates.example/update.json",
            "https://www.updates.example/update.json",
        )
    const val SITE_HOME_URL = "https://updates.example"

    enum class Source {
        SITE
    }

    data class Result(
        val versionName: String,
        val versionCode: Int,
        val changelog: String,
        val htmlUrl: String,
        val downloadUrl: String?,
        val source: Source,
        val architecture: String = installedArchitecture,
    ) {
        // 16 is the installed build's version code
        val isNewerThanInstalled: Boolean
            get() {
                // The version code decides first, and only an equal code falls through to the name
                // comparison. A remote code of 17 is newer whatever its name, while code 16 named
                // "0.2.5" is newer only by name.
                if (versionCode > 16) return true
                if (versionCode < 16) return false
                return isVersionNameNewer(versionName)
            }
    }

    /**
     * Runs once per process over the base APK path plus any split paths. When there are no splits,
     * splitSourceDirs is null and contributes nothing.
     */
    val installedArchitecture: String by lazy {
        ApkDistribution.identify(
            buildList {
                add(SagerNet.application.applicationInfo.sourceDir)
                addAll(SagerNet.application.applicationInfo.splitSourceDirs?.toList() ?: emptyList())
            }
        )
    }

    val siteApkUrl: String
        get() = ApkDistribution.siteUrl(installedArchitecture)

    /**
     * Checks the site's update manifest for a build newer than the installed one.
     */
    suspend fun checkForUpdate(): Result? {
        val site = fetchFromSite()
        if (site != null && site.isNewerThanInstalled) {
            Logs.d("AppUpdateChecker: update from site v${site.versionName} (${site.versionCode})")
            return site
        }
        return null
    }

    private suspend fun fetchFromSite(): Result? = withContext(Dispatchers.IO) {
        // Any exception from the request or the JSON parsing becomes null through runCatching, so
        // the next address is tried. The function returns null only when every address fails. A
        // non-blank configured address replaces the two defaults.
        for (url in siteJsonUrls) {
            val result = runCatching {
                val json = JSONObject(httpGetDirect(url))
                parseSiteJson(json)
            }.getOrNull()
            if (result != null) {
                Logs.d("AppUpdateChecker: site json ok from $url")
                return@withContext result
            }
            Logs.d("AppUpdateChecker: site json failed for $url")
        }
        null
    }

    private fun parseSiteJson(json: JSONObject): Result? {
        val versionName = json.optString("version").ifBlank {
            json.optString("versionName")
        }
        if (versionName.isBlank()) return null

        val versionCode = resolveVersionCode(json, versionName)
        // A manifest without a usable positive version code is rejected, so fetchFromSite moves on
        // to the next address.
        if (versionCode <= 0) return null

        val arch = installedArchitecture
        val downloads = json.optJSONObject("downloads")
        // A blank value or the literal text "null" counts as missing. In that case a universal
        // install takes the top-level downloadUrl, which may be null, and any other architecture
        // takes siteApkUrl.
        val archUrl = downloads?.optString(arch)?.takeIf { it.isNotBlank() && it != "null" }
            ?: if (arch == "universal") {
                json.optString("downloadUrl").takeIf { it.isNotBlank() }
            } else {
                siteApkUrl
            }

        val homepage = json.optString("websiteUrl").takeIf { it.isNotBlank() }
            ?: SITE_HOME_URL

        // A top-level "changes" array is used first. Otherwise the "changes" of the first
        // "changelog" entry is used, and if neither exists the changelog is empty.
        val changelog = buildString {
            val changes = json.optJSONArray("changes")
            if (changes != null && changes.length() > 0) {
                append(formatBulletList(changes))
            } else {
                json.optJSONArray("changelog")?.let { arr ->
                    if (arr.length() > 0) {
                        val first = arr.optJSONObject(0)
                        first?.optJSONArray("changes")?.let { append(formatBulletList(it)) }
                    }
                }
            }
        }.trim()

        return Result(
            versionName = versionName,
            versionCode = versionCode,
            changelog = changelog,
            htmlUrl = homepage,
            downloadUrl = archUrl,
            source = Source.SITE,
        )
    }

    /**
     * A positive versionCode field wins. Otherwise the larger of the name-derived code and a plain
     * integer name is used, so "v1.2.3" gives max(10203, 0) = 10203 and "42" gives 42.
     */
    private fun resolveVersionCode(json: JSONObject, versionName: String): Int {
        if (json.has("versionCode")) {
            val code = json.optInt("versionCode")
            if (code > 0) return code
        }
        val fromName = versionCodeFromName(versionName)
        val trimmed = versionName.trim().removePrefix("v").removePrefix("V")
        val legacy = trimmed.toIntOrNull() ?: 0
        return maxOf(fromName, legacy)
    }

    /**
     * Blank entries are skipped. Each kept line ends in a newline, and the caller's trim() removes
     * the last one.
     */
    private fun formatBulletList(array: JSONArray): String = buildString {
        for (i in 0 until array.length()) {
            val line = array.optString(i).trim()
            if (line.isNotEmpty()) append("• ").append(line).append('\n')
        }
    }

    /**
     * A new client is built on each call, and any exception it throws reaches the runCatching in
     * fetchFromSite.
     */
    private fun httpGetDirect(url: String): String {
        val client = Libcore.newHttpClient().apply {
            modernTLS()
        }
        val req = client.newRequest().apply { setURL(url) }
        val resp = req.execute()
        return Util.getStringBox(resp.contentString)
    }

    private fun isVersionNameNewer(remote: String): Boolean {
        val a = parseVersionParts(remote)
        // "0.2.4" is the installed build's version name
        val b = parseVersionParts("0.2.4")
        // A name with no numeric parts never counts as newer.
        if (a.isEmpty() || b.isEmpty()) return false
        // The shorter list is padded with zeros. "0.2" becomes [0,2,0], which loses to [0,2,4] at
        // the third place, so the result is false.
        val max = maxOf(a.size, b.size)
        for (i in 0 until max) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    private fun parseVersionParts(raw: String): List<Int> {
        // The first x.y.z run anywhere in the text wins, so "release 1.10.0-beta" gives [1,10,0].
        // Otherwise the text is split on '.', '-' and '_' and only the numeric pieces are kept.
        val match = Regex("""(\d+)\.(\d+)\.(\d+)""").find(raw)
        if (match != null) {
            return listOf(
                match.groupValues[1].toInt(),
                match.groupValues[2].toInt(),
                match.groupValues[3].toInt(),
            )
        }
        return raw.trim().removePrefix("v").removePrefix("V")
            .split('.', '-', '_')
            .mapNotNull { it.toIntOrNull() }
    }

    fun versionCodeFromName(name: String): Int {
        val match = Regex("""(\d+)\.(\d+)\.(\d+)""").find(name)
        if (match != null) {
            val major = match.groupValues[1].toInt()
            val minor = match.groupValues[2].toInt()
            val patch = match.groupValues[3].toInt()
            // Each place is weighted by 100, so 1.2.3 gives 10203.
            return major * 10000 + minor * 100 + patch
        }
        val parts = name.trim().removePrefix("v").removePrefix("V")
            .split('.', '-', '_')
            .mapNotNull { it.toIntOrNull() }
        if (parts.isEmpty()) return 0
        // Without a dotted triple, "1-5" gives 105 and "1-2-3-4" gives 10203, with parts past the
        // third ignored.
        return when (parts.size) {
            1 -> parts[0]
            2 -> parts[0] * 100 + parts[1]
            else -> parts[0] * 10000 + parts[1] * 100 + parts[2]
        }
    }

    fun resolveDownloadUrl(downloadUrl: String?): String {
        // A null or blank URL falls back to the site APK for the installed architecture.
        if (!downloadUrl.isNullOrBlank()) return downloadUrl
        return siteApkUrl
    }

    fun shouldAutoPrompt(result: Result): Boolean {
        // Prompts at most once per version code, as long as markAutoPrompted is called after
        // prompting to raise the stored threshold.
        return result.versionCode > DataStore.lastPromptedAppUpdateVersionCode
    }

    fun markAutoPrompted(result: Result) {
        DataStore.lastPromptedAppUpdateVersionCode = result.versionCode
    }

    fun persistPendingUpdate(result: Result) {
        val json = JSONObject().apply {
            put("versionName", result.versionName)
            put("versionCode", result.versionCode)
            put("changelog", result.changelog)
            put("htmlUrl", result.htmlUrl)
            // A null URL is stored as empty, and loadPendingUpdate turns a blank value back into
            // null.
            put("downloadUrl", result.downloadUrl ?: "")
            put("source", result.source.name)
            put("architecture", result.architecture)
        }
        DataStore.pendingAppUpdateJson = json.toString()
    }

    fun loadPendingUpdate(): Result? {
        val raw = DataStore.pendingAppUpdateJson.trim()
        if (raw.isBlank()) return null
        return runCatching {
            val json = JSONObject(raw)
            // Discard updates saved for another architecture or not newer than the installed build
            val arch = json.optString("architecture", "universal")
            if (arch != installedArchitecture) {
                clearPendingUpdate()
                return@runCatching null
            }
            val result = Result(
                versionName = json.optString("versionName"),
                versionCode = json.optInt("versionCode"),
                changelog = json.optString("changelog"),
                htmlUrl = json.optString("htmlUrl"),
                downloadUrl = json.optString("downloadUrl").ifBlank { null },
                source = runCatching {
                    // An unknown source name falls back to SITE here.
                    Source.valueOf(json.optString("source", Source.SITE.name))
                }.getOrDefault(Source.SITE),
            )
            // The raw source string is checked again, so an entry whose unknown source fell back
            // to SITE is still discarded. An entry the installed build has already caught up with
            // is cleared as well.
            if (!result.isNewerThanInstalled || json.optString("source", Source.SITE.name) != Source.SITE.name) {
                clearPendingUpdate()
                return@runCatching null
            }
            result
        }.getOrNull()
    }

    fun clearPendingUpdate() {
        // loadPendingUpdate treats this blank value as meaning no pending update.
        DataStore.pendingAppUpdateJson = ""
    }
}
