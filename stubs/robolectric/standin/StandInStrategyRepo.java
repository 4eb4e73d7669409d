/*
 * Stand-in for the zapret strategies repository (the strategies.json that ZapretRepository reads and the
 * strategy files it lists), on 127.0.0.1 only. It serves /strategies.json for the byedpi strategies it
 * holds, each with the SHA-256 of its file computed here, and the files under /files/. With "tampered"
 * it also lists a strategy whose file is served changed after its hash was taken, as a bad mirror would.
 * The app reaches it through the setting DataStore.zapretStrategiesRepoUrl = listUrl(). Run it with
 * `standin.StandInStrategyRepo [port] [tampered]`.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInStrategyRepo {

    private final HttpServer server;
    private final Map<String, String> strategies = new LinkedHashMap<>(); // file name -> byedpi arguments
    private final String tampered; // the one file served otherwise than hashed, or null

    public StandInStrategyRepo(int port, boolean tamper) throws IOException {
        strategies.put("split-disorder.txt", "--split 1 --disorder 3");
        strategies.put("fake-ttl.txt", "--fake -1 --ttl 8");
        tampered = tamper ? "oob.txt" : null;
        if (tamper) strategies.put(tampered, "--oob 1");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String listUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/strategies.json";
    }

    private String list() throws JSONException, NoSuchAlgorithmException {
        JSONArray items = new JSONArray();
        for (Map.Entry<String, String> s : strategies.entrySet()) {
            byte[] file = s.getValue().getBytes(StandardCharsets.UTF_8);
            items.put(new JSONObject()
                    .put("name", s.getKey())
                    .put("author", "stand-in")
                    .put("description", "byedpi " + s.getValue())
                    .put("hash", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(file)))
                    .put("type", "byedpi")
                    .put("url", listUrl().replace("strategies.json", "files/" + s.getKey())));
        }
        return items.toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.startsWith("/files/") ? path.substring("/files/".length()) : null;
        String body;
        int code = 200;
        try {
            body = path.equals("/strategies.json") ? list()
                    : name != null && strategies.containsKey(name)
                    ? strategies.get(name) + (name.equals(tampered) ? " --tampered" : "") : null;
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        if (body == null) {
            body = "not found";
            code = 404;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        StandInStrategyRepo repo = new StandInStrategyRepo(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 && args[1].equals("tampered"));
        System.out.println("strategies " + repo.listUrl() + " (set DataStore.zapretStrategiesRepoUrl to it)");
    }
}
