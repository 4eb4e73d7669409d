/*
 * Orders map entries by ascending Long key, ignoring values; non-entry arguments fail the cast.
 */
package io.nekohasekai.sagernet.database

class ExcludedMapComparator<T> : java.util.Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = compareValues((a as MutableMap.MutableEntry<Long, Boolean>).key, (b as MutableMap.MutableEntry<Long, Boolean>).key)
}
