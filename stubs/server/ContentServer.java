// Stand-in for the app's content server (the base URL in Remote Config's frames_and_transition).
// Serves the folder stubs/content/ (relative to the working directory, the project root) on
// 127.0.0.1 and answers "getapps": a POST with the form field app_id gets the apps of
// stubs/content/apps.json whose appId is not app_id, as a JSON array.
// Start: java stubs/server/ContentServer.java [port]   (port 8080 unless given; JDK only)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentServer {
    private static final Path ROOT = Paths.get("stubs", "content").toAbsolutePath().normalize();
    private static final Pattern APP_ID = Pattern.compile("\"appId\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Map<String, String> TYPES = Map.of(
            "png", "image/png", "webp", "image/webp", "json", "application/json; charset=utf-8",
            "html", "text/html; charset=utf-8");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        if (!Files.isDirectory(ROOT)) {
            System.err.println("No folder " + ROOT + "; start the server from the project root.");
            System.exit(1);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ContentServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("Content server: http://127.0.0.1:" + port + "/ serving " + ROOT);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            // The app joins some paths with a doubled slash (base + "/loveVideoMaker/..."), which
            // URI.getPath() would read as an authority, so the raw request target is used.
            String target = exchange.getRequestURI().toString().split("[?#]", 2)[0];
            String path = URLDecoder.decode(target.replace("+", "%2B"), StandardCharsets.UTF_8)
                    .replaceAll("/+", "/").replaceFirst("^/", "");
            String method = exchange.getRequestMethod();
            System.out.println(method + " /" + path);
            if (path.equals("getapps")) {
                if (!method.equals("POST")) {
                    send(exchange, 405, "text/plain; charset=utf-8", "POST only".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String appId = formField(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "app_id");
                send(exchange, 200, TYPES.get("json"), otherApps(appId).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Path file = ROOT.resolve(path).normalize();
            if (!(method.equals("GET") || method.equals("HEAD")) || !file.startsWith(ROOT) || !Files.isRegularFile(file)) {
                send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String name = file.getFileName().toString();
            String type = TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream");
            send(exchange, 200, type, Files.readAllBytes(file));
        }
    }

    private static String formField(String body, String field) {
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8).equals(field)) {
                return URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    // apps.json is an array of flat objects; each object's text is kept as written.
    private static String otherApps(String appId) throws IOException {
        String json = Files.readString(ROOT.resolve("apps.json"));
        List<String> apps = new ArrayList<>();
        int depth = 0;
        int start = -1;
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' && depth++ == 0) {
                start = i;
            } else if (c == '}' && --depth == 0) {
                String app = json.substring(start, i + 1);
                Matcher matcher = APP_ID.matcher(app);
                if (!(matcher.find() && matcher.group(1).equals(appId))) {
                    apps.add(app);
                }
            }
        }
        return "[" + String.join(",", apps) + "]";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
