package taskmsgserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * 替代后端的内存数据：启动时由 seed.json 装入企业、部门、角色、用户、应用，之后只由请求改变。
 * 所有读写都在本对象上同步。
 */
public final class State {
    static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    static final class Dep {
        int id, parent_id, leader_id;
        String code, name;
    }

    static final class Role {
        int id, head_id, allow_apply_join;
        String code, name, type, description;
        int[] users = new int[0];
    }

    static final class User {
        int id, sex, head_id, disabled;
        String code, loginname, password, name, mobile, email, motto, post;
        String tel_short, tel_work, tel_home, tel_other;
        int[] deps = new int[0];
        int create_group, look_all, look_self_bureau, look_self_dep, look_leader, look_under, disable_chpwd;
        int[] muteRoles = new int[0], muteGroups = new int[0];
        JsonArray mailAccounts = new JsonArray();
        transient String md5;
        // 已读的最大消息ID
        transient int lastReadId;
        // 待取的消息（sys/getNewMsg 取，sys/receiveMsg 确认后删除）
        transient LinkedHashMap<Integer, Map<String, Object>> inbox = new LinkedHashMap<>();
        transient Set<Integer> friends = new LinkedHashSet<>();
    }

    static final class Session {
        String id, clientType, deviceId;
        int userId;
        Date loginTime = new Date();
        // IM连接，断开后为null（会话仍可用于HTTP）
        ImServer.Conn conn;
        // 已在别处登录：HTTP 返回 502
        boolean kicked;

        boolean isPc() {
            return clientType != null && clientType.toLowerCase().contains("pc");
        }
    }

    static final class Group {
        int id, user_id;
        String name, type;
        LinkedHashSet<Integer> members = new LinkedHashSet<>();
        // 保存到通讯录“用户群组”的成员（登录时随 user.groups 返回）
        LinkedHashSet<Integer> favorites = new LinkedHashSet<>();
    }

    /** 聊天消息 / 文件消息 */
    static final class Msg {
        int id, senderId;
        long time;
        String clientMsgId;
        Map<String, Object> json;
        List<Integer> receivers = new ArrayList<>();
        Set<Integer> readers = new HashSet<>();
        Set<Integer> delivered = new HashSet<>();
        boolean revoked;
        // 文件消息的内容
        Attachment file;
    }

    static final class Attachment {
        int id, appDataId, uploaderId;
        String code, name, appCode;
        byte[] bytes;
        Date time = new Date();
    }

    /** 任务安排（task 应用）：接收人ID -> 状态（小于4为未完成） */
    static final class Task {
        int id;
        Map<Integer, Integer> receivers = new LinkedHashMap<>();
    }

    /** 任讯（sys/taskmsg）：接收人ID -> 状态（0为未读） */
    static final class TaskMsg {
        int id;
        Map<Integer, Integer> receivers = new LinkedHashMap<>();
    }

    JsonObject org;
    Date orgLastUpdate = new Date(), appsLastUpdate = new Date();
    final LinkedHashMap<Integer, Dep> deps = new LinkedHashMap<>();
    final LinkedHashMap<Integer, Role> roles = new LinkedHashMap<>();
    final LinkedHashMap<Integer, User> users = new LinkedHashMap<>();
    JsonArray apps = new JsonArray(), categorys = new JsonArray(), banners = new JsonArray();
    final Map<String, Session> sessions = new HashMap<>();
    final LinkedHashMap<Integer, Group> groups = new LinkedHashMap<>();
    final Map<Integer, Msg> msgs = new HashMap<>();
    final LinkedHashMap<Integer, Attachment> attachments = new LinkedHashMap<>();
    final List<Task> tasks = new ArrayList<>();
    final List<TaskMsg> taskmsgs = new ArrayList<>();
    int nextMsgId = 1, nextAttachId = 1, nextGroupId = 1;

    State(JsonObject seed) {
        org = seed.getAsJsonObject("org");
        for (JsonElement e : seed.getAsJsonArray("deps")) {
            Dep d = GSON.fromJson(e, Dep.class);
            deps.put(d.id, d);
        }
        for (JsonElement e : seed.getAsJsonArray("roles")) {
            Role r = GSON.fromJson(e, Role.class);
            roles.put(r.id, r);
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            User u = GSON.fromJson(e, User.class);
            u.md5 = md5(u.password);
            u.inbox = new LinkedHashMap<>();
            u.friends = new LinkedHashSet<>();
            users.put(u.id, u);
        }
        if (seed.has("apps"))
            apps = seed.getAsJsonArray("apps");
        if (seed.has("categorys"))
            categorys = seed.getAsJsonArray("categorys");
        if (seed.has("banners"))
            banners = seed.getAsJsonArray("banners");

        // 种子数据里引用的头像、图标、横幅图片：生成图片附件
        for (User u : users.values())
            if (u.head_id > 0)
                putImage(u.head_id, null, "head_" + u.id + ".png", 96, 96, u.name);
        for (Role r : roles.values())
            if (r.head_id > 0)
                putImage(r.head_id, null, "role_" + r.id + ".png", 96, 96, r.name);
        for (JsonArray list : new JsonArray[]{apps, categorys})
            for (JsonElement e : list) {
                JsonObject o = e.getAsJsonObject();
                if (o.has("icon_code") && !o.get("icon_code").isJsonNull())
                    putImage(0, o.get("icon_code").getAsString(), o.get("icon_code").getAsString() + ".png", 72, 72,
                            o.has("app_name") ? o.get("app_name").getAsString() : o.get("name").getAsString());
            }
        for (JsonElement e : banners) {
            String code = e.getAsJsonObject().get("code").getAsString();
            putImage(0, code, code + ".png", 640, 200, code);
        }
    }

    // ---------------- 工具 ----------------

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String time(Date d) {
        return new SimpleDateFormat(DATE_FORMAT).format(d);
    }

    static String newCode() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static boolean isImage(String name) {
        String n = name == null ? "" : name.toLowerCase();
        return n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".gif") || n.endsWith(".bmp");
    }

    /** 由名字生成一张纯色图片（头像、图标、横幅） */
    private void putImage(int id, String code, String name, int w, int h, String seedText) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int hash = seedText == null ? 0 : seedText.hashCode();
        g.setColor(Color.getHSBColor((hash & 0xff) / 255f, 0.5f, 0.85f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillOval(w / 4, h / 4, w / 2, h / 2);
        g.dispose();
        Attachment a = new Attachment();
        a.id = id > 0 ? id : 0;
        a.code = code != null ? code : newCode();
        a.name = name;
        a.appCode = "sys.seed";
        a.bytes = png(img);
        addAttachment(a);
    }

    static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** 图片缩略图（最长边200像素）；不是图片时返回原内容 */
    static byte[] thumbnail(Attachment a) {
        try {
            BufferedImage src = ImageIO.read(new java.io.ByteArrayInputStream(a.bytes));
            if (src == null)
                return a.bytes;
            double k = Math.min(1.0, 200.0 / Math.max(src.getWidth(), src.getHeight()));
            int w = Math.max(1, (int) (src.getWidth() * k)), h = Math.max(1, (int) (src.getHeight() * k));
            BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = dst.createGraphics();
            g.drawImage(src, 0, 0, w, h, null);
            g.dispose();
            return png(dst);
        } catch (Exception e) {
            return a.bytes;
        }
    }

    // ---------------- 附件 ----------------

    synchronized Attachment addAttachment(Attachment a) {
        if (a.id <= 0)
            a.id = nextAttachId;
        nextAttachId = Math.max(nextAttachId, a.id + 1);
        if (a.code == null || a.code.isEmpty())
            a.code = newCode();
        attachments.put(a.id, a);
        return a;
    }

    synchronized Attachment attachment(int id, String code) {
        if (code != null && !code.isEmpty()) {
            for (Attachment a : attachments.values())
                if (code.equals(a.code))
                    return a;
            return null;
        }
        return attachments.get(id);
    }

    /** 上传后的附件规则：sys.userHead 成为该用户的头像（返回 true：组织信息变了）；onlyOne 时替换同一数据的旧附件 */
    synchronized boolean onAttachmentUploaded(Attachment a, boolean onlyOne) {
        if (onlyOne && a.appDataId > 0)
            attachments.values().removeIf(o -> o != a && a.appCode.equals(o.appCode) && o.appDataId == a.appDataId);
        if ("sys.userHead".equals(a.appCode)) {
            User u = users.get(a.appDataId > 0 ? a.appDataId : a.uploaderId);
            if (u != null) {
                u.head_id = a.id;
                orgLastUpdate = new Date();
                return true;
            }
        }
        return false;
    }

    // ---------------- 会话 ----------------

    synchronized Session session(String id) {
        return id == null ? null : sessions.get(id);
    }

    /** 在线状态：0 离线，1 电脑在线，2 手机在线，3 电脑和手机都在线 */
    synchronized int onlineStatus(int userId) {
        boolean pc = false, phone = false;
        for (Session s : sessions.values())
            if (s.userId == userId && s.conn != null && !s.kicked) {
                if (s.isPc())
                    pc = true;
                else
                    phone = true;
            }
        return (pc ? 1 : 0) + (phone ? 2 : 0);
    }

    /** 用户在线的IM连接；userId 为0时取所有在线连接 */
    synchronized List<ImServer.Conn> conns(int userId) {
        List<ImServer.Conn> list = new ArrayList<>();
        for (Session s : sessions.values())
            if ((userId == 0 || s.userId == userId) && s.conn != null && !s.kicked)
                list.add(s.conn);
        return list;
    }

    // ---------------- 组织 ----------------

    synchronized List<Integer> depUsers(int depId) {
        List<Integer> list = new ArrayList<>();
        for (User u : users.values())
            for (int d : u.deps)
                if (d == depId)
                    list.add(u.id);
        return list;
    }

    synchronized List<Integer> subDeps(int depId) {
        List<Integer> list = new ArrayList<>();
        for (Dep d : deps.values())
            if (d.parent_id == depId)
                list.add(d.id);
        return list;
    }

    synchronized String depNames(User u) {
        StringBuilder sb = new StringBuilder();
        for (int d : u.deps)
            if (deps.containsKey(d))
                sb.append(sb.length() > 0 ? "," : "").append(deps.get(d).name);
        return sb.toString();
    }

    /** 通讯录单元格文字：企业设置的键（user_cell_*_info）取用户的对应信息 */
    synchronized String cellText(User u, String key) {
        if (key == null || key.isEmpty())
            return null;
        switch (key) {
            case "name": return u.name;
            case "code": return u.code;
            case "post": return u.post;
            case "mobile": return u.mobile;
            case "email": return u.email;
            case "motto": return u.motto;
            case "tel_short": return u.tel_short;
            case "tel_work": return u.tel_work;
            case "tel_home": return u.tel_home;
            case "tel_other": return u.tel_other;
            case "dep": case "dep_name": return depNames(u);
            case "net_status": {
                int s = onlineStatus(u.id);
                return s == 0 ? "离线" : s == 1 ? "电脑在线" : s == 2 ? "手机在线" : "电脑&手机在线";
            }
            default: return null;
        }
    }

    String orgString(String key) {
        JsonElement e = org.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** 上级领导：本人所在部门（及上级部门）的负责人 */
    synchronized int[] leaders(User u) {
        LinkedHashSet<Integer> set = new LinkedHashSet<>();
        for (int d : u.deps) {
            Dep dep = deps.get(d);
            while (dep != null) {
                if (dep.leader_id > 0 && dep.leader_id != u.id) {
                    set.add(dep.leader_id);
                    break;
                }
                dep = deps.get(dep.parent_id);
            }
        }
        return set.stream().mapToInt(Integer::intValue).toArray();
    }

    /** 部属：本人负责的部门及其下级部门 */
    synchronized int[] under(User u) {
        LinkedHashSet<Integer> set = new LinkedHashSet<>();
        for (Dep d : deps.values())
            if (d.leader_id == u.id)
                addDepTree(d.id, set);
        return set.stream().mapToInt(Integer::intValue).toArray();
    }

    private void addDepTree(int depId, Set<Integer> set) {
        if (set.add(depId))
            for (int sub : subDeps(depId))
                addDepTree(sub, set);
    }

    synchronized Map<String, Object> groupJson(Group g) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", g.id);
        m.put("name", g.name);
        m.put("type", g.type);
        m.put("user_id", g.user_id);
        m.put("users", g.members.toArray());
        StringBuilder ids = new StringBuilder();
        for (int id : g.members)
            ids.append(ids.length() > 0 ? "," : "").append(id);
        m.put("membersId", ids.toString());
        m.put("membersCount", g.members.size());
        return m;
    }

    synchronized String groupName(String groupType, int groupId) {
        if ("dep".equals(groupType))
            return deps.containsKey(groupId) ? deps.get(groupId).name : null;
        if ("role".equals(groupType))
            return roles.containsKey(groupId) ? roles.get(groupId).name : null;
        Group g = groups.get(groupId);
        return g == null ? null : g.name;
    }

    /** 群组成员；群组不存在时为 null */
    synchronized List<Integer> groupMembers(String groupType, int groupId) {
        if ("dep".equals(groupType))
            return deps.containsKey(groupId) ? depUsers(groupId) : null;
        if ("role".equals(groupType)) {
            Role r = roles.get(groupId);
            if (r == null)
                return null;
            List<Integer> list = new ArrayList<>();
            for (int id : r.users)
                list.add(id);
            return list;
        }
        Group g = groups.get(groupId);
        if (g == null || (groupType != null && !groupType.equals(g.type)))
            return null;
        return new ArrayList<>(g.members);
    }

    // ---------------- 消息 ----------------

    /** 放入接收人的待取消息 */
    synchronized void deliver(Msg m, int userId) {
        User u = users.get(userId);
        if (u == null)
            return;
        u.inbox.put(m.id, m.json);
        m.delivered.add(userId);
    }

    synchronized int newTaskMsgCount(int userId) {
        int n = 0;
        for (TaskMsg t : taskmsgs) {
            Integer s = t.receivers.get(userId);
            if (s != null && s == 0)
                n++;
        }
        return n;
    }

    synchronized int taskBadge(int userId) {
        int n = 0;
        for (Task t : tasks) {
            Integer s = t.receivers.get(userId);
            if (s != null && s < 4)
                n++;
        }
        return n;
    }
}
