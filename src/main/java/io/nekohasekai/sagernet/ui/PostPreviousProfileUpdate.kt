/*
 * Posts a ProfileManager update for the profile id given as previous.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.ProfileManager

internal suspend fun postPreviousProfileUpdate(previous: Long) {
    ProfileManager.postUpdate(previous)
}
