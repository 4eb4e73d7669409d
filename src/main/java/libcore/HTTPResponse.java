package libcore;

/**
 * The answer to an HTTPRequest; strings come back wrapped in a StringBox.
 */
public interface HTTPResponse {
    StringBox getContentString();

    StringBox getHeader(String v0);

    byte[] getContent();

    void writeTo(String v0);
}
