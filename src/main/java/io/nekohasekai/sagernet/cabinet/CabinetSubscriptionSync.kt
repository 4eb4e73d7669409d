/*
 * Turns cabinet subscription data into subscription-type proxy groups, either from rows and links
 * passed in or by fetching them from the cabinet API. Each public entry point takes the shared
 * mutex, switches to the IO dispatcher, picks a CabinetProject, and may store that project's API
 * base, site URL and refresh token. It then sends the rows to upsertSubscriptionsFromRows, which
 * finds or creates the matching group, replaces its subscription and starts a group update.
 * Result-returning entry points write the "cabinetLastSyncAtMs" stamp on success, and syncIfNeeded
 * reads that stamp to throttle background refreshes.
 */
package io.nekohasekai.sagernet.cabinet

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.SubscriptionBean
import io.nekohasekai.sagernet.group.GroupUpdater
import io.nekohasekai.sagernet.ktx.applyDefaultValues
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Создаёт/обновляет группы-подписки по данным Cabinet.
 */
object CabinetSubscriptionSync {

    /**
     * Serializes this object's public syncs so their group scans and creations never overlap; the
     * mutex is not reentrant, so the internal upsert helpers take no lock and run inside the
     * callers' locked blocks.
     */
    private val mutex = Mutex()
    /**
     * 25 × 60,000 = 1,500,000 ms, the minimum age of the stored stamp before syncIfNeeded runs
     * again.
     */
    private const val MIN_INTERVAL_MS = 25 * 60_000L

    /**
     * upsertSubscriptionsFromRows applies httpsSubscriptionUrl again and skips rows where it
     * yields null.
     */
    internal fun normalizeRows(rows: List<CabinetSubscriptionRow>): List<CabinetSubscriptionRow> =
        rows.map { it.copy(subscriptionUrl = CabinetApi.httpsSubscriptionUrl(it.subscriptionUrl)) }

    internal suspend fun upsertSubscriptionsFromRemote(
        apiBase: String,
        accessToken: String,
        cabinetSiteUrl: String?,
        project: CabinetProject?,
    ): Int {
        val list = CabinetApi.fetchSubscriptionsForImport(apiBase, accessToken, cabinetSiteUrl)
        return upsertSubscriptionsFromRows(list, project)
    }

    /**
     * Returns only the number of newly created groups; matched groups are updated but not counted.
     * All groups are reloaded for each row, so a later duplicate row can match the group created
     * for an earlier one.
     */
    internal suspend fun upsertSubscriptionsFromRows(
        list: List<CabinetSubscriptionRow>,
        project: CabinetProject?,
    ): Int {
        val app = SagerNet.application
        var created = 0
        for (row in list) {
            val url = CabinetApi.httpsSubscriptionUrl(row.subscriptionUrl) ?: continue
            // The first group in allGroups order wins. An id match needs a positive id, a known
            // project and a group name starting with that project's title; without these, only an
            // exact link match counts.
            val existing = SagerDatabase.groupDao.allGroups().firstOrNull { group ->
                // 1 = subscription group type
                if (group.type != 1) return@firstOrNull false
                val sub = group.subscription ?: return@firstOrNull false
                val byCabinetId = sub.cabinetSyncId == row.id && row.id > 0L &&
                    project != null &&
                    (group.name ?: "").startsWith(app.getString(project.titleRes))
                val byLink = sub.link.trim().toString() == url
                byCabinetId || byLink
            }
            // A fresh bean replaces the existing subscription rather than editing it, with
            // auto-update on and the cabinet id and tariff stored.
            val bean = SubscriptionBean().applyDefaultValues()
            bean.link = url
            bean.autoUpdate = true
            bean.cabinetSyncId = row.id
            bean.cabinetTariffName = row.tariffName

            val baseName = project?.let { app.getString(it.titleRes) }
            // Example: project title "A" with tariff "Pro" gives "A · Pro", with no tariff gives
            // "A"; with no project and no tariff the string resource is formatted with the row id.
            val name = when {
                !row.tariffName.isNullOrBlank() && baseName != null ->
                    "$baseName · ${row.tariffName}"
                !row.tariffName.isNullOrBlank() -> row.tariffName
                baseName != null -> baseName
                else -> app.getString(R.string.cabinet_subscription_group_title, row.id.toString())
            }
            // The name is rewritten here too, so a manual rename is replaced on each sync.
            if (existing != null) {
                existing.name = name
                existing.subscription = bean
                GroupManager.updateGroup(existing)
                GroupUpdater.startUpdate(existing, false)
            } else {
                val group = ProxyGroup(type = 1).apply {
                    this.name = name
                    subscription = bean
                }
                GroupManager.createGroup(group)
                GroupUpdater.startUpdate(group, false)
                created++
            }
        }
        return created
    }

    /**
     * Imports bare links without calling the API or touching stored tokens; any exception becomes
     * a failed Result.
     */
    suspend fun importLinksDirectly(
        links: List<String>,
        projectHint: CabinetProject? = null,
    ): Result<Int> = mutex.withLock {
        withContext(Dispatchers.IO) {
            runCatching {
                val rows = links.mapNotNull { raw ->
                    val url = CabinetApi.httpsSubscriptionUrl(raw) ?: return@mapNotNull null
                    // The id comes from the URL hash masked to its low 31 bits: a hashCode of -1
                    // becomes 2147483647. A masked value of 0 drops the link.
                    val id = (url.hashCode().toLong() and 0x7FFFFFFF).takeIf { it > 0L }
                        ?: return@mapNotNull null
                    CabinetSubscriptionRow(id, null, url)
                }.distinctBy { it.subscriptionUrl }
                val created = upsertSubscriptionsFromRows(rows, projectHint)
                // Stamped even when nothing was created, which postpones the next syncIfNeeded by
                // the full interval.
                DataStore.configurationStore.putLong(
                    "cabinetLastSyncAtMs",
                    System.currentTimeMillis(),
                )
                created
            }
        }
    }

    /**
     * Saves the project's settings before importing, so a later syncIfNeeded can refresh this
     * project even if the import throws.
     */
    suspend fun importRowsDirectly(
        apiBase: String,
        cabinetSiteUrl: String?,
        refreshToken: String,
        rows: List<CabinetSubscriptionRow>,
        projectHint: CabinetProject? = null,
    ): Result<Int> = mutex.withLock {
        withContext(Dispatchers.IO) {
            runCatching {
                val base = apiBase.trimEnd('/')
                val site = cabinetSiteUrl?.trimEnd('/')
                val project = projectHint ?: resolveProject(base, site) ?: CabinetProject.FREENET
                val tokenStore = CabinetTokenStore(SagerNet.application)
                tokenStore.setApiBaseUrl(project, base)
                if (!site.isNullOrBlank()) {
                    tokenStore.setCabinetSiteUrl(project, site)
                }
                val sanitized = CabinetApi.sanitizeRefreshToken(refreshToken)
                if (sanitized.isNotBlank()) {
                    tokenStore.setRefreshToken(project, sanitized)
                }
                val normalized = normalizeRows(rows)
                val created = upsertSubscriptionsFromRows(normalized, project)
                DataStore.configurationStore.putLong(
                    "cabinetLastSyncAtMs",
                    System.currentTimeMillis(),
                )
                created
            }
        }
    }

    /**
     * Matches substrings of the lowercased API base and site URL joined by a space; the first true
     * branch wins. Example: a site containing "slash" and "cabina" but not "slash-lk" resolves to
     * FREENET.
     */
    fun resolveProject(apiBase: String, cabinetSiteUrl: String?): CabinetProject? {
        val hint = listOfNotNull(apiBase, cabinetSiteUrl).joinToString(" ").lowercase()
        return when {
            hint.contains("app.cabinet-one.example") -> CabinetProject.TRUENET
            hint.contains("slash-lk") || (hint.contains("slash") && !hint.contains("cabina")) ->
                CabinetProject.SLASH
            hint.contains("cabina") || hint.contains("freenet") -> CabinetProject.FREENET
            else -> null
        }
    }

    /** Сохраняет адреса и refresh-токен кабинета и импортирует переданные строки подписок. */
    suspend fun syncFromWebBootstrap(
        apiBase: String,
        cabinetSiteUrl: String?,
        refreshToken: String,
        rows: List<CabinetSubscriptionRow>,
        projectHint: CabinetProject? = null,
    ): Result<Int> = mutex.withLock {
        // Same steps and order as importRowsDirectly.
        withContext(Dispatchers.IO) {
            runCatching {
                val base = apiBase.trimEnd('/')
                val site = cabinetSiteUrl?.trimEnd('/')
                val project = projectHint
                    ?: resolveProject(base, site)
                    ?: CabinetProject.FREENET
                val tokenStore = CabinetTokenStore(SagerNet.application)
                tokenStore.setApiBaseUrl(project, base)
                if (!site.isNullOrBlank()) {
                    tokenStore.setCabinetSiteUrl(project, site)
                }
                val sanitized = CabinetApi.sanitizeRefreshToken(refreshToken)
                if (sanitized.isNotBlank()) {
                    tokenStore.setRefreshToken(project, sanitized)
                }

                val normalized = normalizeRows(rows)
                val created = upsertSubscriptionsFromRows(normalized, project)

                DataStore.configurationStore.putLong(
                    "cabinetLastSyncAtMs",
                    System.currentTimeMillis(),
                )
                created
            }
        }
    }

    /**
     * Returns early when no project is bound or the stamp is too recent; a stored stamp of 0
     * always passes the interval check.
     */
    suspend fun syncIfNeeded() = mutex.withLock {
        withContext(Dispatchers.IO) {
            val tokenStore = CabinetTokenStore(SagerNet.application)
            val projects = tokenStore.boundProjects()
            if (projects.isEmpty()) return@withContext

            val now = System.currentTimeMillis()
            val lastSync = DataStore.configurationStore.getLong(
                "cabinetLastSyncAtMs",
                0L,
            )
            if (now - lastSync < MIN_INTERVAL_MS) return@withContext

            var failed = false
            for (project in projects) {
                val base = tokenStore.getApiBaseUrl(project)
                // A project without a saved refresh token is skipped and does not count as a
                // failure.
                val refresh = tokenStore.getRefreshToken(project) ?: continue
                val site = tokenStore.getCabinetSiteUrl(project)
                // Per-project failures do not stop the other projects.
                runCatching {
                    val refreshed = CabinetApi.refreshToken(base, refresh, site)
                    // The rotated token is saved before the upsert, so a failing upsert still
                    // keeps it.
                    tokenStore.setRefreshToken(project, refreshed.refreshToken)
                    upsertSubscriptionsFromRemote(base, refreshed.accessToken, site, project)
                }.onFailure { failed = true }
            }
            // A failed project leaves the stamp as it was, so the next resume tries again.
            if (failed) return@withContext
            // Stores the time taken before the loop, not when it finished.
            DataStore.configurationStore.putLong(
                "cabinetLastSyncAtMs",
                now,
            )
        }
    }

    /**
     * Imports first and stores the base, site and refresh token only afterwards, so a failed fetch
     * or upsert leaves stored settings unchanged; a site URL that is empty after trimming becomes
     * null.
     */
    suspend fun syncNowFromAccessToken(
        apiBase: String,
        accessToken: String,
        refreshToken: String,
        cabinetSiteUrl: String?,
        projectHint: CabinetProject? = null,
    ): Result<Int> = mutex.withLock {
        withContext(Dispatchers.IO) {
            runCatching {
                val base = apiBase.trimEnd('/')
                val site = cabinetSiteUrl?.trimEnd('/')?.takeIf { it.isNotEmpty() }
                val project = projectHint ?: resolveProject(base, site) ?: CabinetProject.FREENET
                val created = upsertSubscriptionsFromRemote(base, accessToken, site, project)

                val tokenStore = CabinetTokenStore(SagerNet.application)
                tokenStore.setApiBaseUrl(project, base)
                if (!site.isNullOrBlank()) {
                    tokenStore.setCabinetSiteUrl(project, site)
                }
                val sanitized = CabinetApi.sanitizeRefreshToken(refreshToken)
                if (sanitized.isNotBlank()) {
                    tokenStore.setRefreshToken(project, sanitized)
                }

                DataStore.configurationStore.putLong(
                    "cabinetLastSyncAtMs",
                    System.currentTimeMillis(),
                )
                created
            }
        }
    }

    /**
     * Stores base and site, then exchanges the sanitized refresh token, sending it even when
     * blank; only the rotated token from the response is stored.
     */
    suspend fun syncNowFromRefreshToken(
        apiBase: String,
        refreshToken: String,
        cabinetSiteUrl: String?,
        projectHint: CabinetProject? = null,
    ): Result<Int> = mutex.withLock {
        withContext(Dispatchers.IO) {
            runCatching {
                val base = apiBase.trimEnd('/')
                val site = cabinetSiteUrl?.trimEnd('/')?.takeIf { it.isNotEmpty() }
                val project = projectHint ?: resolveProject(base, site) ?: CabinetProject.FREENET
                val tokenStore = CabinetTokenStore(SagerNet.application)
                val sanitized = CabinetApi.sanitizeRefreshToken(refreshToken)
                tokenStore.setApiBaseUrl(project, base)
                if (!site.isNullOrBlank()) {
                    tokenStore.setCabinetSiteUrl(project, site)
                }
                val refreshed = CabinetApi.refreshToken(base, sanitized, site)
                tokenStore.setRefreshToken(project, refreshed.refreshToken)
                val created = upsertSubscriptionsFromRemote(base, refreshed.accessToken, site, project)
                DataStore.configurationStore.putLong(
                    "cabinetLastSyncAtMs",
                    System.currentTimeMillis(),
                )
                created
            }
        }
    }
}
