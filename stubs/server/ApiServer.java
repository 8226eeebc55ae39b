// Stand-in for the app list and download server, which cannot be had here.
// Run: java stubs/server/ApiServer.java DIR PORT, and point the JVM's http.proxyHost and
// http.proxyPort at 127.0.0.1 and PORT: the app's URLs stay, the requests come here.
// gapp/v2 answers with one entry per line of DIR/catalogue (tab-separated: apk, displayName,
// packageName, releaseKeyHash, versionCode, versionName), apkSize and apkHash (MD5) read off
// DIR/<apk>, and 500 when a file is missing; mfc/download/<apk> serves that file.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ApiServer {
    private final File mDir;
    private final HttpServer mServer;
    public volatile String lastQuery;

    public ApiServer(File dir, int port) throws IOException {
        mDir = dir;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/gapp/v2", this::list);
        mServer.createContext("/mfc/download/", this::download);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void list(HttpExchange exchange) throws IOException {
        lastQuery = exchange.getRequestURI().getRawQuery();
        StringBuilder json = new StringBuilder();
        try {
            for (String line : Files.readAllLines(new File(mDir, "catalogue").toPath())) {
                String[] f = line.split("\t");
                byte[] apk = Files.readAllBytes(new File(mDir, f[0]).toPath());
                String hash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
                json.append(json.length() == 0 ? "" : ",").append(String.format(
                        "{\"apk\":%s,\"apkSize\":%d,\"apkHash\":\"%s\",\"displayName\":%s,\"packageName\":%s,"
                                + "\"releaseKeyHash\":%s,\"versionCode\":%s,\"versionName\":%s}",
                        quote(f[0]), apk.length, hash, quote(f[1]), quote(f[2]), quote(f[3]), Integer.parseInt(f[4]), quote(f[5])));
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            reply(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(exchange, 200, ("{\"googleSFApps\":[" + json + "]}").getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        File file = new File(mDir, new File(exchange.getRequestURI().getPath()).getName());
        if (file.isFile()) {
            reply(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            reply(exchange, 404, new byte[0]);
        }
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on 127.0.0.1:" + server.getPort());
    }
}
