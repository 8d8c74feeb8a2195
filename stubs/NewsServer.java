/*
 * Stand-in for the company news server that the app talks to; the real server can't be had here.
 * It answers the app's data service (login, device check, device registration), its news service
 * (latest time, notifications), its update check and update file, and attachment downloads, from
 * plain files in a data folder that it re-reads on each request:
 *   users.txt          name, password, user id, device check (1: each device must be registered)
 *   news.txt           ID, WebPartID, WebPartName, IlID, DcID, DcTitle, IsShowComment,
 *                      IsAllowComment, CommentCount, CreateTime (yyyy-MM-dd HH:mm:ss)
 *   update.properties  version, name, newfunction; the update file itself lies beside it
 *   attachments/       attachment files, each named by its afiid
 * Registered devices are kept in memory. It serves no web pages.
 * Start: java stubs/NewsServer.java PORT [DATA_FOLDER]   (the folder defaults to stubs/data)
 */
package com.obrobex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewsServer {
    private static final String[] NEWS_FIELDS = {"ID", "WebPartID", "WebPartName", "IlID", "DcID", "DcTitle",
            "IsShowComment", "IsAllowComment", "CommentCount", "CreateTime"};

    private final HttpServer server;
    private final File data;
    /** registered devices: "userid|loginid" to whether the device is approved */
    private final Map<String, Boolean> devices = new ConcurrentHashMap<>();

    public NewsServer(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/mobile/DataService.ashx", this::dataService);
        server.createContext("/mobile/NewsService.ashx", this::newsService);
        server.createContext("/mobile/SoftUpdate.ashx", this::softUpdate);
        server.createContext("/mobile/update/", this::updateFile);
        server.createContext("/mobile/Download.ashx", this::attachment);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        NewsServer server = new NewsServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("News server stand-in on http://localhost:" + server.port());
    }

    private void dataService(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String type = p.get("handlertype");
        if (type == null) {
            send(ex, 200, "text/plain", "ok");
            return;
        }
        switch (type) {
            case "date_login": {
                String[] user = user(0, p.get("username"));
                boolean ok = user != null && user[1].equals(p.get("password"));
                send(ex, 200, "text/xml", "<result>" + element("IsLogin", ok ? "ok" : "no")
                        + element("USER_ID", ok ? user[2] : "")
                        + element("LoginID", ok ? UUID.randomUUID().toString() : "") + "</result>");
                break;
            }
            case "date_checkloginid": {
                String[] user = user(2, p.get("userid"));
                if (user == null) {
                    send(ex, 404, "text/plain", "unknown user");
                    return;
                }
                Boolean approved = devices.get(p.get("userid") + "|" + p.get("loginid"));
                int result = approved != null ? (approved ? 4 : 3) : ("1".equals(user[3]) ? 2 : 1);
                send(ex, 200, "text/plain", String.valueOf(result));
                break;
            }
            case "date_registloginid": {
                String[] user = user(2, p.get("userid"));
                String key = p.get("userid") + "|" + p.get("loginid");
                boolean done = false;
                if ("regist".equals(p.get("mode")) && user != null) {
                    devices.put(key, !"1".equals(user[3]));
                    done = true;
                } else if ("unbind".equals(p.get("mode"))) {
                    done = devices.remove(key) != null;
                }
                send(ex, 200, "text/plain", String.valueOf(done));
                break;
            }
            default:
                send(ex, 400, "text/plain", "unknown handlertype");
        }
    }

    private void newsService(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        List<Map<String, String>> news = news();
        String newest = "";
        for (Map<String, String> item : news) {
            if (item.get("CreateTime").compareTo(newest) > 0) {
                newest = item.get("CreateTime");
            }
        }
        if ("date_getlasttime".equals(p.get("handlertype"))) {
            send(ex, 200, "text/xml", "<result><info>" + element("date", newest) + "</info></result>");
        } else if ("date_notify".equals(p.get("handlertype"))) {
            String since = p.getOrDefault("lastchecktime", "");
            Map<String, String> latest = null;
            int count = 0;
            for (Map<String, String> item : news) {
                if (item.get("CreateTime").compareTo(since) > 0) {
                    count++;
                    if (latest == null || item.get("CreateTime").compareTo(latest.get("CreateTime")) > 0) {
                        latest = item;
                    }
                }
            }
            StringBuilder xml = new StringBuilder("<result><info date=\"" + escape(newest) + "\"/>");
            if (latest != null) {
                xml.append("<news");
                for (String field : NEWS_FIELDS) {
                    xml.append(' ').append(field).append("=\"").append(escape(latest.get(field))).append('"');
                }
                xml.append(" Count=\"").append(count).append("\"/>");
            }
            send(ex, 200, "text/xml", xml.append("</result>").toString());
        } else {
            send(ex, 400, "text/plain", "unknown handlertype");
        }
    }

    private void softUpdate(HttpExchange ex) throws IOException {
        Properties update = update();
        send(ex, 200, "text/xml", "<result>" + element("version", update.getProperty("version"))
                + element("url", "/mobile/update/" + update.getProperty("name"))
                + element("name", update.getProperty("name"))
                + element("newfunction", update.getProperty("newfunction", "")) + "</result>");
    }

    private void updateFile(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/mobile/update/".length());
        sendFile(ex, name.equals(update().getProperty("name")) ? new File(data, name) : null);
    }

    /** attachments by afiid; there is no FTP store, so the ftp upload mode finds nothing */
    private void attachment(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String afiid = p.getOrDefault("afiid", "");
        boolean http = "http".equals(p.get("uploadmode")) && afiid.matches("\\w+");
        sendFile(ex, http ? new File(data, "attachments/" + afiid) : null);
    }

    /** a file whole, or the part that a Range header asks for */
    private static void sendFile(HttpExchange ex, File file) throws IOException {
        if (file == null || !file.isFile()) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int code = 200;
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (range.matches()) {
            start = Long.parseLong(range.group(1));
            if (!range.group(2).isEmpty()) {
                end = Math.min(end, Long.parseLong(range.group(2)));
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(code, end - start + 1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            long left = end - start + 1;
            int n;
            while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    /** the users.txt line whose column matches the value */
    private String[] user(int column, String value) throws IOException {
        for (String[] user : rows("users.txt")) {
            if (user.length >= 4 && user[column].equals(value)) {
                return user;
            }
        }
        return null;
    }

    private List<Map<String, String>> news() throws IOException {
        List<Map<String, String>> news = new ArrayList<>();
        for (String[] row : rows("news.txt")) {
            Map<String, String> item = new HashMap<>();
            for (int i = 0; i < NEWS_FIELDS.length && i < row.length; i++) {
                item.put(NEWS_FIELDS[i], row[i]);
            }
            if (item.containsKey("CreateTime")) {
                news.add(item);
            }
        }
        return news;
    }

    private Properties update() throws IOException {
        Properties update = new Properties();
        try (InputStream in = new FileInputStream(new File(data, "update.properties"))) {
            update.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return update;
    }

    /** tab-separated lines of a data file, with # comments and blank lines left out */
    private List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(data, name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    /** query and form fields */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + escape(text) + "</" + name + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
