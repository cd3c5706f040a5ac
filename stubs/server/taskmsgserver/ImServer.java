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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IM 长连接：包 = 1字节类型 + 3字节大端长度 + UTF-8 JSON。类型 1 消息，2 心跳（原样回一个心跳），3 强制退出（服务端发）。
 * 请求：sys/login、sys/quit、sendChatMsg、readMsg、chat/revokeMsg（后三个回 xxxRet，按连接认人）；
 * 推送：newMsgNotify、loginOnOther。
 */
public final class ImServer {
    final Services services;
    private final ServerSocket server;
    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    private volatile boolean stopped;

    ImServer(Services services, int port) throws IOException {
        this.services = services;
        this.server = new ServerSocket(port);
        Thread t = new Thread(this::acceptLoop, "taskmsg-im-accept");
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
        for (Conn c : conns)
            c.close();
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                Socket s = server.accept();
                Conn c = new Conn(s);
                conns.add(c);
                Thread t = new Thread(c, "taskmsg-im-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!stopped)
                    System.err.println("[taskmsg-im] accept: " + e);
            }
        }
    }

    /** 一个客户端连接 */
    final class Conn implements Runnable {
        final Socket socket;
        private final OutputStream out;
        volatile State.Session session;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        /** 发一个包（body 为 null 时只有包头） */
        synchronized void send(int type, String json) {
            byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
            byte[] head = {(byte) type, (byte) (body.length >>> 16), (byte) (body.length >>> 8), (byte) body.length};
            try {
                out.write(head);
                out.write(body);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                byte[] head = new byte[4];
                while (true) {
                    in.readFully(head);
                    int type = head[0];
                    int len = (head[1] & 0xff) << 16 | (head[2] & 0xff) << 8 | (head[3] & 0xff);
                    byte[] body = new byte[len];
                    in.readFully(body);
                    if (type == 2) {
                        send(2, null);
                    } else if (type == 1) {
                        onMessage(new String(body, StandardCharsets.UTF_8));
                    } else if (type != 3) {
                        break;
                    }
                }
            } catch (Exception e) {
                // 连接断开
            } finally {
                conns.remove(this);
                State.Session s = session;
                if (s != null) {
                    synchronized (services.st) {
                        if (s.conn == this)
                            s.conn = null;
                    }
                }
                close();
            }
        }

        private void onMessage(String text) {
            JsonObject req;
            try {
                req = JsonParser.parseString(text).getAsJsonObject();
            } catch (Exception e) {
                send(1, "{\"type\":\"error\",\"message\":\"无效的消息\"}");
                return;
            }
            String service = Services.str(req, "service");
            if ("login".equals(service)) {
                send(1, State.GSON.toJson(services.login(req, this)));
                return;
            }
            State.Session s = session;
            String retType = service + "Ret";
            if (s == null || s.kicked) {
                Map<String, Object> r = Services.fail(501, "尚未登录");
                r.put("type", "quit".equals(service) ? "error" : retType);
                send(1, State.GSON.toJson(r));
                return;
            }
            if ("quit".equals(service)) {
                services.call("sys/quit", s, req);
                return;
            }
            if ("sendChatMsg".equals(service) || "readMsg".equals(service) || "chat/revokeMsg".equals(service)) {
                Map<String, Object> r = services.call("sys/" + service, s, req);
                Map<String, Object> ret = new java.util.LinkedHashMap<>();
                ret.put("type", retType);
                ret.putAll(r);
                send(1, State.GSON.toJson(ret));
                return;
            }
            Map<String, Object> err = Services.fail(404, "不支持的请求：" + service);
            err.put("type", "error");
            send(1, State.GSON.toJson(err));
        }
    }
}
