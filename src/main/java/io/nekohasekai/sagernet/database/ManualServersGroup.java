package io.nekohasekai.sagernet.database;

import java.util.List;

public final class ManualServersGroup {

    public static final ManualServersGroup INSTANCE = new ManualServersGroup();
    private ManualServersGroup() {}

    /**
     * Returns the first group flagged ungrouped, in allGroups() order, or null when none exists.
     */
    public static ProxyGroup find() {
        final List<ProxyGroup> groups = SagerDatabase.Companion.getGroupDao().allGroups();
        for (final ProxyGroup group : groups) {
            if (group.getUngrouped()) return group;
        }
        return null;
    }

    /**
     * Creates the ungrouped group only when find() sees none, then rereads it by the new id, so
     * repeated calls return the same stored group.
     */
    public static ProxyGroup ensureGroup() {
        final ProxyGroup existing = find();
        if (existing != null) return existing;
        final long id = SagerDatabase.Companion.getGroupDao().createGroup(
                new ProxyGroup(0L, 0L, true, null, 0, null, 0, 0));
        return SagerDatabase.Companion.getGroupDao().getById(id);
    }

    public static long ensureId() {
        return ensureGroup().getId();
    }

    /** True only for the ungrouped (manual) group. */
    public static boolean isManualGroup(final ProxyGroup group) {
        return group != null && group.getUngrouped();
    }

    /** True when {@code profile} lives in the manual group. */
    public static boolean isManualProfile(final ProxyEntity profile) {
        return isManualGroup(SagerDatabase.Companion.getGroupDao().getById(profile.getGroupId()));
    }

    /**
     * True when {@code group} should appear in lists: non-empty, and the manual group is only
     * shown when the hide-manual-group preference is off.
     */
    public static boolean shouldShowInLists(final ProxyGroup group) {
        // The preference hides only the ungrouped group; any group with no profiles is hidden
        // either way.
        if (DataStore.INSTANCE.getHideManualGroup() && group.getUngrouped()) return false;
        return SagerDatabase.Companion.getProxyDao().countByGroup(group.getId()) > 0L;
    }
}
