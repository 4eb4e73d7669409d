package io.nekohasekai.sagernet.bg.proto;

/**
 * Interface through which the rest of the app talks to the running proxy core.
 */
public interface CoreRuntime {

    /** Become the active main core. */
    void setAsMain();

    /** Start the proxy. */
    void start();

    /** Stop the proxy and release resources. */
    void close();

    /** Suspend background work. */
    void sleep();

    /** Resume after {@link #sleep() sleep}. */
    void wake();

    /** Select the proxy group's active outbound by tag. */
    boolean selectOutbound(String tag);

    /** Currently selected tag within the proxy group. */
    String proxyGroupNowTag();

    /** Measure latency for the given outbound tag within a timeout. */
    int urlTest(String tag, int timeoutMs);

    /** Cumulative byte counter for a tagged outbound and direction. */
    long queryStats(String tag, String direction);

    /** Enable per-outbound byte counters for the given name base. */
    void setV2rayStats(String nameBase);
}
