/*
 * Holds one toggle's preference key, title, optional summary and default value.
 */
package io.nekohasekai.sagernet.ui.settings

data class SettingsExtrasToggleSpec(
    val key: String,
    val titleRes: Int,
    val summaryRes: Int? = null,
    val defaultValue: Boolean = false,
)
