/*
 * Walks the half-open position range [index, fence) as a primitive int spliterator and emits one
 * value per position from ThreadLocalRandom.current().d(origin, bound). trySplit, tryAdvance and
 * forEachRemaining all work on the one mutable index field.
 */
package j$.util.concurrent;

import j$.util.J;

import java.util.function.Consumer;

/**
 * Spliterator for int streams.
 */
final class RandomIntSpliterator implements J {
    long index;        // current index, modified on advance/split
    final long fence;  // one past last index
    /**
     * origin and bound are passed unchanged to each generated value and copied into every
     * split-off spliterator.
     */
    final int origin;
    final int bound;

    /**
     * SORTED is not among the reported characteristics, so no comparator exists and this call
     * throws.
     */
    @Override
    public final java.util.Comparator getComparator() {
        throw new IllegalStateException();
    }

    RandomIntSpliterator(long index, long fence, int origin, int bound) {
        this.index = index;
        this.fence = fence;
        this.origin = origin;
        this.bound = bound;
    }

    /**
     * The new spliterator takes the prefix [index, m) and this one keeps [m, fence); for example,
     * 0..10 splits into 0..5 and 5..10, while 4..5 gives m = 4 and returns null. The unsigned
     * shift keeps the midpoint correct even when index + fence overflows a signed long.
     */
    public final RandomIntSpliterator trySplit() {
        long i = index, m = (i + fence) >>> 1;
        return (m <= i) ? null :
            new RandomIntSpliterator(i, index = m, origin, bound);
    }

    public final long estimateSize() {
        return fence - index;
    }

    public final int characteristics() {
        return java.util.Spliterator.SIZED | java.util.Spliterator.SUBSIZED | java.util.Spliterator.NONNULL |
            java.util.Spliterator.IMMUTABLE;
    }

    public final boolean tryAdvance(java.util.function.IntConsumer consumer) {
        // getClass() throws NullPointerException on a null consumer before any state changes.
        consumer.getClass();
        long i = index, f = fence;
        if (i < f) {
            consumer.accept(ThreadLocalRandom.current().d(origin, bound));
            // The index moves only after accept returns, so a consumer that throws leaves this
            // position unconsumed.
            index = i + 1;
            return true;
        }
        return false;
    }

    public final void forEachRemaining(java.util.function.IntConsumer consumer) {
        consumer.getClass();
        long i = index, f = fence;
        if (i < f) {
            // The index jumps to fence before any value is produced, so the range counts as used
            // up even if the consumer throws part way.
            index = f;
            ThreadLocalRandom r = ThreadLocalRandom.current();
            int o = origin, b = bound;
            do {
                consumer.accept(r.d(o, b));
            } while (++i < f);
        }
    }

    @Override
    public final void forEachRemaining(Consumer consumer) {
        j$.util.b.b(this, consumer);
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
        return j$.util.b.i(this, consumer);
    }

}
