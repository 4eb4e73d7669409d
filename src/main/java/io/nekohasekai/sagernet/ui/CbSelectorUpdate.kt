/*
 * Posts profile updates for the previously selected and newly selected IDs, old one first, both
 * with true.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.ProfileManager

internal class CbSelectorUpdate(
    private val old: Long,
    private val id: Long
) {
    suspend operator fun invoke() {
        ProfileManager.postUpdate(old, true)
        ProfileManager.postUpdate(id, true)
    }
}
