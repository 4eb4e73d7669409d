package libcore;

/**
 * HTTP client of the core; each option call changes how later requests connect.
 */
public interface HTTPClient {
    void close();

    void trySocks5(int v0);

    void tryH3Direct();

    void pinnedTLS12();

    void restrictedTLS();

    void modernTLS();

    void pinnedSHA256(String v0);

    HTTPRequest newRequest();

    void keepAlive();
}
