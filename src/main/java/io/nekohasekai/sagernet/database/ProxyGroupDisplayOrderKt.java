package io.nekohasekai.sagernet.database;

import java.util.Comparator;
import java.util.List;

import kotlin.comparisons.ComparisonsKt;
import kotlin.collections.CollectionsKt;

/**
 * Groups shown in the configuration / profile list use a stable order: manual first, then
 * subscription groups, then other group types. Ties break by {@link ProxyGroup#getSubscriptionListPriority()}
 * (lower value is an earlier row; values of 0 or less sort after positive values), then by
 * {@link ProxyGroup#getUserOrder()} for stability.
 */
public final class ProxyGroupDisplayOrderKt {

    /** Lower value sorts earlier: manual, then subscription, then other groups. */
    private static int kindTier(final ProxyGroup group) {
        // Checked before the type, so an ungrouped group of type 1 still ranks first.
        if (group.getUngrouped()) return 0;
        if (group.getType() == 1) return 1;
        return 2;
    }

    /**
     * Built once in the static block and shared, since it holds no state.
     */
    private static final Comparator<ProxyGroup> proxyGroupConfigurationDisplayComparator;

    static {
        final Comparator kindComparator = new Comparator() {
            @Override
            public final int compare(final Object a, final Object b) {
                ProxyGroup it = (ProxyGroup) a;
                return ComparisonsKt.compareValues(Integer.valueOf(kindTier(it)), Integer.valueOf(kindTier((ProxyGroup) b)));
            }
        };
        final Comparator priorityComparator = new Comparator() {
            @Override
            public final int compare(final Object a, final Object b) {
                int cmp = kindComparator.compare(a, b);
                if (cmp != 0) return cmp;
                ProxyGroup ga = (ProxyGroup) a;
                // Only type-1 groups that aren't ungrouped use their priority; a priority of 0 or
                // less becomes Integer.MAX_VALUE, so priorities 3, 0, 1 sort as 1, 3, 0. Every
                // other group gets 0, leaving userOrder to decide within its tier.
                int pa = (ga.getType() == 1 && !ga.getUngrouped()) ? (ga.getSubscriptionListPriority() <= 0 ? Integer.MAX_VALUE : ga.getSubscriptionListPriority()) : 0;
                ProxyGroup gb = (ProxyGroup) b;
                int pb = (gb.getType() == 1 && !gb.getUngrouped()) ? (gb.getSubscriptionListPriority() <= 0 ? Integer.MAX_VALUE : gb.getSubscriptionListPriority()) : 0;
                return ComparisonsKt.compareValues(Integer.valueOf(pa), Integer.valueOf(pb));
            }
        };
        proxyGroupConfigurationDisplayComparator = new Comparator() {
            @Override
            public final int compare(final Object a, final Object b) {
                int cmp = priorityComparator.compare(a, b);
                if (cmp != 0) return cmp;
                return ComparisonsKt.compareValues(Long.valueOf(((ProxyGroup) a).getUserOrder()), Long.valueOf(((ProxyGroup) b).getUserOrder()));
            }
        };
    }

    public static final Comparator<ProxyGroup> getProxyGroupConfigurationDisplayComparator() {
        return proxyGroupConfigurationDisplayComparator;
    }

    /**
     * Returns a new list; groups equal on every key keep their iteration order.
     */
    public static final List<ProxyGroup> sortedForConfigurationDisplay(final Iterable<ProxyGroup> groups) {
        return CollectionsKt.sortedWith(groups, proxyGroupConfigurationDisplayComparator);
    }
}
