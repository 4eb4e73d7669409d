/*
 * Builds lazy sequence wrappers (filter, mapNotNull) and drains a sequence into a List or Set,
 * choosing the smallest fitting container.
 */
package kotlin.sequences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.EmptyList;
import kotlin.collections.EmptySet;
import kotlin.jvm.functions.Function1;

public abstract class SequencesKt extends SequencesKt__SequencesJVMKt {
    public static FilteringSequence filter(Sequence sequence, Function1 function1) {
        // Only wraps the sequence; no element is pulled until the returned sequence is iterated.
        return new FilteringSequence(sequence, true, function1);
    }

    public static FilteringSequence mapNotNull(Sequence sequence, Function1 function1) {
        // The mapping wrapper sits inside the filter, so function1 is applied before
        // filterNotNull$1.INSTANCE is checked, with false as the flag instead of filter's true.
        return new FilteringSequence(new GeneratorSequence(sequence, function1), false, SequencesKt___SequencesKt$filterNotNull$1.INSTANCE);
    }

    public static List toList(Sequence sequence) {
        // The sequence is iterated once, and only through this iterator.
        Iterator it = sequence.iterator();
        if (!it.hasNext()) {
            return EmptyList.INSTANCE;
        }
        Object next = it.next();
        // Peeking with hasNext after the first element returns singletonList for one-element
        // sequences without allocating an ArrayList.
        if (!it.hasNext()) {
            return Collections.singletonList(next);
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(next);
        while (it.hasNext()) {
            arrayList.add(it.next());
        }
        return arrayList;
    }

    public static Set toSet(Sequence sequence) {
        Iterator it = sequence.iterator();
        if (!it.hasNext()) {
            return EmptySet.INSTANCE;
        }
        Object next = it.next();
        if (!it.hasNext()) {
            return Collections.singleton(next);
        }
        // Order is the first occurrence; [x, y, x] becomes {x, y}, and [a, a] returns a
        // one-element LinkedHashSet rather than a singleton.
        LinkedHashSet linkedHashSet = new LinkedHashSet();
        linkedHashSet.add(next);
        while (it.hasNext()) {
            linkedHashSet.add(it.next());
        }
        return linkedHashSet;
    }
}
