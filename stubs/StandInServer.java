/*
 * Stand-in, not the real services: one small HTTP server on loopback for the servers the app calls
 * that can't be had here - the public-IP echo service (http://httpbin.org/ip), the download server
 * and the storage API (http://v0.api.upyun.com). Runs point the app's fixed http:// hosts at it
 * with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, so it takes proxy-form requests too.
 *
 *   java stubs/StandInServer.java PORT DIR
 *
 * GET /ip answers {"origin":"<the caller's address>"}; PUT stores the body as the file of that
 * path under DIR and answers 200; GET of any other path serves the file of that path under DIR,
 * 404 if there is none.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StandInServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File dir = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, dir);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("stand-in server on 127.0.0.1:" + port + ", files in " + dir);
    }

    private static void handle(HttpExchange exchange, File dir) throws IOException {
        // a proxy-form request line holds the whole URL; only its path counts here
        String path = exchange.getRequestURI().getPath();
        File file = new File(dir, path);
        if ("PUT".equals(exchange.getRequestMethod())) {
            file.getParentFile().mkdirs();
            Files.copy(exchange.getRequestBody(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            send(exchange, 200, new byte[0]);
        } else if ("/ip".equals(path)) {
            String origin = exchange.getRemoteAddress().getAddress().getHostAddress();
            send(exchange, 200, ("{\"origin\":\"" + origin + "\"}").getBytes(StandardCharsets.UTF_8));
        } else if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
