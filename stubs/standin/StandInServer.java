/*
 * Stand-in for the two servers the library talks to, which can't be had here: the crash log
 * server (POST .../lbsdklog.php) and the tracking server (POST .../receive/...). Both run on one
 * port of this machine; the app's JVM reaches them through http.proxyHost/http.proxyPort.
 *
 *   java stubs/standin/StandInServer.java PORT FOLDER
 *
 * A crash log upload is stored as FOLDER/<the part's file name>, un-gzipped when gzip=1. Each
 * tracking event is appended as one line to FOLDER/events.log, and answered with
 * {"status":0,"ts":<this server's time in milliseconds>}.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public class StandInServer {

    public static HttpServer start(int port, File folder) throws IOException {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/lbsdklog.php", exchange -> {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            byte[] body = readAll(exchange.getRequestBody());
            String text = new String(body, StandardCharsets.ISO_8859_1);
            int headerEnd = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
            String headers = text.substring(0, headerEnd);
            int nameStart = headers.indexOf("filename=\"") + 10;
            String name = new File(headers.substring(nameStart, headers.indexOf('"', nameStart))).getName();
            int dataEnd = text.indexOf("\r\n" + boundary, headerEnd);
            InputStream data = new ByteArrayInputStream(body, headerEnd, dataEnd - headerEnd);
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null && ("&" + query + "&").contains("&gzip=1&")) {
                data = new GZIPInputStream(data);
            }
            try (OutputStream out = new FileOutputStream(new File(folder, name))) {
                out.write(readAll(data));
            }
            answer(exchange, "OK");
        });
        server.createContext("/receive/", exchange -> {
            byte[] event = readAll(exchange.getRequestBody());
            synchronized (StandInServer.class) {
                try (OutputStream out = new FileOutputStream(new File(folder, "events.log"), true)) {
                    out.write(event);
                    out.write('\n');
                }
            }
            answer(exchange, "{\"status\":0,\"ts\":" + System.currentTimeMillis() + "}");
        });
        server.start();
        return server;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }
}
