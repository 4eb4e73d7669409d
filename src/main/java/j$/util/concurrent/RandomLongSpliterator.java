/*
 * Long-valued twin of the int version: it covers positions [index, fence) and feeds each consumer
 * one value per position from ThreadLocalRandom.current().e(origin, bound). Splitting hands off
 * the lower half, and advancing moves index toward fence.
 */
package j$.util.concurrent;

import j$.util.M;

import java.util.function.Consumer;

/**
 * Spliterator for long streams.
 */
final class RandomLongSpliterator implements M {
    long index;        // current index, modified on advance/split
    final long fence;  // one past last index
    /**
     * The bounds stay fixed for the life of the object and are passed as-is to each generated
     * value.
     */
    final long origin;
    final long bound;

    /**
     * No comparator is defined because SORTED is never reported, so this call throws
     * IllegalStateException.
     */
    @Override
    public final java.util.Comparator getComparator() {
        throw new IllegalStateException();
    }

    RandomLongSpliterator(long index, long fence, long origin, long bound) {
        this.index = index;
        this.fence = fence;
        this.origin = origin;
        this.bound = bound;
    }

    /**
     * The midpoint of [index, fence) becomes this spliterator's new start; for example, 100..107
     * gives m = 103, so the split covers 100..103 and this one covers 103..107. A single remaining
     * element yields null.
     */
    public final RandomLongSpliterator trySplit() {
        long i = index, m = (i + fence) >>> 1;
        return (m <= i) ? null :
            new RandomLongSpliterator(i, index = m, origin, bound);
    }

    public final long estimateSize() {
        // Exact rather than estimated, because every position yields exactly one value; this is
        // why SIZED and SUBSIZED are reported.
        return fence - index;
    }

    public final int characteristics() {
        return java.util.Spliterator.SIZED | java.util.Spliterator.SUBSIZED | java.util.Spliterator.NONNULL |
            java.util.Spliterator.IMMUTABLE;
    }

    public final boolean tryAdvance(java.util.function.LongConsumer consumer) {
        // A null consumer fails here with NullPointerException, before index is read.
        consumer.getClass();
        long i = index, f = fence;
        if (i < f) {
            consumer.accept(ThreadLocalRandom.current().e(origin, bound));
            index = i + 1;
            return true;
        }
        return false;
    }

    public final void forEachRemaining(java.util.function.LongConsumer consumer) {
        consumer.getClass();
        long i = index, f = fence;
        if (i < f) {
            // Setting index to fence first marks the range consumed before any callback, even if
            // one of them throws.
            index = f;
            // The generator and both bounds are fetched once outside the loop instead of once per
            // element.
            ThreadLocalRandom r = ThreadLocalRandom.current();
            long o = origin, b = bound;
            do {
                consumer.accept(r.e(o, b));
            } while (++i < f);
        }
    }

    @Override
    public final void forEachRemaining(Consumer consumer) {
        j$.util.b.c(this, consumer);
    }

    @Override
    public final long getExactSizeIfKnown() {
        return j$.util.b.d(this);
    }

    @Override
    public final boolean hasCharacteristics(int flags) {
        return j$.util.b.e(this, flags);
    }

    @Override
    public final boolean tryAdvance(Consumer consumer) {
        return j$.util.b.j(this, consumer);
    }

}
