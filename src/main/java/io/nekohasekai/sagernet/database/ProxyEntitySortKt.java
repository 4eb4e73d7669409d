/*
 * Returns a new sorted copy of a group's profiles, with the sort key chosen from the group.
 * Subscription groups (type 1 and not ungrouped) ignore the group's order setting and sort by
 * userOrder. Other groups sort by display name for order 1, by ping for order 2, and by userOrder
 * for any other value. The name and ping sorts fall back to userOrder when two keys are equal, so
 * profiles with equal keys still come out in a fixed sequence.
 */
package io.nekohasekai.sagernet.database;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import kotlin.comparisons.ComparisonsKt;
import kotlin.collections.CollectionsKt;

public final class ProxyEntitySortKt {

    /**
     * The input list is not reordered; sortedWith builds and returns a new list.
     */
    public static final List<ProxyEntity> sortedProfilesForGroup(
            final List<ProxyEntity> profiles, final ProxyGroup group) {
        if (group.getType() == 1 && !group.getUngrouped()) {
            // Subscription groups always keep the user's order.
            return CollectionsKt.sortedWith(profiles, new Comparator() {
                @Override
                public final int compare(Object a, Object b) {
                    ProxyEntity it = (ProxyEntity) a;
                    return ComparisonsKt.compareValues(Long.valueOf(it.getUserOrder()), Long.valueOf(((ProxyEntity) b).getUserOrder()));
                }
            });
        }

        int order = group.getOrder();
        if (order == 1) {
            final Comparator comparator = new Comparator() {
                @Override
                public final int compare(Object a, Object b) {
                    ProxyEntity it = (ProxyEntity) a;
                    // Locale.ROOT keeps lowercasing the same whatever the device locale is, so
                    // "Alpha" and "alpha" compare equal and fall through to the userOrder
                    // tie-break.
                    String nameA = it.displayName().toLowerCase(Locale.ROOT);
                    String nameB = ((ProxyEntity) b).displayName().toLowerCase(Locale.ROOT);
                    return ComparisonsKt.compareValues(nameA, nameB);
                }
            };
            return CollectionsKt.sortedWith(profiles, new Comparator() {
                @Override
                public final int compare(Object a, Object b) {
                    // This wrapper adds the userOrder tie-break on top of the name comparison.
                    int cmp = comparator.compare(a, b);
                    return cmp == 0 ? ComparisonsKt.compareValues(Long.valueOf(((ProxyEntity) a).getUserOrder()), Long.valueOf(((ProxyEntity) b).getUserOrder())) : cmp;
                }
            });
        } else if (order == 2) {
            final Comparator comparator2 = new Comparator() {
                @Override
                public final int compare(Object a, Object b) {
                    ProxyEntity it = (ProxyEntity) a;
                    // A profile whose status is not 1 gets Integer.MAX_VALUE in place of its ping,
                    // so it sorts after every profile with status 1; for example, status-1 pings
                    // of 120 and 40 plus one status-0 profile give the order 40, 120, then the
                    // status-0 profile.
                    return ComparisonsKt.compareValues(it.getStatus() == 1 ? Integer.valueOf(it.getPing()) : Integer.MAX_VALUE, ((ProxyEntity) b).getStatus() == 1 ? Integer.valueOf(((ProxyEntity) b).getPing()) : Integer.MAX_VALUE);
                }
            };
            return CollectionsKt.sortedWith(profiles, new Comparator() {
                @Override
                public final int compare(Object a, Object b) {
                    int cmp = comparator2.compare(a, b);
                    return cmp == 0 ? ComparisonsKt.compareValues(Long.valueOf(((ProxyEntity) a).getUserOrder()), Long.valueOf(((ProxyEntity) b).getUserOrder())) : cmp;
                }
            });
        }
        // Any other order sorts by userOrder.
        return CollectionsKt.sortedWith(profiles, new Comparator() {
            @Override
            public final int compare(Object a, Object b) {
                ProxyEntity it = (ProxyEntity) a;
                return ComparisonsKt.compareValues(Long.valueOf(it.getUserOrder()), Long.valueOf(((ProxyEntity) b).getUserOrder()));
            }
        });
    }
}
