/*
 * Fixed set of result codes, NONE plus five failure kinds, exposed in declaration order through a
 * list built once from values().
 */
package io.nekohasekai.sagernet.bg;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ModemHotspotBridgeFailure {
    NONE, NO_ROOT, NO_VPN_TUN, NO_HOTSPOT, NO_XRAY_PORT, IPTABLES;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
