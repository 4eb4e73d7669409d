/*
 * Keeps each project's cabinet state in one private SharedPreferences file, under keys prefixed
 * with the project's id, so projects never share an entry. Reads fall back to the project's
 * built-in URLs, an empty set or false. Writes go through apply, which persists asynchronously.
 */
package io.nekohasekai.sagernet.cabinet

import android.content.Context

/**
 * Per-project cabinet state: the refresh token, the API base and site URL (the project's own by
 * default), the ticket notifications already announced and the unread badge.
 */
class CabinetTokenStore(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences("cabinet", Context.MODE_PRIVATE)

    private fun key(project: CabinetProject, name: String) = "${project.id}_$name"

    /** Projects with a stored refresh token. */
    fun boundProjects(): Collection<CabinetProject> =
        CabinetProject.entries.filter { getRefreshToken(it) != null }

    /**
     * A stored blank token reads as null, so boundProjects leaves that project out.
     */
    fun getRefreshToken(project: CabinetProject): String? =
        prefs.getString(key(project, "refresh_token"), null)?.takeIf { it.isNotBlank() }

    /** Null or blank unbinds the project. */
    fun setRefreshToken(project: CabinetProject, token: String?) {
        prefs.edit().apply {
            if (token.isNullOrBlank()) remove(key(project, "refresh_token"))
            else putString(key(project, "refresh_token"), token)
        }.apply()
    }

    fun getApiBaseUrl(project: CabinetProject): String =
        prefs.getString(key(project, "api_base"), null) ?: project.apiBaseUrl

    fun setApiBaseUrl(project: CabinetProject, url: String) {
        prefs.edit().putString(key(project, "api_base"), url.trimEnd('/')).apply()
    }

    fun getCabinetSiteUrl(project: CabinetProject): String =
        prefs.getString(key(project, "site_url"), null) ?: project.cabinetSiteUrl

    fun setCabinetSiteUrl(project: CabinetProject, url: String) {
        prefs.edit().putString(key(project, "site_url"), url.trimEnd('/')).apply()
    }

    /**
     * Ids are stored as strings; any entry that does not parse as a Long is skipped.
     */
    fun getSeenTicketIds(project: CabinetProject): Set<Long> =
        prefs.getStringSet(key(project, "seen_ids"), null).orEmpty().mapNotNull { it.toLongOrNull() }.toSet()

    fun markTicketSeen(project: CabinetProject, id: Long) {
        // Builds a new set instead of changing the one getStringSet returned, which
        // SharedPreferences does not allow to be modified. Marking an id that is already seen
        // writes the same set again.
        val seen = prefs.getStringSet(key(project, "seen_ids"), null).orEmpty() + id.toString()
        prefs.edit().putStringSet(key(project, "seen_ids"), seen).apply()
    }

    fun hasUnreadBadge(project: CabinetProject): Boolean =
        prefs.getBoolean(key(project, "unread_badge"), false)

    fun setUnreadBadge(project: CabinetProject, unread: Boolean) {
        prefs.edit().putBoolean(key(project, "unread_badge"), unread).apply()
    }

    fun clearUnreadBadge(project: CabinetProject) = setUnreadBadge(project, false)

    fun hasAnyUnreadBadge(): Boolean = CabinetProject.entries.any { hasUnreadBadge(it) }
}
