// Stand-in for the company server, which can't be had here. Run with the JDK alone:
//   java stubs/SyncServer.java PORT DATAFILE
// GET /settings?imei=… answers the line "imei={json}" of DATAFILE (404 for an unknown imei);
// POST /battery and /gps append each received row to IMEI-battery.txt or IMEI-gps.txt and answer 200.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyncServer {
    private static final Pattern IMEI = Pattern.compile("\"imei\"\\s*:\\s*\"([0-9A-Za-z_]+)\"");
    private static final Pattern ROW = Pattern.compile("\\{[^{}]*\\}");

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args[1]))) {
            settings.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/settings", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String imei = query == null ? "" : URLDecoder.decode(query.replaceFirst(".*imei=([^&]*).*", "$1"), StandardCharsets.UTF_8);
            String json = settings.getProperty(imei);
            reply(exchange, json == null ? 404 : 200, json == null ? "unknown imei" : json);
        });
        for (String kind : new String[] {"battery", "gps"}) {
            server.createContext("/" + kind, exchange -> {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Matcher imei = IMEI.matcher(body);
                if (!imei.find()) {
                    reply(exchange, 400, "no imei");
                    return;
                }
                StringBuilder rows = new StringBuilder();
                Matcher row = ROW.matcher(body);
                while (row.find()) rows.append(row.group()).append('\n');
                Files.writeString(Path.of(imei.group(1) + "-" + kind + ".txt"), rows,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                reply(exchange, 200, "ok");
            });
        }
        server.start();
        System.out.println("SyncServer on http://127.0.0.1:" + args[0]);
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
