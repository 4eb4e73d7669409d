package moe.matsuri.nb4a.proxy

import io.nekohasekai.sagernet.database.DataStore

/**
 * Binds the bean's public field [fieldName] to the editor preference of the same key in
 * [DataStore.profileCacheStore], where every value is kept as text.
 */
class PreferenceBinding(val type: Type, val fieldName: String) {

    enum class Type { Text, TextToInt, Bool }

    fun writeToCache(bean: Any) {
        val value = bean.javaClass.getField(fieldName).get(bean)
        if (type == Type.Bool) {
            DataStore.profileCacheStore.putBoolean(fieldName, value == true)
        } else {
            DataStore.profileCacheStore.putString(fieldName, value?.toString())
        }
    }

    /** Text that is no number leaves an Int field as it was. */
    fun fromCache(bean: Any) {
        val field = bean.javaClass.getField(fieldName)
        val text = DataStore.profileCacheStore.getString(fieldName)
        field.set(bean, when (type) {
            Type.Text -> text
            Type.TextToInt -> text?.toIntOrNull() ?: field.get(bean)
            Type.Bool -> text.toBoolean()
        })
    }
}

/** The bindings of one editor, copied to and from the cache together. */
class PreferenceBindingManager {

    private val items = ArrayList<PreferenceBinding>()

    fun add(binding: PreferenceBinding) = binding.also { items.add(it) }

    fun writeToCacheAll(bean: Any) = items.forEach { it.writeToCache(bean) }

    fun fromCacheAll(bean: Any) = items.forEach { it.fromCache(bean) }
}
