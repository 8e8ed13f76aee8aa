// Stand-in for the remote codelog upload endpoint (UploadUtils.UPLOAD_URL): it takes the posted
// records, logs them and answers 200. The client reaches it as an HTTP proxy, through the JVM
// properties http.proxyHost=127.0.0.1 and http.proxyPort=<port>.
package com.dianping.codelog.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class UploadServer {
    /** The bodies of the posts, in the order they came. */
    public final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    private final HttpServer mServer;

    public UploadServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            System.out.println("codelog upload " + exchange.getRequestURI() + ": " + body);
            posts.add(body);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        new UploadServer(port);
        System.out.println("codelog upload stand-in on 127.0.0.1:" + port);
    }
}
