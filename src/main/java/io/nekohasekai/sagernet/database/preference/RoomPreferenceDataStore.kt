/*
 * Backs the preference screens with the KeyValuePair table. Each typed get reads the stored text
 * through the DAO and parses it. Each typed put turns its value into text and goes through
 * putString. putString writes or deletes the row first and only then calls every registered
 * listener, so a listener that reads the key back sees the new value.
 */
package io.nekohasekai.sagernet.database.preference

import androidx.preference.PreferenceDataStore
import org.json.JSONArray

/**
 * Settings kept in a [KeyValuePair] table. A value that does not parse as the type asked for
 * reads as the default. Every write is reported to the registered listeners, on the writer's
 * thread.
 */
class RoomPreferenceDataStore(private val kvPairDao: KeyValuePair.Dao) : PreferenceDataStore() {

    /**
     * A HashSet, so a listener registered twice is kept once and notified once.
     */
    private val listeners = HashSet<OnPreferenceDataStoreChangeListener>()

    fun getString(key: String) = kvPairDao[key]?.value

    override fun getString(key: String, defValue: String?) = getString(key) ?: defValue
    /**
     * toBooleanStrictOrNull accepts only the exact lower-case texts true and false. For example,
     * TRUE or 1 reads as defValue.
     */
    override fun getBoolean(key: String, defValue: Boolean) = getString(key)?.toBooleanStrictOrNull() ?: defValue
    override fun getInt(key: String, defValue: Int) = getString(key)?.toIntOrNull() ?: defValue
    override fun getLong(key: String, defValue: Long) = getString(key)?.toLongOrNull() ?: defValue
    override fun getFloat(key: String, defValue: Float) = getString(key)?.toFloatOrNull() ?: defValue
    /**
     * The text is parsed as a JSON array, the form putStringSet writes. Items are kept in array
     * order in a LinkedHashSet.
     */
    override fun getStringSet(key: String, defValues: Set<String>?) = getString(key)?.let { text ->
        JSONArray(text).let { array -> (0 until array.length()).mapTo(LinkedHashSet()) { array.getString(it) } }
    } ?: defValues

    override fun putString(key: String, value: String?) {
        // A null value deletes the row, so a later get returns the caller's default. Listeners are
        // called for a delete as well as for a write.
        if (value == null) kvPairDao.delete(key) else kvPairDao.put(KeyValuePair(key, value))
        for (listener in listeners) listener.onPreferenceDataStoreChanged(this, key)
    }

    override fun putBoolean(key: String, value: Boolean) = putString(key, value.toString())
    override fun putInt(key: String, value: Int) = putString(key, value.toString())
    override fun putLong(key: String, value: Long) = putString(key, value.toString())
    override fun putFloat(key: String, value: Float) = putString(key, value.toString())
    /**
     * A null set becomes a null string and so removes the key.
     */
    override fun putStringSet(key: String, values: Set<String>?) = putString(key, values?.let { JSONArray(it).toString() })

    fun remove(key: String) = putString(key, null)

    fun registerChangeListener(listener: OnPreferenceDataStoreChangeListener) {
        listeners.add(listener)
    }

    fun unregisterChangeListener(listener: OnPreferenceDataStoreChangeListener) {
        listeners.remove(listener)
    }
}
