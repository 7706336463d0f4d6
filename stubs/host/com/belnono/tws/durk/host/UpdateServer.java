/*
 * Stand-in for the update server that the app asks for its newest app and firmware releases: a
 * small HTTP server on 127.0.0.1 that answers from a folder of real release files,
 *   app/<app name>-<versionCode>.apk, with its update text in app/<app name>-<versionCode>.txt
 *   firmware/<band type>-<version>.bin
 * and picks the newest. Info comes as BaseReponse JSON, downloads with their Content-Length. The
 * app keeps its own server address and reaches this one through the JVM's proxy setting, which
 * start() sets and stop() clears. It also runs by itself (main: release folder, port).
 */
package com.belnono.tws.durk.host;

import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {

    /** The path under which the app names the server's calls. */
    static final String BASE = "/app/public/index.php/";
    private static final Pattern RELEASE = Pattern.compile("(.+)-(\\d+)\\.(apk|bin)");

    private final File releases;
    private final HttpServer server;
    /** Whether downloads stream chunked, without a Content-Length, as a compressing server's do. */
    public volatile boolean chunked;

    private UpdateServer(File releases, int port) throws IOException {
        this.releases = releases;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE + "get_app_info", exchange -> {
            File apk = newest(new File(releases, "app"), query(exchange).getOrDefault("app_name", "").toLowerCase());
            Map<String, Object> info = new LinkedHashMap<>();
            if (apk != null) {
                info.put("version_code", version(apk));
                info.put("download_url", "http://" + exchange.getRequestHeaders().getFirst("Host") + BASE + "download_app?name=" + apk.getName());
                File text = new File(apk.getPath().replaceAll("\\.apk$", ".txt"));
                info.put("update_content", text.isFile() ? new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8).trim() : "");
            }
            answer(exchange, info);
        });
        server.createContext(BASE + "get_firmware_info", exchange -> {
            // The app asks with type = its version / 100 + band type * 256.
            int bandType = Integer.parseInt(query(exchange).getOrDefault("type", "0")) / 256;
            File image = newest(new File(releases, "firmware"), String.valueOf(bandType));
            Map<String, Object> info = new LinkedHashMap<>();
            if (image != null) {
                info.put("url", image.getName());
                info.put("version", version(image));
            }
            answer(exchange, info);
        });
        server.createContext(BASE + "download_firmware", exchange -> download(exchange, "firmware", query(exchange).get("url")));
        server.createContext(BASE + "download_app", exchange -> download(exchange, "app", query(exchange).get("name")));
        server.start();
    }

    /** Serves the release folder and points the JVM's HTTP proxy, and so the app, at it. */
    public static UpdateServer start(File releases, int port) throws IOException {
        UpdateServer updateServer = new UpdateServer(releases, port);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(updateServer.port()));
        return updateServer;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        File releases = new File(args.length > 0 ? args[0] : "stubs/releases");
        UpdateServer updateServer = new UpdateServer(releases, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Update server on http://127.0.0.1:" + updateServer.port() + BASE + " serving " + releases.getAbsolutePath());
    }

    /** The release in the folder named name-<version> with the highest version, or null. */
    private static File newest(File folder, String name) {
        File best = null;
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            Matcher m = RELEASE.matcher(file.getName());
            if (m.matches() && m.group(1).equals(name) && (best == null || version(file) > version(best))) {
                best = file;
            }
        }
        return best;
    }

    private static int version(File release) {
        Matcher m = RELEASE.matcher(release.getName());
        return m.matches() ? Integer.parseInt(m.group(2)) : -1;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        return query;
    }

    /** {"code":200,"data":{…}}, or code 404 with no data when there is no such release. */
    private static void answer(HttpExchange exchange, Map<String, Object> info) throws IOException {
        Map<String, Object> reponse = new LinkedHashMap<>();
        reponse.put("code", info.isEmpty() ? 404 : 200);
        if (!info.isEmpty()) {
            reponse.put("data", info);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, 200, new GsonBuilder().disableHtmlEscaping().create().toJson(reponse).getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange, String folder, String name) throws IOException {
        File file = name == null || name.contains("/") || name.contains("\\") ? null : new File(new File(releases, folder), name);
        if (file == null || !file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, chunked ? 0 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
