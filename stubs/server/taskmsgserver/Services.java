package taskmsgserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import taskmsgserver.State.Group;
import taskmsgserver.State.Msg;
import taskmsgserver.State.Role;
import taskmsgserver.State.Session;
import taskmsgserver.State.User;

/**
 * JSON 服务（app/service）：TaskMsgService 的 HTTP 请求和 IM 连接上的请求共用。
 * 每个服务由当前会话的用户和请求参数，读写 State 算出回答。
 */
public final class Services {
    interface Handler {
        Map<String, Object> call(Session s, User me, JsonObject args) throws Refusal;
    }

    /** 服务拒绝：code 非0，message 提示给用户 */
    static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final String NEW_MSG_NOTIFY = "{\"type\":\"newMsgNotify\"}";
    static final long REVOKE_LIMIT_MS = 2 * 60 * 1000;

    final State st;
    final Map<String, Handler> handlers = new HashMap<>();

    Services(State st) {
        this.st = st;
        handlers.put("sys/quit", this::quit);
        handlers.put("sys/getOrgInfo", this::getOrgInfo);
        handlers.put("sys/user/get", this::getUser);
        handlers.put("sys/user/getOnlineStatus", this::getOnlineStatus);
        handlers.put("sys/getNewMsg", this::getNewMsg);
        handlers.put("sys/receiveMsg", this::receiveMsg);
        handlers.put("sys/sendChatMsg", this::sendChatMsg);
        handlers.put("sys/readMsg", this::readMsg);
        handlers.put("sys/chat/revokeMsg", this::revokeMsg);
        handlers.put("sys/app/getMyAppList", this::getMyAppList);
        handlers.put("sys/taskmsg/getNewCount", (s, me, a) -> ok("count", st.newTaskMsgCount(me.id)));
        handlers.put("task/getBadge", (s, me, a) -> ok("badge", st.taskBadge(me.id)));
        ChatServices.register(this);
        ContactServices.register(this);
        NetdiskServices.register(this);
        WebServices.register(this);
        WorkcircleServices.register(this);
        MailServices.register(this);
        RenxinServices.register(this);
        TaskServices.register(this);
    }

    // ---------------- 入口 ----------------

    /** TaskMsgService 的一次请求（参数里带 app、service、sessionId） */
    Map<String, Object> request(JsonObject args) {
        String app = str(args, "app"), service = str(args, "service");
        Handler h = handlers.get(app + "/" + service);
        if (h == null)
            return fail(404, "服务不存在：" + app + "/" + service);
        Session s = st.session(str(args, "sessionId"));
        if (s == null)
            return fail(501, "会话已失效，请重新登录");
        if (s.kicked)
            return fail(502, "您的账号已在别处登录");
        return call(h, s, args);
    }

    Map<String, Object> call(String key, Session s, JsonObject args) {
        Handler h = handlers.get(key);
        return h == null ? fail(404, "服务不存在：" + key) : call(h, s, args);
    }

    private Map<String, Object> call(Handler h, Session s, JsonObject args) {
        User me;
        synchronized (st) {
            me = st.users.get(s.userId);
        }
        try {
            return h.call(s, me, args);
        } catch (Refusal r) {
            return fail(r.code, r.getMessage());
        }
    }

    // ---------------- 登录 / 退出 ----------------

    /** IM 连接上的 sys/login：校验企业编码+用户名（或手机号）和 MD5 密码，建立会话，返回 loginRet */
    Map<String, Object> login(JsonObject a, ImServer.Conn conn) {
        String orgcode = first(str(a, "orgcode"), str(a, "orgCode"));
        String loginname = first(str(a, "loginname"), str(a, "loginName"));
        String mobile = str(a, "mobile");
        String password = str(a, "password");
        String clientType = str(a, "clientType");
        List<ImServer.Conn> kickedConns = new ArrayList<>();
        List<ImServer.Conn> closedConns = new ArrayList<>();
        Map<String, Object> ret;
        synchronized (st) {
            User u = null;
            if (!empty(loginname)) {
                if (orgcode == null || !orgcode.equalsIgnoreCase(st.orgString("code")))
                    return loginFail(12, "企业编码不存在");
                for (User o : st.users.values())
                    if (loginname.equalsIgnoreCase(o.loginname))
                        u = o;
            } else if (!empty(mobile)) {
                for (User o : st.users.values())
                    if (mobile.equals(o.mobile))
                        u = o;
            }
            if (u == null || password == null || !password.equalsIgnoreCase(u.md5))
                return loginFail(12, "用户名或密码错误");
            if (u.disabled == 1)
                return loginFail(13, "账号已被停用，请联系管理员");

            // 断线重连时带着原会话
            Session s = st.session(str(a, "sessionId"));
            if (s != null && (s.userId != u.id || s.kicked))
                s = null;
            if (s == null) {
                s = new Session();
                s.id = State.newCode();
                s.userId = u.id;
                s.clientType = clientType;
                s.deviceId = str(a, "deviceId");
                // 同一用户同类终端只保留一个会话：同一设备的旧会话作废，别的设备收到“在别处登录”
                for (Iterator<Session> it = st.sessions.values().iterator(); it.hasNext(); ) {
                    Session o = it.next();
                    if (o.userId != u.id || o.kicked || o.isPc() != s.isPc())
                        continue;
                    if (Objects.equals(o.deviceId, s.deviceId)) {
                        it.remove();
                        if (o.conn != null && o.conn != conn)
                            closedConns.add(o.conn);
                    } else {
                        o.kicked = true;
                        if (o.conn != null)
                            kickedConns.add(o.conn);
                    }
                    o.conn = null;
                }
                st.sessions.put(s.id, s);
            } else if (s.conn != null && s.conn != conn) {
                closedConns.add(s.conn);
            }
            s.conn = conn;
            conn.session = s;
            ret = loginRet(u, s);
        }
        for (ImServer.Conn c : kickedConns) {
            c.session = null;
            c.send(1, "{\"type\":\"loginOnOther\"}");
            c.send(3, null);
        }
        for (ImServer.Conn c : closedConns) {
            c.session = null;
            c.close();
        }
        return ret;
    }

    private static Map<String, Object> loginFail(int code, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", "loginRet");
        m.put("code", code);
        m.put("message", message);
        return m;
    }

    private Map<String, Object> loginRet(User u, Session s) {
        JsonObject org = st.org.deepCopy();
        org.addProperty("lastUpdateTime", State.time(st.orgLastUpdate));
        org.addProperty("appsLastUpdate", State.time(st.appsLastUpdate));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", "loginRet");
        m.put("code", 0);
        m.put("message", "");
        m.put("sessionId", s.id);
        m.put("org", org);
        m.put("user", userJson(u));
        m.put("curServerTime", State.time(new Date()));
        m.put("banners", st.banners);
        m.put("newTaskMsgCount", st.newTaskMsgCount(u.id));
        m.put("mailAccounts", u.mailAccounts);
        m.put("leader", st.leaders(u));
        m.put("under", st.under(u));
        return m;
    }

    private Map<String, Object> userJson(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.id);
        m.put("code", u.code);
        m.put("name", u.name);
        m.put("loginname", u.loginname);
        m.put("mobile", u.mobile);
        m.put("email", u.email);
        m.put("motto", u.motto);
        m.put("sex", u.sex);
        m.put("head_id", u.head_id);
        m.put("post", u.post);
        m.put("dep_id", u.deps.length > 0 ? u.deps[0] : 0);
        m.put("dep_name", st.depNames(u));
        m.put("create_group", u.create_group);
        m.put("look_all", u.look_all);
        m.put("look_self_bureau", u.look_self_bureau);
        m.put("look_self_dep", u.look_self_dep);
        m.put("look_leader", u.look_leader);
        m.put("look_under", u.look_under);
        m.put("disable_chpwd", u.disable_chpwd);
        Map<String, Object> groups = new LinkedHashMap<>();
        for (Group g : st.groups.values())
            if (g.members.contains(u.id) && g.favorites.contains(u.id))
                groups.put(String.valueOf(g.id), st.groupJson(g));
        m.put("groups", groups);
        m.put("muteRoles", u.muteRoles);
        m.put("muteGroups", u.muteGroups);
        return m;
    }

    /** sys/quit：会话作废，IM连接断开 */
    Map<String, Object> quit(Session s, User me, JsonObject a) {
        ImServer.Conn c;
        synchronized (st) {
            st.sessions.remove(s.id);
            c = s.conn;
            s.conn = null;
        }
        if (c != null) {
            c.session = null;
            c.close();
        }
        return ok();
    }

    // ---------------- 组织结构 ----------------

    Map<String, Object> getOrgInfo(Session s, User me, JsonObject a) {
        synchronized (st) {
            List<Object> deps = new ArrayList<>();
            for (State.Dep d : st.deps.values()) {
                List<Integer> du = st.depUsers(d.id);
                du.removeIf(id -> st.users.get(id).disabled == 1);
                deps.add(new Object[]{d.id, d.code, d.name, d.parent_id, du, st.subDeps(d.id)});
            }
            List<Object> roles = new ArrayList<>();
            for (Role r : st.roles.values())
                if (java.util.Arrays.stream(r.users).anyMatch(id -> id == me.id))
                    roles.add(new Object[]{r.id, r.code, r.name, r.users, r.type, r.head_id, r.allow_apply_join, r.description});
            List<Object> users = new ArrayList<>();
            for (User u : st.users.values())
                if (u.disabled == 0)
                    users.add(userRow(u));
            List<Object> friends = new ArrayList<>();
            for (int id : me.friends)
                if (st.users.containsKey(id))
                    friends.add(userRow(st.users.get(id)));
            Map<String, Object> m = ok();
            m.put("deps", deps);
            m.put("roles", roles);
            m.put("users", users);
            m.put("friends", friends);
            m.put("lastUpdateTime", State.time(st.orgLastUpdate));
            return m;
        }
    }

    private Object[] userRow(User u) {
        return new Object[]{u.id, u.code, u.name, u.head_id, u.sex,
                st.cellText(u, st.orgString("user_cell_left_info")),
                st.cellText(u, st.orgString("user_cell_right_info")),
                st.cellText(u, st.orgString("user_cell_bottom_info"))};
    }

    Map<String, Object> getUser(Session s, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            User u = st.users.get(intOf(a, "userId", 0));
            if (u == null)
                throw new Refusal(1, "用户不存在");
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", u.id);
            m.put("code", u.code);
            m.put("name", u.name);
            m.put("post", u.post);
            m.put("motto", u.motto);
            m.put("email", u.email);
            m.put("mobile", u.mobile);
            m.put("tel_short", u.tel_short);
            m.put("tel_work", u.tel_work);
            m.put("tel_home", u.tel_home);
            m.put("tel_other", u.tel_other);
            m.put("sex", u.sex);
            m.put("dep_id", u.deps.length > 0 ? u.deps[0] : 0);
            m.put("dep_name", st.depNames(u));
            m.put("head_id", u.head_id);
            m.put("netstatus", st.cellText(u, "net_status"));
            Map<String, Object> r = ok("user", m);
            r.put("dep_name", st.depNames(u));
            return r;
        }
    }

    Map<String, Object> getOnlineStatus(Session s, User me, JsonObject a) {
        List<String> status = new ArrayList<>();
        for (int id : intList(a.get("usersId")))
            status.add(String.valueOf(st.onlineStatus(id)));
        return ok("status", status);
    }

    Map<String, Object> getMyAppList(Session s, User me, JsonObject a) {
        synchronized (st) {
            Map<String, Object> m = ok("categorys", st.categorys);
            m.put("apps", st.apps);
            return m;
        }
    }

    // ---------------- 消息 ----------------

    /** sys/getNewMsg：本用户待取的消息（最多100条），已读位置，电脑端是否在线 */
    Map<String, Object> getNewMsg(Session s, User me, JsonObject a) {
        synchronized (st) {
            List<Object> msgs = new ArrayList<>();
            for (Map<String, Object> m : me.inbox.values()) {
                if (msgs.size() >= 100)
                    break;
                msgs.add(m);
            }
            boolean pcOnline = false;
            for (Session o : st.sessions.values())
                if (o.userId == me.id && o.isPc() && o.conn != null && !o.kicked)
                    pcOnline = true;
            Map<String, Object> r = ok("msgs", msgs);
            r.put("lastReadId", me.lastReadId);
            r.put("pcOnline", pcOnline);
            return r;
        }
    }

    /** sys/receiveMsg：确认收到，从待取消息中删除（msgIds；没有时删除 msgId 及以前的） */
    Map<String, Object> receiveMsg(Session s, User me, JsonObject a) {
        synchronized (st) {
            List<Integer> ids = intList(a.get("msgIds"));
            if (ids.isEmpty()) {
                int max = intOf(a, "msgId", 0);
                me.inbox.keySet().removeIf(id -> id <= max);
            } else {
                me.inbox.keySet().removeAll(ids);
            }
            return ok();
        }
    }

    Map<String, Object> sendChatMsg(Session s, User me, JsonObject a) throws Refusal {
        Msg m;
        synchronized (st) {
            String clientMsgId = str(a, "msgId");
            if (!empty(clientMsgId))
                for (Msg o : st.msgs.values())
                    if (o.senderId == me.id && clientMsgId.equals(o.clientMsgId)) {
                        Map<String, Object> r = ok("msgId", o.id);
                        r.put("receiversCount", o.receivers.size());
                        return r;
                    }
            m = newMessage(s, me, a, "chatMsg");
            m.clientMsgId = clientMsgId;
            m.json.put("content", str(a, "content"));
            m.json.put("contentType", first(str(a, "contentType"), "text"));
            if (a.has("atUserIds"))
                m.json.put("atUserIds", intList(a.get("atUserIds")));
            if (!empty(str(a, "appCode")))
                m.json.put("appCode", str(a, "appCode"));
            if (a.has("appDataId"))
                m.json.put("appDataId", a.get("appDataId"));
            post(m);
        }
        notifyUsers(m.receivers);
        Map<String, Object> r = ok("msgId", m.id);
        r.put("receiversCount", m.receivers.size());
        return r;
    }

    /**
     * 新消息：按单聊接收人（receiverId）或群组（groupType+groupId）定接收人（不含发送人），
     * 填公共字段。调用方须持有 st 的锁，补完内容后调用 post。
     */
    Msg newMessage(Session s, User me, JsonObject a, String type) throws Refusal {
        String groupType = str(a, "groupType");
        int groupId = intOf(a, "groupId", 0);
        int receiverId = intOf(a, "receiverId", 0);
        if (Integer.valueOf(1).equals(intOf(st.org, "disable_chat")))
            throw new Refusal(1, "企业已禁用聊天功能");
        Msg m = new Msg();
        if (empty(groupType)) {
            if (!st.users.containsKey(receiverId))
                throw new Refusal(1, "接收人不存在");
            m.receivers.add(receiverId);
        } else {
            List<Integer> members = st.groupMembers(groupType, groupId);
            if (members == null)
                throw new Refusal(1, "群组不存在");
            if (("user".equals(groupType) || "temp".equals(groupType)) && !members.contains(me.id))
                throw new Refusal(1, "您不是该群组的成员");
            for (int id : members)
                if (id != me.id && st.users.containsKey(id))
                    m.receivers.add(id);
        }
        m.id = st.nextMsgId++;
        m.senderId = me.id;
        m.time = System.currentTimeMillis();
        m.json = new LinkedHashMap<>();
        m.json.put("type", type);
        m.json.put("id", m.id);
        m.json.put("senderId", me.id);
        m.json.put("senderName", me.name);
        m.json.put("sendtime", State.time(new Date(m.time)));
        m.json.put("clientType", s.isPc() ? "pc" : "mobile");
        if (empty(groupType)) {
            m.json.put("receiverId", receiverId);
        } else {
            m.json.put("groupType", groupType);
            m.json.put("groupId", groupId);
            m.json.put("groupName", st.groupName(groupType, groupId));
        }
        return m;
    }

    /** 文件套接字上的 sendFile：文件内容已收完，生成 fileMsg 发给接收人；消息ID即文件ID（receiveFile 用） */
    Map<String, Object> sendFile(Session s, User me, JsonObject a, byte[] bytes) throws Refusal {
        Msg m;
        synchronized (st) {
            m = newMessage(s, me, a, "fileMsg");
            m.clientMsgId = str(a, "fileCode");
            m.file = new State.Attachment();
            m.file.name = first(str(a, "fileName"), "file");
            m.file.code = first(m.clientMsgId, State.newCode());
            m.file.appCode = "sys.chatFile";
            m.file.uploaderId = me.id;
            m.file.bytes = bytes;
            m.json.put("fileType", first(str(a, "fileType"), "file"));
            m.json.put("fileName", m.file.name);
            m.json.put("fileSize", (long) bytes.length);
            m.json.put("seconds", intOf(a, "seconds", 0));
            m.json.put("fileCode", m.file.code);
            post(m);
        }
        notifyUsers(m.receivers);
        Map<String, Object> r = ok("msgId", m.id);
        r.put("receiversCount", m.receivers.size());
        return r;
    }

    /** 保存消息并放入每个接收人的待取消息（调用方持有 st 的锁，之后调用 notifyUsers） */
    void post(Msg m) {
        st.msgs.put(m.id, m);
        for (int r : m.receivers)
            st.deliver(m, r);
    }

    /** 给在线的用户推送 newMsgNotify，客户端随后调 sys/getNewMsg */
    void notifyUsers(Collection<Integer> userIds) {
        for (int id : new LinkedHashSet<>(userIds))
            for (ImServer.Conn c : st.conns(id))
                c.send(1, NEW_MSG_NOTIFY);
    }

    /** 组织信息变了：推送 orgChange，在线客户端重新同步 sys/getOrgInfo */
    void orgChanged() {
        for (ImServer.Conn c : st.conns(0))
            c.send(1, "{\"type\":\"orgChange\"}");
    }

    /** sys/readMsg：msgId 为一个ID或逗号分隔的多个ID，记入已读 */
    Map<String, Object> readMsg(Session s, User me, JsonObject a) {
        synchronized (st) {
            for (int id : intList(a.get("msgId"))) {
                Msg m = st.msgs.get(id);
                if (m != null && m.receivers.contains(me.id)) {
                    m.readers.add(me.id);
                    me.lastReadId = Math.max(me.lastReadId, id);
                }
            }
            return ok();
        }
    }

    /** sys/chat/revokeMsg：发送人2分钟内撤回；未取走的从待取消息中删除，已取走的接收人收到撤回提示 */
    Map<String, Object> revokeMsg(Session s, User me, JsonObject a) throws Refusal {
        List<Integer> told = new ArrayList<>();
        synchronized (st) {
            Msg m = st.msgs.get(intOf(a, "msgId", 0));
            if (m == null)
                throw new Refusal(1, "消息不存在");
            if (m.senderId != me.id)
                throw new Refusal(1, "只能撤回自己发送的消息");
            if (m.revoked)
                return ok();
            if (System.currentTimeMillis() - m.time > REVOKE_LIMIT_MS)
                throw new Refusal(1, "发送时间超过2分钟的消息不能撤回");
            m.revoked = true;
            Msg notice = new Msg();
            notice.id = st.nextMsgId++;
            notice.senderId = me.id;
            notice.time = System.currentTimeMillis();
            notice.json = new LinkedHashMap<>(m.json);
            notice.json.remove("atUserIds");
            notice.json.put("type", "chatMsg");
            notice.json.put("id", notice.id);
            notice.json.put("sendtime", State.time(new Date(notice.time)));
            notice.json.put("content", me.name + "撤回了一条消息");
            notice.json.put("contentType", "notice");
            // 接收人据此把本地那条消息换成撤回提示
            notice.json.put("revokeMsgId", m.id);
            for (int r : m.receivers) {
                User u = st.users.get(r);
                if (u != null && u.inbox.remove(m.id) == null && m.delivered.contains(r))
                    notice.receivers.add(r);
            }
            if (!notice.receivers.isEmpty()) {
                post(notice);
                told.addAll(notice.receivers);
            }
        }
        notifyUsers(told);
        return ok();
    }

    // ---------------- 工具 ----------------

    static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", 0);
        return m;
    }

    static Map<String, Object> ok(String key, Object value) {
        Map<String, Object> m = ok();
        m.put(key, value);
        return m;
    }

    static Map<String, Object> fail(int code, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("message", message);
        return m;
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    static String first(String a, String b) {
        return empty(a) ? b : a;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull())
            return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static Integer intOf(JsonObject o, String key) {
        String s = str(o, key);
        if (empty(s))
            return null;
        try {
            return (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static int intOf(JsonObject o, String key, int def) {
        Integer v = intOf(o, key);
        return v == null ? def : v;
    }

    /** 整数列表：JSON 数组，或一个数，或逗号分隔的字符串 */
    static List<Integer> intList(JsonElement e) {
        List<Integer> list = new ArrayList<>();
        if (e == null || e.isJsonNull())
            return list;
        if (e.isJsonArray()) {
            for (JsonElement x : (JsonArray) e)
                if (x.isJsonPrimitive())
                    list.addAll(intList(x));
            return list;
        }
        for (String part : e.getAsString().split(",")) {
            try {
                if (!part.trim().isEmpty())
                    list.add((int) Double.parseDouble(part.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return list;
    }
}
