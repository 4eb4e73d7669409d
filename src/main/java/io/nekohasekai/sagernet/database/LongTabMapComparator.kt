/*
 * Sorts map entries by ascending Long key, ignoring the Int values; non-entries fail the cast.
 */
package io.nekohasekai.sagernet.database

class LongTabMapComparator<T> : java.util.Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = compareValues((a as MutableMap.MutableEntry<Long, Int>).key, (b as MutableMap.MutableEntry<Long, Int>).key)
}
