// Stand-in for the Go core's HTTP client (Libcore.newHttpClient): requests go out through java.net.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import libcore.HTTPClient;
import libcore.HTTPRequest;
import libcore.HTTPResponse;
import libcore.StringBox;

final class StandInHttp {

    private static final int TIMEOUT_MS = 30_000;

    private StandInHttp() {}

    /** Sends a GET to link; returns the milliseconds until the answer, the bytes of its body and of the request. */
    static long[] timedGet(String link, int timeoutMs) throws IOException {
        long begin = System.nanoTime();
        URL url = new URL(link);
        // A GET is its request line and Host header, with no body.
        String path = url.getFile().isEmpty() ? "/" : url.getFile();
        long sent = ("GET " + path + " HTTP/1.1\r\nHost: " + url.getAuthority() + "\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8).length;
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        try {
            // Any answer counts: the server was reached.
            int code = conn.getResponseCode();
            long ms = (System.nanoTime() - begin + 999_999) / 1_000_000;
            long bytes = 0;
            try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                if (in != null) bytes = in.transferTo(OutputStream.nullOutputStream());
            }
            return new long[]{ms, bytes, sent};
        } finally {
            conn.disconnect();
        }
    }

    static StringBox box(String value) {
        StringBox box = new StringBox(ShadowSeq.nextRefnum());
        box.setValue(value);
        return box;
    }

    static final class Client implements HTTPClient {
        private Proxy proxy = Proxy.NO_PROXY;

        @Override
        public void trySocks5(int port) {
            proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", port));
        }

        @Override
        public HTTPRequest newRequest() {
            return new Request(proxy);
        }

        // The Go client's TLS, HTTP/3 and connection-reuse variants: the JDK's defaults stand for all.
        @Override public void close() {}
        @Override public void tryH3Direct() {}
        @Override public void pinnedTLS12() {}
        @Override public void restrictedTLS() {}
        @Override public void modernTLS() {}
        @Override public void pinnedSHA256(String sum) {}
        @Override public void keepAlive() {}
    }

    static final class Request implements HTTPRequest {
        private final Proxy proxy;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private String url;
        private String method = "GET";
        private byte[] content;

        Request(Proxy proxy) {
            this.proxy = proxy;
        }

        @Override public void setURL(String url) { this.url = url; }
        @Override public void setMethod(String method) { this.method = method; }
        @Override public void setHeader(String key, String value) { headers.put(key, value); }
        @Override public void setContent(byte[] content) { this.content = content; }
        @Override public void setContentString(String content) { this.content = content.getBytes(StandardCharsets.UTF_8); }
        @Override public void setUserAgent(String userAgent) { headers.put("User-Agent", userAgent); }
        // Certificates are still checked.
        @Override public void allowInsecure() {}

        /** Sends the request; an HTTP error status throws like a failed connection. */
        @Override
        public HTTPResponse execute() throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(proxy);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod(method);
            headers.forEach(conn::setRequestProperty);
            if (content != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(content);
                }
            }
            int code = conn.getResponseCode();
            if (code >= 400) throw new IOException("HTTP " + code + " from " + url);
            try (InputStream in = conn.getInputStream()) {
                return new Response(conn, in.readAllBytes());
            }
        }
    }

    static final class Response implements HTTPResponse {
        private final HttpURLConnection conn;
        private final byte[] content;

        Response(HttpURLConnection conn, byte[] content) {
            this.conn = conn;
            this.content = content;
        }

        @Override public StringBox getContentString() { return box(new String(content, StandardCharsets.UTF_8)); }

        @Override
        public StringBox getHeader(String key) {
            String value = conn.getHeaderField(key);
            return box(value == null ? "" : value);
        }

        @Override public byte[] getContent() { return content; }

        @Override
        public void writeTo(String path) {
            try {
                Files.write(Paths.get(path), content);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
