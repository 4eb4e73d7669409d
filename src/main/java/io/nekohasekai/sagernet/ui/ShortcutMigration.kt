package io.nekohasekai.sagernet.ui

/** Ids of the launcher's quick enable / disable shortcuts (res/xml/shortcuts.xml). */
object ShortcutMigration {
    const val SHORTCUT_ENABLE = "enable"
    const val SHORTCUT_DISABLE = "disable"
}
