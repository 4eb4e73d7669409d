package libcore;

/**
 * One request of an HTTPClient; execute sends it and throws when it fails.
 */
public interface HTTPRequest {
    void setURL(String v0);

    void setMethod(String v0);

    void setHeader(String v0, String v1);

    void setContent(byte[] v0);

    void setContentString(String v0);

    void setUserAgent(String v0);

    void allowInsecure();

    HTTPResponse execute() throws Exception;
}
