/*
 * A callback that RoomPreferenceDataStore calls after each write, with the store and the key that
 * changed.
 */
package io.nekohasekai.sagernet.database.preference

import androidx.preference.PreferenceDataStore

interface OnPreferenceDataStoreChangeListener {
    fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String)
}
