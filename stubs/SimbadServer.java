/*
 * Stand-in for the SIMBAD name service, which can't be reached here. It answers
 * GET <any path>?ident=<name> over HTTP on localhost from a catalogue file of
 * "<ra> <dec> <name>" lines (degrees; '#' starts a comment), matching names without
 * regard to case or repeated spaces. The answer is one line: "%J <ra> <dec>" for a
 * known name, "#! Unknown identifier: <name>" for any other.
 *
 * Start from the repo root:
 *   java stubs/SimbadServer.java <port> stubs/simbad-catalogue.txt
 */

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SimbadServer {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: java stubs/SimbadServer.java <port> <catalogue file>");
            System.exit(1);
        }
        Map<String, String> catalogue = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+", 3);
            if (f.length == 3 && !f[0].startsWith("#")) {
                catalogue.put(normalise(f[2]), "%J " + f[0] + " " + f[1]);
            }
        }
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String ident = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String param : query == null ? new String[0] : query.split("&")) {
                if (param.startsWith("ident=")) {
                    ident = URLDecoder.decode(param.substring("ident=".length()), "UTF-8");
                }
            }
            String answer = catalogue.getOrDefault(normalise(ident), "#! Unknown identifier: " + ident);
            byte[] body = (answer + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("SIMBAD stand-in with " + catalogue.size() + " names on localhost:" + port);
    }

    private static String normalise(String name) {
        return name.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }
}
