// Stand-in for the app's API server, which is not to be had here: a small working server for
// every path in GambleApi, on loopback, for tries and tests on this machine. It is no part of the
// app. Form-encoded POSTs in, JSON out; accounts, tokens, orders and the requests it received are
// kept in memory, and every account is unpaid until a test's own addOrder call pays it.
// Products and servers come from the .tsv files beside it. From the checkout's root:
//   java stubs/server/apistub/ApiServer.java 8080
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each request goes through one handler. Paths under /flags/ get flag.png at once and are not
 * recorded. Other paths lose the /v3 prefix, and the form body is stored with its path before
 * anything else, so requests() also lists calls that then failed or were refused. After the
 * failing switch, a Bearer token is looked up in sessions: an unknown token gives 401, and no
 * header leaves the account null. Login maps a fresh random token to the account, and
 * expireSessions clears these, so later calls with old tokens get 401. Limits sums columns 4 and 5
 * of the account's orders, and paid_access is "1" only when the days total is above zero. Connect
 * uses the server row whose id matches vpnSrvId, else the first row. It returns a base64 client
 * config and a base64 user and password, with the user taken from deviceId when no one is logged
 * in.
 */
public class ApiServer {

    private static final Path DATA = Paths.get("stubs/server/apistub");
    private static final String API_PREFIX = "/v3";
    private static final long LIFE_TIME_SECONDS = 30L * 24 * 60 * 60;

    private static class Account {
        final String email;
        final String password;
        final List<String[]> orders = new CopyOnWriteArrayList<>();

        Account(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    private final HttpServer http;
    private final List<String[]> products;
    private final List<String[]> servers;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private final List<Map<String, String>> received = new CopyOnWriteArrayList<>();
    private volatile boolean failing;

    public static void main(String[] args) throws IOException {
        ApiServer server = start(Integer.parseInt(args[0]));
        System.out.println("API stand-in serving " + server.endpoint());
    }

    public static ApiServer start(int port) throws IOException {
        ApiServer server = new ApiServer(port);
        server.http.start();
        return server;
    }

    private ApiServer(int port) throws IOException {
        products = readTable("products.tsv");
        servers = readTable("servers.tsv");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
    }

    private static List<String[]> readTable(String name) throws IOException {
        List<String> lines = Files.readAllLines(DATA.resolve(name), StandardCharsets.UTF_8);
        List<String[]> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            rows.add(line.split("\t"));
        }
        return rows;
    }

    /** The address to give the app as its API endpoint. */
    public String endpoint() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + API_PREFIX;
    }

    public void stop() {
        http.stop(0);
    }

    /** Pays for a product (by its row in products.tsv) on the account of that email. */
    public void addOrder(String email, int productIndex) {
        accounts.get(email).orders.add(products.get(productIndex));
    }

    /** The form fields of each request received on that path, oldest first. */
    public List<Map<String, String>> requests(String path) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> request : received) {
            if (path.equals(request.get("path"))) {
                found.add(request);
            }
        }
        return found;
    }

    /** Ends every session, as the server does when tokens expire. */
    public void expireSessions() {
        sessions.clear();
    }

    /** While set, every API request is answered with a server error. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/flags/")) {
            respond(exchange, 200, "image/png", Files.readAllBytes(DATA.resolve("flag.png")));
            return;
        }
        path = path.startsWith(API_PREFIX) ? path.substring(API_PREFIX.length()) : path;
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        form.put("path", path);
        received.add(form);
        if (failing) {
            respond(exchange, 500, "{\"error\":\"Server error\"}");
            return;
        }
        Account account = null;
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null) {
            account = sessions.get(authorization.substring("Bearer ".length()));
            if (account == null) {
                respond(exchange, 401, "{\"error\":\"Unknown token\"}");
                return;
            }
        }
        String email = form.getOrDefault("email", "");
        switch (path) {
            case "/accounts/register":
                if (email.isEmpty()) {
                    respond(exchange, 200, object("success", false, "error", "Email is required"));
                } else if (accounts.putIfAbsent(email, new Account(email, form.get("password"))) != null) {
                    respond(exchange, 200, object("success", false, "error", "This email is already registered"));
                } else {
                    respond(exchange, 200, object("success", true));
                }
                break;
            case "/accounts/login":
                Account found = accounts.get(email);
                if (found == null || !found.password.equals(form.get("password"))) {
                    respond(exchange, 200, object("success", false, "error", "Wrong email or password"));
                } else {
                    String token = UUID.randomUUID().toString();
                    sessions.put(token, found);
                    respond(exchange, 200, object("success", true, "token", token,
                            "creation_time", System.currentTimeMillis() / 1000, "life_time", LIFE_TIME_SECONDS));
                }
                break;
            case "/accounts/limits":
                int days = 0;
                int traffic = 0;
                for (String[] order : account == null ? new ArrayList<String[]>() : account.orders) {
                    days += Integer.parseInt(order[4]);
                    traffic += Integer.parseInt(order[5]);
                }
                respond(exchange, 200, object("time_left", String.valueOf(days), "time_measure", "days",
                        "traffic_left", String.valueOf(traffic), "traffic_measure", "GB",
                        "paid_access", days > 0 ? "1" : "0"));
                break;
            case "/accounts/orders":
                respond(exchange, 200, productArray(account == null ? new ArrayList<String[]>() : account.orders));
                break;
            case "/products/list":
                respond(exchange, 200, productArray(products));
                break;
            case "/servers/list":
                List<String> list = new ArrayList<>();
                for (String[] s : servers) {
                    list.add(object("id", s[0], "vpnSrvName", s[1], "country", s[2], "vpnSrvIp", s[3],
                            "vpnSrvIcon", "http://127.0.0.1:" + http.getAddress().getPort() + "/flags/" + s[2] + ".png",
                            "slotsAvail", Integer.parseInt(s[4]), "slotsBusy", Integer.parseInt(s[5]),
                            "bandwidthCapacity", Long.parseLong(s[6]), "bandwidthUtilized", Long.parseLong(s[7])));
                }
                respond(exchange, 200, "[" + String.join(",", list) + "]");
                break;
            case "/server/connect":
                String[] server = servers.get(0);
                for (String[] s : servers) {
                    if (s[0].equals(form.get("vpnSrvId"))) {
                        server = s;
                    }
                }
                String config = "client\ndev tun\nproto udp\nremote " + server[3] + " 1194\nca ca.crt\nauth-user-pass\nverb 3\n";
                String user = account != null ? account.email : "device-" + form.get("deviceId");
                String auth = user + "\n" + UUID.randomUUID() + "\n";
                respond(exchange, 200, object("config", base64(config), "auth", base64(auth)));
                break;
            case "/accounts/reset":
            case "/accounts/autologined":
            case "/support":
            case "/client/checkin":
                respond(exchange, 200, object("status", "ok"));
                break;
            default:
                respond(exchange, 404, "{\"error\":\"Not found\"}");
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String productArray(List<String[]> rows) {
        List<String> items = new ArrayList<>();
        for (String[] p : rows) {
            items.add(object("title", p[0], "price", p[1], "description", p[2], "link", p[3]));
        }
        return "[" + String.join(",", items) + "]";
    }

    /** A JSON object of key, value pairs; strings are quoted, numbers and booleans are not. */
    private static String object(Object... keysAndValues) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            json.append(i == 0 ? "" : ",").append(quote((String) keysAndValues[i])).append(':')
                    .append(value instanceof String ? quote((String) value) : String.valueOf(value));
        }
        return json.append('}').toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        respond(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
