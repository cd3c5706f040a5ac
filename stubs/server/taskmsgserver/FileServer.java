package taskmsgserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 文件传输套接字：每次传输一条短连接。客户端先发一个类型1的包（JSON 请求），之后：
 * 上传：服务端回 "ok\n"，客户端发 fileSize 字节，服务端回一行 JSON 结果；
 * 下载：服务端回一行 {"code":0,"fileSize":总大小}，客户端发一个字节 0，服务端从 start 起发出其余字节后关闭。
 * 请求：sys/sendFile、sys/receiveFile、sys/app/uploadAttach、sys/app/downloadAttach，
 * 云盘的 netdisk/personal|public 的 uploadFile、updateFile、downloadFile（NetdiskServices）。
 */
public final class FileServer {
    static final long MAX_SIZE = 256L * 1024 * 1024;

    private final Services services;
    private final State st;
    private final ServerSocket server;
    private volatile boolean stopped;

    FileServer(Services services, int port) throws IOException {
        this.services = services;
        this.st = services.st;
        this.server = new ServerSocket(port);
        Thread t = new Thread(this::acceptLoop, "taskmsg-file-accept");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return server.getLocalPort();
    }

    void stop() {
        stopped = true;
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> handle(s), "taskmsg-file-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!stopped)
                    System.err.println("[taskmsg-file] accept: " + e);
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket sock = socket) {
            sock.setSoTimeout(60_000);
            DataInputStream in = new DataInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            byte[] head = new byte[4];
            in.readFully(head);
            int len = (head[1] & 0xff) << 16 | (head[2] & 0xff) << 8 | (head[3] & 0xff);
            byte[] body = new byte[len];
            in.readFully(body);
            if (head[0] != 1) {
                line(out, Services.fail(400, "无效的请求"));
                return;
            }
            JsonObject req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            State.Session s = st.session(Services.str(req, "sessionId"));
            if (s == null || s.kicked) {
                line(out, Services.fail(501, "会话已失效，请重新登录"));
                return;
            }
            State.User me;
            synchronized (st) {
                me = st.users.get(s.userId);
            }
            switch (service(req)) {
                case "sendFile": {
                    byte[] bytes = receive(in, out, req);
                    if (bytes == null)
                        return;
                    try {
                        line(out, services.sendFile(s, me, req, bytes));
                    } catch (Services.Refusal r) {
                        line(out, Services.fail(r.code, r.getMessage()));
                    }
                    return;
                }
                case "receiveFile": {
                    State.Msg m;
                    synchronized (st) {
                        m = st.msgs.get(Services.intOf(req, "id", 0));
                    }
                    if (m == null || m.file == null || m.revoked || (m.senderId != me.id && !m.receivers.contains(me.id))) {
                        line(out, Services.fail(1, "文件不存在"));
                        return;
                    }
                    boolean thumb = Services.intOf(req, "thumbnail", 0) == 1 && "image".equals(m.json.get("fileType"));
                    send(in, out, thumb ? State.thumbnail(m.file) : m.file.bytes, req);
                    return;
                }
                case "app/uploadAttach": {
                    byte[] bytes = receive(in, out, req);
                    if (bytes == null)
                        return;
                    State.Attachment a = st.attachment(0, Services.str(req, "fileCode"));
                    if (a == null)
                        a = new State.Attachment();
                    a.code = Services.str(req, "fileCode");
                    a.name = Services.str(req, "fileName");
                    a.appCode = Services.first(Services.str(req, "appCode"), "");
                    a.appDataId = Services.intOf(req, "appDataId", 0);
                    a.uploaderId = me.id;
                    a.bytes = bytes;
                    st.addAttachment(a);
                    if (st.onAttachmentUploaded(a, "true".equals(Services.str(req, "onlyOne"))))
                        services.orgChanged();
                    Map<String, Object> r = Services.ok("fileId", a.id);
                    r.put("fileCode", a.code);
                    line(out, r);
                    return;
                }
                case "app/downloadAttach": {
                    State.Attachment a = st.attachment(Services.intOf(req, "fileId", 0), Services.str(req, "fileCode"));
                    try {
                        // 旧版网盘的文件：网盘里该编码的版本
                        if (a == null && "netdisc.file".equals(Services.str(req, "appCode")))
                            a = NetdiskServices.of(services).version(s, me, null, null, Services.str(req, "fileCode"));
                    } catch (Services.Refusal r) {
                        line(out, Services.fail(r.code, r.getMessage()));
                        return;
                    }
                    if (a == null) {
                        line(out, Services.fail(1, "附件不存在"));
                        return;
                    }
                    send(in, out, a.bytes, req);
                    return;
                }
                case "personal/uploadFile":
                case "public/uploadFile":
                case "personal/updateFile":
                case "public/updateFile": {
                    NetdiskServices nd = NetdiskServices.of(services);
                    String service = service(req);
                    try {
                        nd.checkUpload(s, me, service, req);
                        byte[] bytes = receive(in, out, req);
                        if (bytes != null)
                            line(out, nd.upload(s, me, service, req, bytes));
                    } catch (Services.Refusal r) {
                        line(out, Services.fail(r.code, r.getMessage()));
                    }
                    return;
                }
                case "personal/downloadFile":
                case "public/downloadFile": {
                    byte[] bytes;
                    try {
                        bytes = NetdiskServices.of(services).download(s, me, service(req), req);
                    } catch (Services.Refusal r) {
                        line(out, Services.fail(r.code, r.getMessage()));
                        return;
                    }
                    send(in, out, bytes, req);
                    return;
                }
                default:
                    line(out, Services.fail(404, "不支持的请求：" + Services.str(req, "app") + "/" + Services.str(req, "service")));
            }
        } catch (Exception e) {
            if (!stopped)
                System.err.println("[taskmsg-file] " + e);
        }
    }

    /** 请求的服务名；没有 service 时按字段判断 */
    private static String service(JsonObject req) {
        String service = Services.str(req, "service");
        if (!Services.empty(service))
            return service;
        if (req.has("fileType"))
            return "sendFile";
        if (req.has("appCode") && req.has("fileSize"))
            return "app/uploadAttach";
        if (req.has("fileId"))
            return "app/downloadAttach";
        return req.has("id") ? "receiveFile" : "";
    }

    /** 上传：回 ok，收 fileSize 字节 */
    private static byte[] receive(DataInputStream in, OutputStream out, JsonObject req) throws IOException {
        long size = (long) Double.parseDouble(Services.first(Services.str(req, "fileSize"), "-1"));
        if (size < 0 || size > MAX_SIZE) {
            line(out, Services.fail(1, "文件大小无效"));
            return null;
        }
        out.write("ok\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
        byte[] bytes = new byte[(int) size];
        in.readFully(bytes);
        return bytes;
    }

    /** 下载：回总大小，等客户端的 0 字节，从 start 起发送 */
    private static void send(DataInputStream in, OutputStream out, byte[] bytes, JsonObject req) throws IOException {
        Map<String, Object> r = Services.ok("fileSize", (long) bytes.length);
        line(out, r);
        if (in.read() < 0)
            return;
        long start = Math.max(0, (long) Double.parseDouble(Services.first(Services.str(req, "start"), "0")));
        if (start < bytes.length)
            out.write(bytes, (int) start, bytes.length - (int) start);
        out.flush();
    }

    private static void line(OutputStream out, Map<String, Object> json) throws IOException {
        out.write((State.GSON.toJson(json) + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
