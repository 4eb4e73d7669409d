/*
 * Builds sets that keep insertion order: plus joins two sets, and setOf picks a result type by
 * argument count.
 */
package kotlin.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.io.CloseableKt;

public abstract class SetsKt extends CloseableKt {
    public static LinkedHashSet plus(Set set, Set set2) {
        // When set2 is a Collection, the capacity hint is the sum of both sizes; otherwise it is
        // twice set's size.
        Integer valueOf = set2 instanceof Collection ? Integer.valueOf(set2.size()) : null;
        LinkedHashSet result = new LinkedHashSet(MapsKt__MapsKt.mapCapacity(valueOf != null ? set.size() + valueOf.intValue() : set.size() * 2));
        // set is copied first, so its elements lead the iteration order; set2 is then handed with
        // result to CollectionsKt__MutableCollectionsKt.addAll.
        result.addAll(set);
        CollectionsKt__MutableCollectionsKt.addAll(set2, result);
        return result;
    }

    public static Set setOf(Object... objArr) {
        // Zero arguments give EmptySet.INSTANCE and one gives Collections.singleton, so the set
        // type returned depends on the count.
        if (objArr.length == 0) {
            return EmptySet.INSTANCE;
        }
        if (objArr.length == 1) {
            return Collections.singleton(objArr[0]);
        }
        LinkedHashSet result = new LinkedHashSet(MapsKt__MapsKt.mapCapacity(objArr.length));
        // Duplicates keep their first position; setOf("a", "b", "a") yields [a, b].
        for (Object element : objArr) {
            result.add(element);
        }
        return result;
    }
}
