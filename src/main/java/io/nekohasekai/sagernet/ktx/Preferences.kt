/*
 * Builds PreferenceProxy delegates that bind a Kotlin property to one key of a
 * PreferenceDataStore, so reading the property calls the store's getter and assigning to it calls
 * the matching putter. Each factory pairs a typed getter and putter with a default lambda that is
 * evaluated on every read. The stringTo variants store numbers as strings and parse them back when
 * read.
 */
package io.nekohasekai.sagernet.ktx

import androidx.preference.PreferenceDataStore
import kotlin.reflect.KProperty

fun PreferenceDataStore.boolean(key: String, defaultValue: () -> Boolean = { false }) = PreferenceProxy(
    key = key, defaultValue = defaultValue, getProc = ::getBoolean, putProc = ::putBoolean
)

fun PreferenceDataStore.int(key: String, defaultValue: () -> Int = { 0 }) = PreferenceProxy(
    key = key, defaultValue = defaultValue, getProc = ::getInt, putProc = ::putInt
)

fun PreferenceDataStore.long(key: String, defaultValue: () -> Long = { 0L }) = PreferenceProxy(
    key = key, defaultValue = defaultValue, getProc = ::getLong, putProc = ::putLong
)

fun PreferenceDataStore.string(key: String, defaultValue: () -> String = { "" }) = PreferenceProxy(
    key = key, defaultValue = defaultValue, getProc = ::getString, putProc = ::putString
)

fun PreferenceDataStore.stringSet(
    key: String,
    defaultValue: () -> Set<String> = { emptySet() },
) = PreferenceProxy(
    key = key, defaultValue = defaultValue, getProc = ::getStringSet, putProc = ::putStringSet
)

/**
 * The value is kept as a decimal string; a stored string that doesn't parse, such as "abc", reads
 * back as the default rather than throwing.
 */
fun PreferenceDataStore.stringToInt(
    key: String,
    defaultValue: () -> Int = { 0 },
) = PreferenceProxy(key = key,
    defaultValue = defaultValue,
    getProc = { k, i -> getString(k, i.toString())?.toIntOrNull() ?: i },
    putProc = { k, i -> putString(k, i.toString()) })

// Non-positive values are stored as an empty string.
fun PreferenceDataStore.stringToIntIfExists(
    key: String,
    defaultValue: () -> Int = { 0 },
) = PreferenceProxy(key = key,
    defaultValue = defaultValue,
    getProc = { k, i -> getString(k, i.toString())?.toIntOrNull() ?: i },
    putProc = { k, i -> putString(k, if (i > 0) i.toString() else "") })

/**
 * Same parsing as stringToInt but for Long, so a stored "12x" also reads back as the default.
 */
fun PreferenceDataStore.stringToLong(
    key: String,
    defaultValue: () -> Long = { 0L },
) = PreferenceProxy(key = key,
    defaultValue = defaultValue,
    getProc = { k, l -> getString(k, l.toString())?.toLongOrNull() ?: l },
    putProc = { k, l -> putString(k, l.toString()) })

/** A property delegate that reads and writes one key; a missing value reads as the default. */
class PreferenceProxy<T>(
    val key: String,
    val defaultValue: () -> T,
    val getProc: (String, T) -> T?,
    val putProc: (String, T) -> Unit,
) {
    // The default lambda runs once to supply the store's fallback, and runs again only if the
    // getter returns null.
    operator fun getValue(thisRef: Any?, property: KProperty<*>) = getProc(key, defaultValue()) ?: defaultValue()
    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = putProc(key, value)
}
