// Stand-in for the remote standard-time server behind SntpRetrofit's SNTP_URL: answers GET
// /time/standard with its current time as JSON, {"time": milliseconds since the epoch}.
package com.meituan.android.time.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class TimeServer {

    /**
     * Serves on 127.0.0.1 at the port; stop it with stop(0).
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/time/standard", exchange -> {
            byte[] body = ("{\"time\":" + System.currentTimeMillis() + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8123;
        start(port);
        System.out.println("time server on 127.0.0.1:" + port);
    }
}
