/*
 * Stand-in for the lx report gateway (the remote server behind Constants.REPORT_URL and
 * REPORT_URL_OFFLINE). Reached as an HTTP proxy: run the reporting JVM with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=9180. It takes every POST, gunzips and decodes
 * the batch, logs each event and answers 200.
 */
package com.sankuai.meituan.lx;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public class ReportGatewayStub {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9180;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            JsonObject batch = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            System.out.println("batch " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " app=" + batch.get("appName") + " version=" + batch.get("appVersion")
                    + " channel=" + batch.get("channel") + " device=" + batch.get("device")
                    + " events=" + batch.getAsJsonArray("events").size());
            for (JsonElement event : batch.getAsJsonArray("events")) {
                System.out.println("  event " + event);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("lx report gateway stand-in on 127.0.0.1:" + port);
    }
}
