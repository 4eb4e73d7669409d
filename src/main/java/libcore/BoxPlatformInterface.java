package libcore;

/**
 * What the core asks of the platform: the TUN descriptor, connection owners and network state.
 */
public interface BoxPlatformInterface {
    long openTun(String v0, String v1);

    int findConnectionOwner(int v0, String v1, int v2, String v3, int v4);

    String packageNameByUid(int v0);

    int uidByPackageName(String v0);

    String wifiState();

    boolean useProcFS();

    void autoDetectInterfaceControl(int v0);
}
