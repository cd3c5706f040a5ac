package taskmsgserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import taskmsgserver.State.Msg;
import taskmsgserver.State.Session;
import taskmsgserver.State.User;

/**
 * 聊天：已读回执。sys/readMsg（IM 连接和 HTTP 都走这里）记下阅读人后，
 * 给消息的发送人发一条 appMsg（appCode "sys.ReadRet"，appDataId 为被读消息ID，senderId 为阅读人），
 * 发送人的客户端据此记入阅读记录，显示“已读”/“N人未读”和群消息的已读成员。
 */
final class ChatServices {
    private final Services s;
    private final State st;
    private final Services.Handler readMsg;

    private ChatServices(Services s) {
        this.s = s;
        this.st = s.st;
        this.readMsg = s.handlers.get("sys/readMsg");
    }

    static void register(Services s) {
        ChatServices c = new ChatServices(s);
        s.handlers.put("sys/readMsg", c::readMsg);
    }

    /** 第一次读到的消息给发送人回执 */
    Map<String, Object> readMsg(Session ss, User me, JsonObject a) throws Services.Refusal {
        List<Integer> senders = new ArrayList<>();
        Map<String, Object> ret;
        synchronized (st) {
            List<Msg> first = new ArrayList<>();
            for (int id : Services.intList(a.get("msgId"))) {
                Msg m = st.msgs.get(id);
                if (m != null && m.receivers.contains(me.id) && !m.readers.contains(me.id) && !m.revoked)
                    first.add(m);
            }
            ret = readMsg.call(ss, me, a);
            for (Msg m : first) {
                if (!m.readers.contains(me.id) || !st.users.containsKey(m.senderId))
                    continue;
                Msg r = new Msg();
                r.id = st.nextMsgId++;
                r.senderId = me.id;
                r.time = System.currentTimeMillis();
                r.receivers.add(m.senderId);
                r.json = new LinkedHashMap<>();
                r.json.put("type", "appMsg");
                r.json.put("id", r.id);
                r.json.put("appCode", "sys.ReadRet");
                r.json.put("appDataType", m.json.get("type"));
                r.json.put("appDataId", m.id);
                r.json.put("senderId", me.id);
                r.json.put("senderName", me.name);
                r.json.put("sendtime", State.time(new Date(r.time)));
                r.json.put("clientType", ss.isPc() ? "pc" : "mobile");
                r.json.put("content", "");
                r.json.put("message", "");
                s.post(r);
                senders.add(m.senderId);
            }
        }
        s.notifyUsers(senders);
        return ret;
    }
}
