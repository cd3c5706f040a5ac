package taskmsgserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 音视频通话信令：WebSocket 文本帧 {event, data}。
 * 主叫 call 建房间（回 call_ok），被叫 join 进房间（只给加入者回 join_ok，带房间里其他人的ID），
 * offer / answer / _ice_candidate 按 tuid 转给房间里的对方（带上 fuid），
 * quit 或断开时离开房间，房间里其余的人收到 quit {id, liveCount}。媒体不经过这里。
 */
final class SignalServer extends WebSocketServer {
    static final class Room {
        String id, pub;
        // 用户ID -> 连接
        final LinkedHashMap<String, WebSocket> members = new LinkedHashMap<>();
    }

    final Map<String, Room> rooms = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    private SignalServer(int port) {
        super(new InetSocketAddress(port));
        setReuseAddr(true);
    }

    /** 在端口上开始监听（端口为0时由系统分配） */
    static SignalServer open(int port) throws IOException {
        SignalServer s = new SignalServer(port);
        s.start();
        try {
            if (!s.started.await(10, TimeUnit.SECONDS))
                throw new IOException("signal server did not start on port " + port);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (s.startError != null) {
            s.close();
            throw new IOException("signal server: " + s.startError, s.startError);
        }
        return s;
    }

    void close() {
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject msg, data;
        try {
            msg = JsonParser.parseString(text).getAsJsonObject();
            data = msg.has("data") && msg.get("data").isJsonObject() ? msg.getAsJsonObject("data") : new JsonObject();
        } catch (Exception e) {
            send(conn, "error", error(null, "无效的消息"));
            return;
        }
        String event = Services.str(msg, "event");
        String roomId = Services.str(data, "room");
        if (event == null) {
            send(conn, "error", error(roomId, "无效的消息"));
            return;
        }
        switch (event) {
            case "call":
                call(conn, roomId, Services.str(data, "pub"), Services.str(data, "fuid"));
                break;
            case "join":
                join(conn, roomId, Services.str(data, "pub"), Services.str(data, "fuid"));
                break;
            case "offer":
            case "answer":
                relay(conn, event, roomId, data, "sdp");
                break;
            case "_ice_candidate":
                relay(conn, event, roomId, data, "candidate");
                break;
            case "quit":
                leave(conn, roomId);
                break;
            default:
                send(conn, "error", error(roomId, "不支持的事件：" + event));
        }
    }

    private void call(WebSocket conn, String roomId, String pub, String uid) {
        synchronized (this) {
            Room r = rooms.get(roomId);
            if (Services.empty(roomId) || Services.empty(pub) || Services.empty(uid)
                    || (r != null && !pub.equals(r.pub))) {
                send(conn, "error", error(roomId, "无法创建通话"));
                return;
            }
            if (r == null) {
                r = new Room();
                r.id = roomId;
                r.pub = pub;
                rooms.put(roomId, r);
            }
            r.members.put(uid, conn);
        }
        JsonObject d = new JsonObject();
        d.addProperty("room", roomId);
        send(conn, "call_ok", d);
    }

    private void join(WebSocket conn, String roomId, String pub, String uid) {
        List<String> others = new ArrayList<>();
        synchronized (this) {
            Room r = roomId == null ? null : rooms.get(roomId);
            if (r == null || pub == null || !pub.equals(r.pub) || Services.empty(uid)) {
                send(conn, "error", error(roomId, "通话已结束"));
                return;
            }
            for (String id : r.members.keySet())
                if (!id.equals(uid))
                    others.add(id);
            r.members.put(uid, conn);
        }
        JsonObject d = new JsonObject();
        d.addProperty("room", roomId);
        d.addProperty("users", String.join(",", others));
        send(conn, "join_ok", d);
    }

    /** offer / answer / _ice_candidate：发给房间里的 tuid，fuid 为发送连接在房间里的用户 */
    private void relay(WebSocket conn, String event, String roomId, JsonObject data, String key) {
        WebSocket to;
        String from;
        synchronized (this) {
            Room r = roomId == null ? null : rooms.get(roomId);
            from = r == null ? null : memberOf(r, conn);
            to = from == null ? null : r.members.get(Services.str(data, "tuid"));
        }
        if (to == null) {
            send(conn, "error", error(roomId, "对方不在通话中"));
            return;
        }
        JsonObject d = new JsonObject();
        d.addProperty("room", roomId);
        d.addProperty("fuid", from);
        JsonElement payload = data.get(key);
        if (payload != null)
            d.add(key, payload);
        send(to, event, d);
    }

    /** 离开房间（roomId 为 null 时离开所在的全部房间），其余的人收到 quit */
    private void leave(WebSocket conn, String roomId) {
        List<Object[]> notices = new ArrayList<>();
        synchronized (this) {
            for (Room r : new ArrayList<>(rooms.values())) {
                if (roomId != null && !roomId.equals(r.id))
                    continue;
                String uid = memberOf(r, conn);
                if (uid == null)
                    continue;
                r.members.remove(uid);
                if (r.members.isEmpty())
                    rooms.remove(r.id);
                for (WebSocket other : r.members.values())
                    notices.add(new Object[]{other, r.id, uid, r.members.size()});
            }
        }
        for (Object[] n : notices) {
            JsonObject d = new JsonObject();
            d.addProperty("room", (String) n[1]);
            d.addProperty("id", (String) n[2]);
            d.addProperty("liveCount", (Integer) n[3]);
            send((WebSocket) n[0], "quit", d);
        }
    }

    private static String memberOf(Room r, WebSocket conn) {
        for (Map.Entry<String, WebSocket> e : r.members.entrySet())
            if (e.getValue() == conn)
                return e.getKey();
        return null;
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        leave(conn, null);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            // 监听失败（如端口被占用）
            startError = ex;
            started.countDown();
        }
    }

    private static JsonObject error(String roomId, String message) {
        JsonObject d = new JsonObject();
        if (roomId != null)
            d.addProperty("room", roomId);
        d.addProperty("message", message);
        return d;
    }

    private static void send(WebSocket conn, String event, JsonObject data) {
        JsonObject m = new JsonObject();
        m.addProperty("event", event);
        m.add("data", data);
        if (conn.isOpen())
            conn.send(State.GSON.toJson(m));
    }

    int port() {
        return getPort();
    }
}
