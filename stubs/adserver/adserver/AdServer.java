/*
 * Requests arrive on HttpServer's threads and go through handle. A POST to a report path is split
 * into event objects by brace depth and logged as event lines, which are appended to a
 * synchronized list. A GET is resolved by find and answered whole, or from an offset when a Range
 * header is given. events() copies the list under its lock, so tests can poll it while handler
 * threads keep appending.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN AD SERVER. The SDK's real ad service can't be had here; this small program stands in
 * for it so that the SDK's code can run. It is not the real service and makes no ad decisions: it
 * serves the files of a data folder and prints the statistics it receives.
 *
 * Run: java stubs/adserver/adserver/AdServer.java [PORT] [DATA_DIR]   (defaults 18080, stubs/adserver/data)
 *
 * The SDK reaches it through the JVM proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT),
 * so a request line carries the full URL and only its path is used. GET answers with the file named by
 * the path, or by its shortest tail that names a file (with or without ".json"), so a host's path
 * prefix needs no file of its own; a Range header gives a partial answer. Nothing found: 404. POST to
 * a path ending in "report" answers 200 {} and prints one line per event.
 */
public final class AdServer {
    public static final int DEFAULT_PORT = 18080;

    private static final Pattern FIELD = Pattern.compile("\"(eventtype|aid|adid|pid|product_id|bid|block_id)\":\"?([^\",}]*)");

    private final HttpServer server;
    private final File dataDir;
    private final PrintStream log;
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public AdServer(int port, File dataDir, PrintStream log) throws IOException {
        this.dataDir = dataDir;
        this.log = log;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File data = new File(args.length > 1 ? args[1] : "stubs/adserver/data");
        AdServer adServer = new AdServer(port, data, System.out);
        adServer.buildApk();
        adServer.start();
        System.out.println("stand-in ad server on 127.0.0.1:" + port + " serving " + data.getAbsolutePath());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The event lines printed so far. */
    public List<String> events() {
        synchronized (events) {
            return new ArrayList<String>(events);
        }
    }

    /**
     * Builds apk/demo.apk with aapt from apk-src/AndroidManifest.xml when it is not there yet.
     */
    public void buildApk() throws IOException, InterruptedException {
        File apk = new File(dataDir, "apk/demo.apk");
        if (apk.exists()) {
            return;
        }
        apk.getParentFile().mkdirs();
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M",
                new File(dataDir, "apk-src/AndroidManifest.xml").getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                .inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("aapt failed to build " + apk);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("report")) {
                report(readAll(exchange.getRequestBody()));
                send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            File file = find(path);
            if (file == null) {
                log.println("404 " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
                send(exchange, 404, "application/json",
                        ("{\"err_code\":404,\"err_detail\":\"no data for " + path + "\"}").getBytes(StandardCharsets.UTF_8));
                return;
            }
            log.println("GET " + exchange.getRequestURI() + " -> " + file.getName());
            byte[] body = Files.readAllBytes(file.toPath());
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
                int from = Integer.parseInt(range.substring(6, range.length() - 1));
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                byte[] part = new byte[Math.max(0, body.length - from)];
                System.arraycopy(body, Math.min(from, body.length), part, 0, part.length);
                send(exchange, 206, contentType(file), part);
            } else {
                send(exchange, 200, contentType(file), body);
            }
        } finally {
            exchange.close();
        }
    }

    private File find(String path) {
        String[] parts = path.replaceAll("^/+", "").split("/");
        for (int i = 0; i < parts.length; i++) {
            String tail = String.join("/", java.util.Arrays.copyOfRange(parts, i, parts.length));
            for (String name : new String[]{tail, tail + ".json"}) {
                File f = new File(dataDir, name);
                if (!name.isEmpty() && f.isFile()) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * One line per event object of the posted JSON array: its type and ids.
     */
    private void report(String body) {
        int depth = 0;
        int start = -1;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '{' && depth++ == 0) {
                start = i;
            } else if (c == '}' && --depth == 0) {
                StringBuilder line = new StringBuilder("event");
                Matcher m = FIELD.matcher(body.substring(start, i + 1));
                while (m.find()) {
                    line.append(' ').append(m.group(1)).append('=').append(m.group(2));
                }
                events.add(line.toString());
                log.println(line);
            }
        }
    }

    private static String contentType(File file) {
        String name = file.getName();
        if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        }
        return "application/json; charset=utf-8";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
