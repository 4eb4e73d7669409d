/*
 * Lists the cabinet projects, each with a stable id, a title resource, a site URL and an API base
 * URL. fromId maps a stored id back to an entry, and isVisibleOnDevice decides which entries a
 * device shows.
 */
package io.nekohasekai.sagernet.cabinet

import android.os.Build
import androidx.annotation.StringRes
import io.nekohasekai.sagernet.R

enum class CabinetProject(
    val id: String,
    @param:StringRes val titleRes: Int,
    val cabinetSiteUrl: String,
    val apiBaseUrl: String,
) {
    FREENET(
        id = "freenet",
        titleRes = R.string.cabinet_project_freenet,
        cabinetSiteUrl = "https://cabinet-one.example",
        apiBaseUrl = "https://cabinet-one.example/api",
    ),
    SLASH(
        id = "slash",
        titleRes = R.string.cabinet_project_slash,
        cabinetSiteUrl = "https://cabinet-two.example",
        apiBaseUrl = "https://cabinet-two.example/api",
    ),
    TRUENET(
        id = "truenet",
        titleRes = R.string.cabinet_project_truenet,
        cabinetSiteUrl = "https://app-three.example/sub",
        apiBaseUrl = "https://app-three.example/api",
    ),
    ;

    /**
     * Every entry but TRUENET is visible; TRUENET only when both manufacturer and model match
     * exactly.
     */
    val isVisibleOnDevice: Boolean
        get() = this != TRUENET || (Build.MANUFACTURER == "samsung" && Build.MODEL == "SM-S928B")

    companion object {
        // A null or unknown id yields null.
        fun fromId(id: String?): CabinetProject? = entries.firstOrNull { it.id == id }
    }
}
