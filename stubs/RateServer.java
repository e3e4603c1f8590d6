/*
 * Stand-in for the Czech National Bank's rate server, which can't be reached from here.
 * Serves the bytes of a rates file at /CNB_TXT/KURZY.K_CURRTXT on 127.0.0.1, read afresh for each
 * request. The MIDlet reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT), so the bank's URL in the code stays as it is.
 * Run: java stubs/RateServer.java PORT FILE
 */

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class RateServer {

    public static void main(String[] args) throws Exception {

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/CNB_TXT/KURZY.K_CURRTXT", exchange -> {
            byte[] body = Files.readAllBytes(Paths.get(args[1]));
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("RateServer on 127.0.0.1:" + server.getAddress().getPort());
    }
}
