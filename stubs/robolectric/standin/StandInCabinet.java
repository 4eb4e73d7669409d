/*
 * Stand-in for the projects' cabinet servers (the account web cabinet's API, see CabinetApi), on
 * 127.0.0.1 only. It keeps its own state: one account, rotating refresh tokens, two subscriptions
 * whose links it serves itself, tickets with unread notifications, replies and read marks.
 * Run it with `standin.StandInCabinet [port]`; it prints its API base, the account's first refresh
 * token and the admin calls. Admin: POST /admin/tickets/{id}/support-reply {"message"} adds a
 * support reply (an unread notification); GET /admin/state shows replies and read marks.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInCabinet implements AutoCloseable {

    public static final String EMAIL = "user@example.com";
    public static final String PASSWORD = "secret";

    private static final class Ticket {
        final long id;
        final List<String> messages = new ArrayList<>();

        Ticket(long id) {
            this.id = id;
        }
    }

    private static final class Notification {
        final long id;
        final long ticketId;
        final String message;
        boolean read;

        Notification(long id, long ticketId, String message) {
            this.id = id;
            this.ticketId = ticketId;
            this.message = message;
        }
    }

    private final HttpServer server;
    private final Map<String, Boolean> refreshTokens = new HashMap<>();
    private final Map<String, Boolean> accessTokens = new HashMap<>();
    private final Map<Long, Ticket> tickets = new HashMap<>();
    private final List<Notification> notifications = new ArrayList<>();
    private final String[][] subscriptions = {
            {"11", "Basic"},
            {"12", "Family"},
    };
    private long nextNotificationId = 100;

    public StandInCabinet(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        tickets.put(7L, new Ticket(7));
        tickets.get(7L).messages.add("user: my connection drops");
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The site URL; the API lives under its /api. */
    public String siteUrl() {
        return "http://127.0.0.1:" + port();
    }

    public String apiBase() {
        return siteUrl() + "/api";
    }

    /** A fresh refresh token of the account, as a login would give. */
    public synchronized String issueRefreshToken() {
        try {
            return newTokens().getString("refresh_token");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A support reply on a ticket: adds its unread notification, returns the notification id. */
    public synchronized long supportReply(long ticketId, String message) {
        tickets.computeIfAbsent(ticketId, Ticket::new).messages.add("support: " + message);
        Notification n = new Notification(nextNotificationId++, ticketId, message);
        notifications.add(n);
        return n.id;
    }

    public synchronized List<String> ticketMessages(long ticketId) {
        Ticket t = tickets.get(ticketId);
        return t == null ? List.of() : new ArrayList<>(t.messages);
    }

    public synchronized boolean isRead(long notificationId) {
        for (Notification n : notifications) if (n.id == notificationId) return n.read;
        return false;
    }

    private JSONObject newTokens() throws JSONException {
        // Three dot-separated parts, as the web page's token check expects of a JWT.
        String access = "sa." + UUID.randomUUID().toString().replace("-", "") + "." + UUID.randomUUID().toString().replace("-", "");
        String refresh = "sr." + UUID.randomUUID().toString().replace("-", "") + "." + UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(access, true);
        refreshTokens.put(refresh, true);
        return new JSONObject().put("access_token", access).put("refresh_token", refresh);
    }

    private static final Pattern TICKET_MESSAGES = Pattern.compile("/api/cabinet/tickets/(\\d+)/messages");
    private static final Pattern NOTIFICATION_READ = Pattern.compile("/api/cabinet/tickets/notifications/(\\d+)/read");
    private static final Pattern SUPPORT_REPLY = Pattern.compile("/admin/tickets/(\\d+)/support-reply");
    private static final Pattern SUB = Pattern.compile("/sub/(\\d+)");

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m;
            if (method.equals("POST") && path.equals("/api/cabinet/auth/email/login")) {
                JSONObject o = new JSONObject(body);
                if (!EMAIL.equals(o.optString("email")) || !PASSWORD.equals(o.optString("password"))) {
                    send(ex, 401, new JSONObject().put("detail", "bad credentials"));
                    return;
                }
                send(ex, 200, newTokens());
            } else if (method.equals("POST") && path.equals("/api/cabinet/auth/refresh")) {
                // Rotating: each refresh token works once.
                String token = new JSONObject(body).optString("refresh_token");
                if (refreshTokens.remove(token) == null) {
                    send(ex, 401, new JSONObject().put("detail", "invalid refresh token"));
                    return;
                }
                send(ex, 200, newTokens());
            } else if ((m = SUB.matcher(path)).matches() && method.equals("GET")) {
                String id = m.group(1);
                String text = "socks5://127.0.0.1:" + (1080 + Integer.parseInt(id)) + "#Sub" + id + "-A\n"
                        + "socks5://127.0.0.1:" + (2080 + Integer.parseInt(id)) + "#Sub" + id + "-B\n";
                ex.getResponseHeaders().add("Subscription-Userinfo", "upload=0; download=0; total=10737418240; expire=0");
                sendText(ex, 200, text);
            } else if ((m = SUPPORT_REPLY.matcher(path)).matches() && method.equals("POST")) {
                long id = supportReply(Long.parseLong(m.group(1)), new JSONObject(body).optString("message", "reply"));
                send(ex, 201, new JSONObject().put("notification_id", id));
            } else if (path.equals("/admin/state")) {
                JSONObject state = new JSONObject();
                for (Ticket t : tickets.values()) state.put("ticket_" + t.id, new JSONArray(t.messages));
                JSONArray read = new JSONArray();
                for (Notification n : notifications) if (n.read) read.put(n.id);
                send(ex, 200, state.put("read_notifications", read));
            } else if (path.startsWith("/api/cabinet/")) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !auth.startsWith("Bearer ") || !accessTokens.containsKey(auth.substring(7))) {
                    send(ex, 401, new JSONObject().put("detail", "not authenticated"));
                    return;
                }
                api(ex, method, path, body);
            } else {
                sendText(ex, 404, "not found");
            }
        } catch (JSONException | RuntimeException e) {
            // A request body the handlers could not read.
            sendText(ex, 400, String.valueOf(e.getMessage()));
        }
    }

    private void api(HttpExchange ex, String method, String path, String body) throws IOException, JSONException {
        Matcher m;
        if (path.equals("/api/cabinet/auth/me")) {
            send(ex, 200, new JSONObject().put("id", 1).put("email", EMAIL).put("username", "user")
                    .put("balance_kopeks", 12345));
        } else if (path.equals("/api/cabinet/subscriptions")) {
            JSONArray arr = new JSONArray();
            for (String[] s : subscriptions) {
                arr.put(new JSONObject().put("id", Long.parseLong(s[0])).put("tariff_name", s[1])
                        .put("subscription_url", siteUrl() + "/sub/" + s[0]));
            }
            send(ex, 200, new JSONObject().put("subscriptions", arr));
        } else if (path.equals("/api/cabinet/subscription/connection-link")) {
            String query = ex.getRequestURI().getQuery();
            String id = query != null && query.startsWith("subscription_id=") ? query.substring(16) : subscriptions[0][0];
            send(ex, 200, new JSONObject().put("subscription_url", siteUrl() + "/sub/" + id)
                    .put("display_link", siteUrl() + "/sub/" + id).put("hide_link", false));
        } else if (path.equals("/api/cabinet/tickets/notifications")) {
            String query = String.valueOf(ex.getRequestURI().getQuery());
            boolean unreadOnly = query.contains("unread_only=true");
            JSONArray items = new JSONArray();
            for (Notification n : notifications) {
                if (unreadOnly && n.read) continue;
                items.put(new JSONObject().put("id", n.id).put("ticket_id", n.ticketId)
                        .put("notification_type", "admin_reply").put("message", n.message).put("is_read", n.read));
            }
            send(ex, 200, new JSONObject().put("items", items));
        } else if ((m = TICKET_MESSAGES.matcher(path)).matches() && method.equals("POST")) {
            Ticket t = tickets.get(Long.parseLong(m.group(1)));
            if (t == null) {
                send(ex, 404, new JSONObject().put("detail", "no such ticket"));
                return;
            }
            t.messages.add("user: " + new JSONObject(body).getString("message"));
            send(ex, 201, new JSONObject().put("ok", true));
        } else if ((m = NOTIFICATION_READ.matcher(path)).matches() && method.equals("POST")) {
            long id = Long.parseLong(m.group(1));
            for (Notification n : notifications) {
                if (n.id == id) {
                    n.read = true;
                    send(ex, 200, new JSONObject().put("ok", true));
                    return;
                }
            }
            send(ex, 404, new JSONObject().put("detail", "no such notification"));
        } else {
            send(ex, 404, new JSONObject().put("detail", "not found"));
        }
    }

    private static void send(HttpExchange ex, int code, JSONObject json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        write(ex, code, json.toString());
    }

    private static void sendText(HttpExchange ex, int code, String text) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        write(ex, code, text);
    }

    private static void write(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StandInCabinet cabinet = new StandInCabinet(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("site " + cabinet.siteUrl() + "  api " + cabinet.apiBase());
        System.out.println("login " + EMAIL + " / " + PASSWORD + "  refresh token " + cabinet.issueRefreshToken());
        System.out.println("support reply: curl -X POST -d '{\"message\":\"hi\"}' " + cabinet.siteUrl() + "/admin/tickets/7/support-reply");
    }
}
