package libcore;

/**
 * DNS through the system resolver; exchange and lookup answer through the ExchangeContext.
 */
public interface LocalDNSTransport {
    boolean raw();

    long networkHandle();

    void exchange(ExchangeContext v0, byte[] v1);

    void lookup(ExchangeContext v0, String v1, String v2);
}
