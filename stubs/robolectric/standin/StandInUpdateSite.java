/*
 * Stand-in for the app's update site (the update manifest AppUpdateChecker reads and the APK that
 * AppUpdateDownloadActivity downloads), on 127.0.0.1 only. It serves /update.json for the version it
 * is given and /app-universal.apk, a package built from its own state (AndroidManifest.xml and
 * classes.dex, no native libraries, so "universal"). The app reaches it through the setting
 * DataStore.appUpdateSiteUrl = manifestUrl(). Run it with
 * `standin.StandInUpdateSite VERSION_NAME VERSION_CODE [port]`.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInUpdateSite implements AutoCloseable {

    private final HttpServer server;
    private final String versionName;
    private final int versionCode;
    private final byte[] apk;

    public StandInUpdateSite(String versionName, int versionCode, int port) throws IOException {
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.apk = buildApk(versionName, versionCode);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String siteUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String manifestUrl() {
        return siteUrl() + "/update.json";
    }

    public String apkUrl() {
        return siteUrl() + "/app-universal.apk";
    }

    public int apkSize() {
        return apk.length;
    }

    /**
     * The archive holds a plain-text manifest and an eight-byte dex header with no signature, so
     * unlike a real release APK it would not install on Android; it serves only as bytes to
     * download and measure.
     */
    private static byte[] buildApk(String versionName, int versionCode) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("<manifest package=\"io.nekohasekai.sagernet\" android:versionCode=\"" + versionCode
                    + "\" android:versionName=\"" + versionName + "\"/>").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write("dex\n035\0".getBytes(StandardCharsets.US_ASCII));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private String manifest() {
        try {
            return new JSONObject()
                    .put("version", versionName)
                    .put("versionCode", versionCode)
                    .put("downloads", new JSONObject().put("universal", apkUrl()))
                    .put("downloadUrl", apkUrl())
                    .put("websiteUrl", siteUrl())
                    .put("changes", new JSONArray().put("Version " + versionName + " from the stand-in site"))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        String type;
        int code = 200;
        if (path.equals("/update.json")) {
            body = manifest().getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        } else if (path.equals("/app-universal.apk")) {
            body = apk;
            type = "application/vnd.android.package-archive";
        } else {
            body = "not found".getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
            code = 404;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StandInUpdateSite site = new StandInUpdateSite(args[0], Integer.parseInt(args[1]),
                args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("update manifest " + site.manifestUrl() + " (set DataStore.appUpdateSiteUrl to it)");
    }
}
