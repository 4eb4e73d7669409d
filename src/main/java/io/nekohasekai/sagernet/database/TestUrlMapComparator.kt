/*
 * Compares map entries by Long key only, ascending, ignoring String values; non-entries fail the
 * cast.
 */
package io.nekohasekai.sagernet.database

class TestUrlMapComparator<T> : java.util.Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = compareValues((a as MutableMap.MutableEntry<Long, String>).key, (b as MutableMap.MutableEntry<Long, String>).key)
}
