// Stand-in for the update server, which is not part of this repo: a small working replacement
// that speaks the protocol UpdateManager uses. JDK only. Start: java stubs/UpdateServer.java PORT FOLDER
//   ?putUpdate=true&name=..&version=..&descr=..&descr_DE=..&downLink=..&checkSum=..&system=..&beta=..
//       registers an update (in memory) -> {"result":true}
//   ?getUpdates=NAME&appName=..&system=..&needsBeta=true|false -> {"result":true,"value":[...]}
//       with "certificate" when FOLDER/certificate.pem exists
//   any other path: the file of that name in FOLDER
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpdateServer {

    private static final String[] FIELDS = {"name", "version", "descr", "descr_DE", "downLink", "checkSum", "system", "beta"};

    private final List<Map<String, String>> updates = new CopyOnWriteArrayList<>();
    private final File folder;

    private UpdateServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Update server stand-in on http://localhost:" + server.getAddress().getPort() + "/findUpdates/");
    }

    public static HttpServer start(int port, File folder) throws IOException {
        UpdateServer updateServer = new UpdateServer(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", updateServer::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if ("true".equals(query.get("putUpdate"))) {
            send(exchange, 200, put(query).getBytes(StandardCharsets.UTF_8));
        } else if (query.containsKey("getUpdates")) {
            send(exchange, 200, get(query).getBytes(StandardCharsets.UTF_8));
        } else {
            String path = exchange.getRequestURI().getPath();
            File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
            if (file.isFile()) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private String put(Map<String, String> query) {
        Map<String, String> update = new HashMap<>();
        for (String field : FIELDS) {
            update.put(field, query.getOrDefault(field, ""));
        }
        if (update.get("name").isEmpty() || update.get("version").isEmpty() || update.get("downLink").isEmpty()) {
            return "{\"result\":false,\"error\":\"name, version and downLink are needed\"}";
        }
        updates.add(update);
        return "{\"result\":true}";
    }

    private String get(Map<String, String> query) throws IOException {
        boolean needsBeta = "true".equals(query.get("needsBeta"));
        List<String> value = new ArrayList<>();
        for (Map<String, String> update : updates) {
            if (update.get("name").equals(query.get("getUpdates")) && update.get("system").equals(query.get("system"))
                    && (needsBeta || !"true".equals(update.get("beta")))) {
                List<String> fields = new ArrayList<>();
                for (String field : FIELDS) {
                    fields.add(quote(field) + ":" + quote(update.get(field)));
                }
                value.add("{" + String.join(",", fields) + "}");
            }
        }
        String answer = "{\"result\":true,\"value\":[" + String.join(",", value) + "]";
        File certificate = new File(folder, "certificate.pem");
        if (certificate.isFile()) {
            answer += ",\"certificate\":" + quote(new String(Files.readAllBytes(certificate.toPath()), StandardCharsets.UTF_8));
        }
        return answer + "}";
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < ' ') {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
