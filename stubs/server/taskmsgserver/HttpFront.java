package taskmsgserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP：POST /TaskMsgService（请求体是原始 JSON {app, service, sessionId, ...}，回答 JSON，code 0 为成功），
 * POST /TaskMsgUpload（multipart 上传，回 {code, fileCode, fileId}），GET /TaskMsgDownload（fileCode / fileId，thumbnail=true 取缩略图；
 * 也是外部链接分享的网盘文件的下载）。
 */
final class HttpFront {
    private final Services services;
    private final State st;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "taskmsg-http");
        t.setDaemon(true);
        return t;
    });

    HttpFront(Services services, int port) throws IOException {
        this.services = services;
        this.st = services.st;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/TaskMsgService", this::service);
        server.createContext("/TaskMsgUpload", this::upload);
        server.createContext("/TaskMsgDownload", this::download);
        server.createContext("/app/", ex -> WebServices.page(ex, services));
        server.setExecutor(pool);
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void service(HttpExchange ex) throws IOException {
        try {
            String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
            Map<String, Object> res;
            JsonObject args = null;
            try {
                JsonElement e = JsonParser.parseString(text.isEmpty() ? "{}" : text);
                if (e.isJsonObject())
                    args = e.getAsJsonObject();
            } catch (Exception ignored) {
            }
            res = args == null ? Services.fail(400, "无效的请求") : services.request(args);
            reply(ex, 200, "application/json;charset=UTF-8", State.GSON.toJson(res).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            reply(ex, 500, "application/json;charset=UTF-8",
                    State.GSON.toJson(Services.fail(500, "服务器错误：" + e)).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void upload(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        State.Session s = st.session(q.get("sessionId"));
        if (s == null || s.kicked) {
            reply(ex, 401, "application/json;charset=UTF-8",
                    State.GSON.toJson(Services.fail(501, "会话已失效，请重新登录")).getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String name = q.getOrDefault("fileName", "file");
        byte[] data = body;
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b >= 0) {
            String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
            byte[][] part = filePart(body, boundary);
            if (part == null) {
                reply(ex, 400, "application/json;charset=UTF-8",
                        State.GSON.toJson(Services.fail(400, "没有上传的文件")).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String headers = new String(part[0], StandardCharsets.UTF_8);
            int f = headers.indexOf("filename=\"");
            if (f >= 0)
                name = headers.substring(f + 10, headers.indexOf('"', f + 10));
            data = part[1];
        }
        State.Attachment a = new State.Attachment();
        a.name = name;
        a.code = State.newCode();
        if ("true".equals(q.get("retainExt")) && name.lastIndexOf('.') > 0)
            a.code += name.substring(name.lastIndexOf('.'));
        a.appCode = q.getOrDefault("appCode", "");
        a.appDataId = parseInt(q.get("appDataId"));
        a.uploaderId = s.userId;
        a.bytes = data;
        st.addAttachment(a);
        if (st.onAttachmentUploaded(a, "sys.userHead".equals(a.appCode)))
            services.orgChanged();
        Map<String, Object> r = Services.ok("fileCode", a.code);
        r.put("fileId", a.id);
        reply(ex, 200, "application/json;charset=UTF-8", State.GSON.toJson(r).getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        State.Attachment a = st.attachment(parseInt(q.get("fileId")), q.get("fileCode"));
        if (a == null)
            a = NetdiskServices.of(services).linked(q.get("fileCode"));
        if (a == null) {
            reply(ex, 404, "application/json;charset=UTF-8",
                    State.GSON.toJson(Services.fail(404, "文件不存在")).getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean thumb = "true".equals(q.get("thumbnail"));
        byte[] bytes = thumb ? State.thumbnail(a) : a.bytes;
        String type = bytes != a.bytes || a.name.toLowerCase().endsWith(".png") ? "image/png"
                : a.name.toLowerCase().matches(".*\\.jpe?g") ? "image/jpeg"
                : a.name.toLowerCase().endsWith(".gif") ? "image/gif" : "application/octet-stream";
        reply(ex, 200, type, bytes);
    }

    /** multipart 中带 filename 的部分：{头, 内容} */
    private static byte[][] filePart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int p = indexOf(body, delim, 0);
        while (p >= 0) {
            int hs = p + delim.length + 2;
            int he = indexOf(body, crlf2, hs);
            if (he < 0)
                return null;
            int end = indexOf(body, next, he + 4);
            if (end < 0)
                return null;
            byte[] headers = Arrays.copyOfRange(body, hs, he);
            if (new String(headers, StandardCharsets.UTF_8).contains("filename="))
                return new byte[][]{headers, Arrays.copyOfRange(body, he + 4, end)};
            p = end + 2;
        }
        return null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++)
                if (a[i + j] != b[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> m = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
                m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        return m;
    }

    private static int parseInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
