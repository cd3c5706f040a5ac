package taskmsgserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import taskmsgserver.Services.Refusal;
import taskmsgserver.State.Session;
import taskmsgserver.State.User;

/**
 * 任讯（sys/taskmsg/*）：发送（普通或按模板）、查看、回复、办结/已办、搁置/启用、取消、删除、传阅/交办，
 * 标签、文件夹及文件夹权限，模板分类、模板及字段。每个操作向相关的人推送应用消息（appCode "taskmsg"，
 * appDataType send/reply/confirm/pause/restore/cancel/delete，到提醒时间时 remind，appDataId 为任讯ID），进入他们的消息页。
 * 接收人状态：1 未读，2 已读，3 已回复，4 已办，5 搁置；任讯状态：0 进行中，1 已完成，2 已搁置，3 已取消。
 * 种子数据（seed.json 的 "taskmsg"）：模板分类、模板（含字段）、文件夹。
 */
final class RenxinServices {
    /** 内置标签（客户端 RenXinMoveActivity 里也是这四个） */
    static final Object[][] BASIC_TAGS = {{-1, "紧急且重要", "#cc0000"}, {-2, "紧急不重要", "#f000f0"},
            {-3, "重要不紧急", "#ff9900"}, {-4, "不紧急不重要", "#00ddff"}};

    static final class Receiver {
        int id, type, status = 1;
    }

    static final class TaskMsg {
        int id, senderId, templateId, status, confirmerId, voiceSeconds;
        int allowReply = 1, allowForward = 1, confirmFinish, allowCirculate = 1, allowAssign = 1;
        String title, content, isHtml, voiceCode, address, groupType, groupName, longitude, latitude;
        int groupId;
        Date sendtime = new Date(), requireFinish, actualFinish, confirmTime;
        List<JsonElement> attachs = new ArrayList<>(), photos = new ArrayList<>();
        final LinkedHashMap<Integer, Receiver> receivers = new LinkedHashMap<>();
        final List<Map<String, Object>> targets = new ArrayList<>(), discusses = new ArrayList<>();
        final Map<String, Object> data = new LinkedHashMap<>();
        final Map<Integer, Integer> tags = new LinkedHashMap<>();
        JsonObject remind;
        State.TaskMsg counter;
    }

    static final class Dir {
        int id, parent_id, owner_id;
        String name;
        final Set<Integer> msgs = new LinkedHashSet<>();
        final List<Auth> auths = new ArrayList<>();
    }

    static final class Auth {
        int id, ownerId, full, write, read;
        String ownerType;
    }

    final Services sv;
    final State st;
    final LinkedHashMap<Integer, TaskMsg> msgs = new LinkedHashMap<>();
    final LinkedHashMap<Integer, Dir> dirs = new LinkedHashMap<>();
    JsonArray categorys = new JsonArray(), templates = new JsonArray();
    private final Timer timer = new Timer("renxin-remind", true);
    int nextId = 1, nextDirId = 1, nextAuthId = 1;

    private RenxinServices(Services sv, JsonObject seed) {
        this.sv = sv;
        this.st = sv.st;
        if (seed != null) {
            if (seed.has("categorys"))
                categorys = seed.getAsJsonArray("categorys");
            if (seed.has("templates"))
                templates = seed.getAsJsonArray("templates");
            if (seed.has("dirs"))
                for (JsonElement e : seed.getAsJsonArray("dirs")) {
                    Dir d = State.GSON.fromJson(e, Dir.class);
                    dirs.put(d.id, d);
                    nextDirId = Math.max(nextDirId, d.id + 1);
                }
        }
    }

    static void register(Services s) {
        JsonObject seed = null;
        try {
            JsonObject all = TaskMsgServer.loadSeed();
            if (all.has("taskmsg"))
                seed = all.getAsJsonObject("taskmsg");
        } catch (Exception e) {
            System.err.println("[taskmsg] renxin seed: " + e);
        }
        RenxinServices r = new RenxinServices(s, seed);
        Map<String, Services.Handler> h = s.handlers;
        h.put("sys/taskmsg/send", r::send);
        h.put("sys/taskmsg/get", r::get);
        h.put("sys/taskmsg/getDiscussList", r::getDiscussList);
        h.put("sys/taskmsg/discuss", r::discuss);
        h.put("sys/taskmsg/confirm", r::confirm);
        h.put("sys/taskmsg/pause", (ss, me, a) -> r.pauseOrRestore(ss, me, a, true));
        h.put("sys/taskmsg/restore", (ss, me, a) -> r.pauseOrRestore(ss, me, a, false));
        h.put("sys/taskmsg/cancel", r::cancel);
        h.put("sys/taskmsg/delete", r::delete);
        h.put("sys/taskmsg/addReceiver", r::addReceiver);
        h.put("sys/taskmsg/getCategorys", (ss, me, a) -> Services.ok("categorys", r.categorys));
        h.put("sys/taskmsg/getMyTemplates", r::getMyTemplates);
        h.put("sys/taskmsg/getTemplate", r::getTemplate);
        h.put("sys/taskmsg/tag/getList", (ss, me, a) -> Services.ok("list", new ArrayList<>()));
        h.put("sys/taskmsg/tag/addMsg", r::tagAddMsg);
        h.put("sys/taskmsg/tag/deleteMsg", r::tagDeleteMsg);
        h.put("sys/taskmsg/dir/getListSubDir", r::getListSubDir);
        h.put("sys/taskmsg/dir/addMsg", r::dirAddMsg);
        h.put("sys/taskmsg/dir/deleteMsg", r::dirDeleteMsg);
        h.put("sys/taskmsg/dir/getListAuth", r::getListAuth);
        h.put("sys/taskmsg/dir/addAuth", r::addAuth);
        h.put("sys/taskmsg/dir/deleteAuth", r::deleteAuth);
    }

    // ---------------- 发送 ----------------

    /** 接收人（[{id,name,type}]，或模板字段的 {id,name} / [{id,name}]）展开为用户，加入任讯 */
    private void addTargets(TaskMsg t, JsonElement list, int sendType, String defType) throws Refusal {
        if (list == null || list.isJsonNull())
            return;
        JsonArray arr = list.isJsonArray() ? list.getAsJsonArray() : new JsonArray();
        if (list.isJsonObject())
            arr.add(list);
        for (JsonElement e : arr) {
            if (!e.isJsonObject())
                continue;
            JsonObject o = e.getAsJsonObject();
            int id = Services.intOf(o, "id", 0);
            String type = Services.first(Services.str(o, "type"), defType);
            List<Integer> users = new ArrayList<>();
            if ("user".equals(type)) {
                users.add(id);
            } else if ("dep".equals(type)) {
                if (!st.deps.containsKey(id))
                    throw new Refusal(1, "部门不存在");
                addDepUsers(id, users);
            } else {
                List<Integer> members = st.groupMembers("group".equals(type) ? null : type, id);
                if (members == null)
                    throw new Refusal(1, "群组不存在");
                users.addAll(members);
            }
            Map<String, Object> target = new LinkedHashMap<>();
            target.put("receiver_id", id);
            target.put("receiver_type", type);
            target.put("receiver_name", Services.first(Services.str(o, "name"), name(type, id)));
            target.put("send_type", sendType);
            t.targets.add(target);
            for (int u : users) {
                User user = st.users.get(u);
                if (user == null)
                    throw new Refusal(1, "接收人不存在");
                if (u == t.senderId || t.receivers.containsKey(u) || user.disabled == 1)
                    continue;
                Receiver r = new Receiver();
                r.id = u;
                r.type = sendType;
                t.receivers.put(u, r);
                t.counter.receivers.put(u, 0);
            }
        }
    }

    private void addDepUsers(int depId, List<Integer> users) {
        users.addAll(st.depUsers(depId));
        for (int sub : st.subDeps(depId))
            addDepUsers(sub, users);
    }

    private String name(String type, int id) {
        if ("user".equals(type))
            return st.users.containsKey(id) ? st.users.get(id).name : null;
        return st.groupName("group".equals(type) ? "user" : type, id);
    }

    Map<String, Object> send(Session s, User me, JsonObject a) throws Refusal {
        TaskMsg t;
        Date remindAt = null;
        synchronized (st) {
            t = new TaskMsg();
            t.senderId = me.id;
            t.templateId = Services.intOf(a, "templateId", 0);
            t.counter = new State.TaskMsg();
            t.groupType = Services.str(a, "groupType");
            t.allowReply = Services.intOf(a, "允许回复", 1);
            t.allowForward = Services.intOf(a, "允许转发", 1);
            t.confirmFinish = Services.intOf(a, "要求办结确认", 0);
            t.allowCirculate = Services.intOf(a, "允许传阅", 1);
            t.allowAssign = Services.intOf(a, "允许交办", 1);
            JsonObject template = null;
            if (t.templateId > 0) {
                template = template(t.templateId);
                if (template == null)
                    throw new Refusal(1, "模板不存在");
                fromTemplate(t, template, a);
            } else {
                t.title = Services.str(a, "主题");
                t.content = Services.str(a, "内容");
                t.isHtml = Services.str(a, "is_html");
                t.requireFinish = date(Services.str(a, "要求完成时间"));
                addTargets(t, a.get("接收人"), 0, "user");
                addTargets(t, a.get("抄送"), 1, "user");
                addTargets(t, a.get("密送"), 2, "user");
                addInfos(t.attachs, a.get("附件"));
                addInfos(t.photos, a.get("图片"));
                setVoice(t, a.get("语音"));
                setLocation(t, a.get("位置"));
            }
            if (Services.empty(t.title))
                throw new Refusal(1, "请输入主题");
            if (t.receivers.isEmpty())
                throw new Refusal(1, "请选择接收人");
            if (!Services.empty(t.groupType) && !"single".equals(t.groupType) && !t.targets.isEmpty()) {
                t.groupId = (Integer) t.targets.get(0).get("receiver_id");
                t.groupName = (String) t.targets.get(0).get("receiver_name");
            }
            if (a.has("remind_type")) {
                t.remind = new JsonObject();
                for (String k : new String[]{"remind_type", "remind_range", "remind_time", "remind_workdate", "remind_users"})
                    if (a.has(k))
                        t.remind.add(k, a.get(k));
                remindAt = nextRemind(t, new Date());
            }
            t.id = nextId++;
            t.counter.id = t.id;
            msgs.put(t.id, t);
            st.taskmsgs.add(t.counter);
            // 发送人自己的标签、文件夹
            JsonElement tag = a.get("标签");
            if (tag != null && tag.isJsonObject())
                t.tags.put(me.id, Services.intOf(tag.getAsJsonObject(), "id", 0));
            for (int dirId : Services.intList(a.get("文件夹")))
                if (canWriteDir(dirs.get(dirId), me))
                    dirs.get(dirId).msgs.add(t.id);
        }
        List<Integer> to = new ArrayList<>(t.receivers.keySet());
        to.add(me.id);
        push(s, me, t, "send", "", to);
        remindLater(t, me, remindAt);
        return Services.ok("taskmsgId", t.id);
    }

    // ---------------- 提醒 ----------------

    static final String[] WEEK = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    /** 到时向提醒对象（remind_users）推送 appDataType remind，每天/每周/每月/每年的再排下一次；
     * 任讯删除、办结或取消后不再提醒，搁置时跳过 */
    private void remindLater(TaskMsg t, User sender, Date when) {
        if (when == null)
            return;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Date next;
                synchronized (st) {
                    if (msgs.get(t.id) != t || t.status == 1 || t.status == 3)
                        return;
                    try {
                        next = nextRemind(t, when);
                    } catch (Refusal e) {
                        next = null;
                    }
                }
                if (t.status == 0)
                    push(null, sender, t, "remind", "任讯提醒：" + t.title, Services.intList(t.remind.get("remind_users")));
                remindLater(t, sender, next);
            }
        }, when);
    }

    /** 晚于 after 的第一次提醒（RemindConfigActivity 的设置）：00 指定时间，01-04 要求完成时间前10分钟、30分钟、1小时、1天；
     * 10-13 每天、每周（remind_range 星期几）、每月（几号）、每年（月-日）的 remind_time（HH:mm），remind_workdate 时只在周一到周五 */
    private Date nextRemind(TaskMsg t, Date after) throws Refusal {
        String type = Services.first(Services.str(t.remind, "remind_type"), ""), range = Services.str(t.remind, "remind_range");
        if (type.startsWith("0")) {
            Date once = "00".equals(type) ? date(Services.str(t.remind, "remind_time")) : t.requireFinish == null ? null
                    : new Date(t.requireFinish.getTime() - new long[]{0, 10, 30, 60, 1440}[Integer.parseInt(type)] * 60_000);
            return once != null && once.after(after) ? once : null;
        }
        boolean workdate = t.remind.has("remind_workdate") && t.remind.get("remind_workdate").getAsBoolean();
        Calendar c = Calendar.getInstance();
        c.setTime(date(new SimpleDateFormat("yyyy-MM-dd ").format(after) + Services.str(t.remind, "remind_time")));
        for (int i = 0; i < 2000; i++, c.add(Calendar.DATE, 1)) {
            int day = c.get(Calendar.DAY_OF_WEEK);
            if (!c.getTime().after(after) || workdate && (day == Calendar.SATURDAY || day == Calendar.SUNDAY))
                continue;
            if ("10".equals(type) || "11".equals(type) && WEEK[day - 1].equals(range)
                    || "12".equals(type) && String.format("%02d", c.get(Calendar.DATE)).equals(range)
                    || "13".equals(type) && new SimpleDateFormat("MM-dd").format(c.getTime()).equals(range))
                return c.getTime();
        }
        return null;
    }

    /** 模板发送：参数里以字段名为键；值存为 data 的 field_<字段ID>，主题、内容、接收人等字段同时作任讯本身的内容 */
    private void fromTemplate(TaskMsg t, JsonObject template, JsonObject a) throws Refusal {
        for (JsonElement fe : template.getAsJsonArray("fields")) {
            JsonObject f = fe.getAsJsonObject();
            String name = Services.str(f, "name"), type = Services.str(f, "type");
            JsonElement v = a.get(name);
            if (v == null || v.isJsonNull())
                continue;
            t.data.put("field_" + Services.str(f, "id"), v.isJsonPrimitive() ? v.getAsString() : v.toString());
            if ("主题".equals(name))
                t.title = v.getAsString();
            else if ("内容".equals(name))
                t.content = v.getAsString();
            else if ("要求完成时间".equals(name))
                t.requireFinish = date(v.getAsString());
            else if ("user".equals(type) || "dep".equals(type)) {
                int sendType = "接收人".equals(name) ? 0 : "抄送".equals(name) ? 1 : "密送".equals(name) ? 2 : -1;
                if (sendType >= 0)
                    addTargets(t, v, sendType, type);
            } else if ("location".equals(type))
                setLocation(t, v);
            else if ("voice".equals(type))
                setVoice(t, v);
            else if ("file".equals(type))
                addInfos(t.attachs, v);
            else if ("photo".equals(type) || "camera".equals(type))
                addInfos(t.photos, v);
            else if ("barcode".equals(type))
                t.data.put("barcode", v.getAsString());
        }
    }

    private static void addInfos(List<JsonElement> list, JsonElement v) {
        if (v == null || v.isJsonNull())
            return;
        if (v.isJsonArray())
            for (JsonElement e : v.getAsJsonArray())
                list.add(e);
        else if (v.isJsonObject())
            list.add(v);
    }

    private static void setVoice(TaskMsg t, JsonElement v) {
        if (v != null && v.isJsonObject()) {
            t.voiceCode = Services.str(v.getAsJsonObject(), "code");
            t.voiceSeconds = Services.intOf(v.getAsJsonObject(), "seconds", 0);
        }
    }

    private static void setLocation(TaskMsg t, JsonElement v) {
        if (v != null && v.isJsonObject()) {
            JsonObject o = v.getAsJsonObject();
            t.longitude = Services.str(o, "longitude");
            t.latitude = Services.str(o, "latitude");
            t.address = Services.str(o, "addrStr");
        }
    }

    // ---------------- 查看 ----------------

    private TaskMsg visible(User me, JsonObject a, String key) throws Refusal {
        TaskMsg t = msgs.get(Services.intOf(a, key, Services.intOf(a, "id", 0)));
        if (t == null)
            throw new Refusal(1, "任讯不存在或已被删除");
        if (t.senderId != me.id && !t.receivers.containsKey(me.id))
            throw new Refusal(1, "您无权查看此任讯");
        return t;
    }

    Map<String, Object> get(Session s, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            TaskMsg t = visible(me, a, "id");
            Receiver cur = t.receivers.get(me.id);
            if (cur != null && cur.status < 2)
                setStatus(t, cur, 2);
            Map<String, Object> r = Services.ok("sendInfo", sendInfo(t));
            if (t.groupName != null) {
                Map<String, Object> g = new LinkedHashMap<>();
                g.put("type", t.groupType);
                g.put("id", t.groupId);
                g.put("name", t.groupName);
                r.put("group", g);
            }
            r.put("curReceiver", cur == null ? null : receiverInfo(cur));
            Integer tagId = t.tags.get(me.id);
            r.put("tag", tagId == null ? null : tag(tagId));
            List<Object> myDirs = new ArrayList<>();
            for (Dir d : dirs.values())
                if (d.msgs.contains(t.id) && canReadDir(d, me))
                    myDirs.add(dirJson(d));
            r.put("dirs", myDirs);
            r.put("receiverList", t.targets);
            List<Object> infos = new ArrayList<>();
            for (Receiver rc : t.receivers.values())
                infos.add(receiverInfo(rc));
            r.put("receiversInfo", infos);
            r.put("photos", infos(t, t.photos, "taskmsg.photo"));
            r.put("attachs", infos(t, t.attachs, "taskmsg.file"));
            r.put("discusssCount", t.discusses.size());
            if (t.templateId > 0) {
                JsonObject tpl = template(t.templateId);
                JsonObject info = tpl.deepCopy();
                info.remove("fields");
                r.put("template", info);
                r.put("fields", tpl.get("fields"));
                r.put("data", t.data);
            }
            return r;
        }
    }

    private Map<String, Object> sendInfo(TaskMsg t) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", t.id);
        m.put("template_id", t.templateId);
        m.put("sender_id", t.senderId);
        m.put("sender_name", st.users.get(t.senderId).name);
        int received = 0, read = 0, feedback = 0;
        StringBuilder names = new StringBuilder(), ids = new StringBuilder();
        for (Receiver r : t.receivers.values()) {
            received += r.status >= 1 ? 1 : 0;
            read += r.status >= 2 ? 1 : 0;
            feedback += r.status >= 3 ? 1 : 0;
            if (r.type == 0) {
                names.append(names.length() > 0 ? "," : "").append(st.users.get(r.id).name);
                ids.append(ids.length() > 0 ? "," : "").append(r.id);
            }
        }
        m.put("receivers_count", t.receivers.size());
        m.put("receive_count", received);
        m.put("read_count", read);
        m.put("feedback_count", feedback);
        m.put("require_finish_time", t.requireFinish == null ? null : State.time(t.requireFinish));
        m.put("actual_finish_time", t.actualFinish == null ? null : State.time(t.actualFinish));
        m.put("status", t.status);
        m.put("title", t.title);
        m.put("content", t.content);
        m.put("attach_count", infos(t, t.attachs, "taskmsg.file").size());
        m.put("voice_code", t.voiceCode);
        m.put("voice_seconds", t.voiceSeconds);
        m.put("photo_count", infos(t, t.photos, "taskmsg.photo").size());
        m.put("discuss_count", t.discusses.size());
        m.put("barcode", t.data.get("barcode"));
        m.put("receivers_name", names.toString());
        m.put("receivers_id", ids.toString());
        m.put("sendtime", State.time(t.sendtime));
        m.put("is_html", t.isHtml);
        m.put("location_longitude", t.longitude);
        m.put("location_latitude", t.latitude);
        m.put("location_address", t.address);
        m.put("allow_reply", t.allowReply);
        m.put("allow_forward", t.allowForward);
        m.put("confirm_finish", t.confirmFinish);
        m.put("confirmer_id", t.confirmerId);
        m.put("confirm_time", t.confirmTime == null ? null : State.time(t.confirmTime));
        m.put("allow_circulate", t.allowCirculate);
        m.put("allow_assign", t.allowAssign);
        return m;
    }

    private Map<String, Object> receiverInfo(Receiver r) {
        User u = st.users.get(r.id);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("receiver_id", r.id);
        m.put("receiver_name", u.name);
        m.put("receiver_type", r.type);
        m.put("status", r.status);
        m.put("code", u.code);
        m.put("head_id", u.head_id);
        m.put("sex", u.sex);
        m.put("dep", st.depNames(u));
        State.Dep d = u.deps.length > 0 ? st.deps.get(u.deps[0]) : null;
        m.put("depCode", d == null ? null : d.code);
        m.put("depName", d == null ? null : d.name);
        return m;
    }

    /** 发送时给出的附件/图片（转发、云盘），加上之后以 appDataId=任讯ID 上传的 */
    private List<Object> infos(TaskMsg t, List<JsonElement> given, String appCode) {
        Map<String, Object> byCode = new LinkedHashMap<>();
        for (JsonElement e : given)
            byCode.put(Services.str(e.getAsJsonObject(), "code"), e);
        for (State.Attachment x : st.attachments.values())
            if (appCode.equals(x.appCode) && x.appDataId == t.id && !byCode.containsKey(x.code)) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("name", x.name);
                m.put("code", x.code);
                m.put("size", (long) x.bytes.length);
                m.put("time", State.time(x.time));
                byCode.put(x.code, m);
            }
        return new ArrayList<>(byCode.values());
    }

    // ---------------- 回复 ----------------

    Map<String, Object> getDiscussList(Session s, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            TaskMsg t = visible(me, a, "msgId");
            int size = Math.max(1, Services.intOf(a, "pageSize", 30)), page = Math.max(1, Services.intOf(a, "toPage", 1));
            List<Object> rows = new ArrayList<>();
            for (int i = t.discusses.size() - 1 - (page - 1) * size, n = 0; i >= 0 && n < size; i--, n++)
                rows.add(t.discusses.get(i));
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("pageCount", (t.discusses.size() + size - 1) / size);
            p.put("rows", rows);
            return Services.ok("dataPage", p);
        }
    }

    Map<String, Object> discuss(Session s, User me, JsonObject a) throws Refusal {
        TaskMsg t;
        List<Integer> to;
        String text;
        synchronized (st) {
            t = visible(me, a, "id");
            if (t.allowReply == 0 && t.senderId != me.id)
                throw new Refusal(1, "此任讯不允许回复");
            if (t.status == 3)
                throw new Refusal(1, "此任讯已取消");
            String type = Services.first(Services.str(a, "type"), "text");
            Map<String, Object> d = newDiscuss(t, me, type, Services.str(a, "content"));
            for (String k : new String[]{"location_longitude", "location_latitude", "location_address", "file_code", "file_name"})
                if (a.has(k))
                    d.put(k, Services.str(a, k));
            for (String k : new String[]{"location_longitude", "location_latitude"})
                if (a.has(k))
                    d.put(k, Double.parseDouble(Services.str(a, k)));
            if (a.has("file_size"))
                d.put("file_size", (long) Double.parseDouble(Services.str(a, "file_size")));
            if (a.has("voice_seconds"))
                d.put("voice_seconds", Services.intOf(a, "voice_seconds", 0));
            Receiver cur = t.receivers.get(me.id);
            if (cur != null && cur.status < 3)
                setStatus(t, cur, 3);
            text = "[" + me.name + "]回复：" + ("text".equals(type) ? Services.str(a, "content")
                    : "location".equals(type) ? "位置" : "voice".equals(type) ? "语音" : "file".equals(type) ? "文件" : "图片");
            // 密送人的回复只有发送人看得到
            to = new ArrayList<>();
            to.add(t.senderId);
            if (cur == null || cur.type != 2)
                to.addAll(t.receivers.keySet());
            to.remove(Integer.valueOf(me.id));
        }
        push(s, me, t, "reply", text, to);
        return Services.ok();
    }

    private Map<String, Object> newDiscuss(TaskMsg t, User me, String type, String content) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id", t.id);
        d.put("type", type);
        d.put("content", content);
        d.put("creater_id", me.id);
        d.put("creater_name", me.name);
        d.put("createtime", State.time(new Date()));
        d.put("head_id", me.head_id);
        d.put("sex", me.sex);
        State.Dep dep = me.deps.length > 0 ? st.deps.get(me.deps[0]) : null;
        d.put("depCode", dep == null ? null : dep.code);
        d.put("depName", dep == null ? null : dep.name);
        t.discusses.add(d);
        return d;
    }

    // ---------------- 办理 ----------------

    /** 发送人办结（status 1）；主送人已办（本人状态4，不要求办结确认时全部主送人已办即完成）；content 作一条回复 */
    Map<String, Object> confirm(Session s, User me, JsonObject a) throws Refusal {
        TaskMsg t;
        String text;
        synchronized (st) {
            t = visible(me, a, "msgId");
            Date finish = date(Services.str(a, "finish_time"));
            Receiver cur = t.receivers.get(me.id);
            if (t.senderId == me.id) {
                if (t.status != 0 && t.status != 2)
                    throw new Refusal(1, "任讯已办结或已取消");
                finish(t, me, finish);
            } else if (cur != null && cur.type == 0) {
                if (t.status != 0)
                    throw new Refusal(1, "任讯不在进行中");
                if (cur.status >= 4 && cur.status != 5)
                    throw new Refusal(1, "您已办理此任讯");
                setStatus(t, cur, 4);
                boolean all = true;
                for (Receiver r : t.receivers.values())
                    all &= r.type != 0 || r.status == 4;
                if (all && t.confirmFinish != 1)
                    finish(t, me, finish);
            } else {
                throw new Refusal(1, "您无权办结此任讯");
            }
            text = "确认已办结";
            newDiscuss(t, me, "text", text);
            String content = Services.str(a, "content");
            if (!Services.empty(content))
                newDiscuss(t, me, "text", content);
        }
        push(s, me, t, "confirm", "[" + me.name + "]" + text, others(t, me));
        return Services.ok();
    }

    private static void finish(TaskMsg t, User me, Date finish) {
        t.status = 1;
        t.actualFinish = finish != null ? finish : new Date();
        t.confirmerId = me.id;
        t.confirmTime = new Date();
    }

    /** 发送人搁置/启用整个任讯（status 2/0）；主送人搁置/启用自己的办理（状态5/2） */
    Map<String, Object> pauseOrRestore(Session s, User me, JsonObject a, boolean pause) throws Refusal {
        TaskMsg t;
        String text = pause ? "已搁置该任讯" : "已重新启用该任讯";
        synchronized (st) {
            t = visible(me, a, "msgId");
            Receiver cur = t.receivers.get(me.id);
            if (t.senderId == me.id) {
                if (t.status != (pause ? 0 : 2))
                    throw new Refusal(1, pause ? "只有进行中的任讯可以搁置" : "只有搁置的任讯可以启用");
                t.status = pause ? 2 : 0;
            } else if (cur != null && cur.type == 0 && t.status == 0) {
                if (pause ? cur.status >= 4 : cur.status != 5)
                    throw new Refusal(1, pause ? "您已办理此任讯" : "您没有搁置此任讯");
                setStatus(t, cur, pause ? 5 : 2);
            } else {
                throw new Refusal(1, "您无权" + (pause ? "搁置" : "启用") + "此任讯");
            }
            newDiscuss(t, me, "text", text);
        }
        push(s, me, t, pause ? "pause" : "restore", "[" + me.name + "]" + text, others(t, me));
        return Services.ok();
    }

    Map<String, Object> cancel(Session s, User me, JsonObject a) throws Refusal {
        TaskMsg t;
        synchronized (st) {
            t = visible(me, a, "msgId");
            if (t.senderId != me.id)
                throw new Refusal(1, "只有发送人可以取消任讯");
            if (t.status != 0 && t.status != 2)
                throw new Refusal(1, "任讯已办结或已取消");
            t.status = 3;
            newDiscuss(t, me, "text", "取消该任讯");
        }
        push(s, me, t, "cancel", "[" + me.name + "]取消该任讯", others(t, me));
        return Services.ok();
    }

    Map<String, Object> delete(Session s, User me, JsonObject a) throws Refusal {
        TaskMsg t;
        synchronized (st) {
            t = visible(me, a, "id");
            if (t.senderId != me.id)
                throw new Refusal(1, "只有发送人可以删除任讯");
            msgs.remove(t.id);
            st.taskmsgs.remove(t.counter);
            for (Dir d : dirs.values())
                d.msgs.remove(t.id);
        }
        push(s, me, t, "delete", "[" + me.name + "]删除了任讯：" + t.title, others(t, me));
        return Services.ok();
    }

    /** 传阅（receiverType 1，抄送）或交办（0，主送）给 receiversId 中的人 */
    Map<String, Object> addReceiver(Session s, User me, JsonObject a) throws Refusal {
        TaskMsg t;
        List<Integer> added = new ArrayList<>();
        String text;
        synchronized (st) {
            t = visible(me, a, "msgId");
            int type = Services.intOf(a, "receiverType", 1);
            Receiver cur = t.receivers.get(me.id);
            boolean mainer = cur != null && cur.type == 0;
            if (t.senderId != me.id && !(mainer && (type == 1 ? t.allowCirculate == 1 : t.allowAssign == 1 && t.status == 0)))
                throw new Refusal(1, "您无权" + (type == 1 ? "传阅" : "交办") + "此任讯");
            JsonArray list = new JsonArray();
            StringBuilder names = new StringBuilder();
            for (int id : Services.intList(a.get("receiversId"))) {
                if (!st.users.containsKey(id))
                    throw new Refusal(1, "接收人不存在");
                if (t.receivers.containsKey(id) || id == t.senderId)
                    continue;
                JsonObject o = new JsonObject();
                o.addProperty("id", id);
                list.add(o);
                added.add(id);
                names.append(names.length() > 0 ? "、" : "").append(st.users.get(id).name);
            }
            if (added.isEmpty())
                throw new Refusal(1, "所选人员已是此任讯的接收人");
            addTargets(t, list, type, "user");
            text = "[" + me.name + "]" + (type == 1 ? "传阅" : "交办") + "给：" + names;
            newDiscuss(t, me, "text", text);
        }
        push(s, me, t, "send", "", added);
        List<Integer> others = others(t, me);
        others.removeAll(added);
        push(s, me, t, "reply", text, others);
        return Services.ok();
    }

    private List<Integer> others(TaskMsg t, User me) {
        List<Integer> to = new ArrayList<>();
        synchronized (st) {
            to.add(t.senderId);
            to.addAll(t.receivers.keySet());
        }
        to.remove(Integer.valueOf(me.id));
        return to;
    }

    private static void setStatus(TaskMsg t, Receiver r, int status) {
        r.status = status;
        t.counter.receivers.put(r.id, status <= 1 ? 0 : status);
    }

    /** 应用消息：放入接收人的待取消息并通知在线的人 */
    private void push(Session s, User me, TaskMsg t, String dataType, String message, Collection<Integer> to) {
        State.Msg m = new State.Msg();
        synchronized (st) {
            m.id = st.nextMsgId++;
            m.senderId = me.id;
            m.time = System.currentTimeMillis();
            m.json = new LinkedHashMap<>();
            m.json.put("type", "appMsg");
            m.json.put("id", m.id);
            m.json.put("senderId", me.id);
            m.json.put("senderName", me.name);
            m.json.put("sendtime", State.time(new Date(m.time)));
            m.json.put("clientType", s != null && s.isPc() ? "pc" : "mobile");
            m.json.put("appCode", "taskmsg");
            m.json.put("appDataType", dataType);
            m.json.put("appDataId", t.id);
            m.json.put("message", message);
            Map<String, Object> content = new LinkedHashMap<>();
            content.put("title", t.title);
            content.put("templateId", t.templateId);
            content.put("content", t.title);
            m.json.put("content", content);
            for (int id : new LinkedHashSet<>(to))
                if (st.users.containsKey(id))
                    m.receivers.add(id);
            sv.post(m);
        }
        sv.notifyUsers(m.receivers);
    }

    // ---------------- 模板 ----------------

    JsonObject template(int id) {
        for (JsonElement e : templates)
            if (Services.intOf(e.getAsJsonObject(), "id", 0) == id)
                return e.getAsJsonObject();
        return null;
    }

    /** 本人可用的模板：没有限定使用人（users）的，或限定中有本人的 */
    Map<String, Object> getMyTemplates(Session s, User me, JsonObject a) {
        List<Object> list = new ArrayList<>();
        for (JsonElement e : templates) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            List<Integer> users = Services.intList(o.get("users"));
            if (!users.isEmpty() && !users.contains(me.id))
                continue;
            o.remove("fields");
            o.remove("users");
            list.add(o);
        }
        return Services.ok("templates", list);
    }

    Map<String, Object> getTemplate(Session s, User me, JsonObject a) throws Refusal {
        JsonObject tpl = template(Services.intOf(a, "id", 0));
        if (tpl == null)
            throw new Refusal(1, "模板不存在");
        JsonObject info = tpl.deepCopy();
        info.remove("fields");
        info.remove("users");
        Map<String, Object> r = Services.ok("template", info);
        if (Boolean.parseBoolean(Services.str(a, "getFields")))
            r.put("fields", tpl.get("fields"));
        return r;
    }

    // ---------------- 标签、文件夹 ----------------

    private static Map<String, Object> tag(int id) {
        for (Object[] t : BASIC_TAGS)
            if ((Integer) t[0] == id) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", t[0]);
                m.put("name", t[1]);
                m.put("color", t[2]);
                return m;
            }
        return null;
    }

    Map<String, Object> tagAddMsg(Session s, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            int tagId = Services.intOf(a, "tag_id", 0);
            if (tag(tagId) == null)
                throw new Refusal(1, "标签不存在");
            for (int id : Services.intList(a.get("msg_id")))
                visible(me, json("id", id), "id").tags.put(me.id, tagId);
            return Services.ok();
        }
    }

    Map<String, Object> tagDeleteMsg(Session s, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            for (int id : Services.intList(a.get("msg_id")))
                visible(me, json("id", id), "id").tags.remove(me.id);
            return Services.ok();
        }
    }

    private boolean canReadDir(Dir d, User me) {
        if (d == null)
            return false;
        if (d.owner_id != 0)
            return d.owner_id == me.id;
        if (d.auths.isEmpty())
            return true;
        for (Auth au : d.auths)
            if (authFor(au, me))
                return true;
        return false;
    }

    private boolean canWriteDir(Dir d, User me) {
        if (d == null || !canReadDir(d, me))
            return false;
        if (d.owner_id != 0 || d.auths.isEmpty())
            return true;
        for (Auth au : d.auths)
            if (authFor(au, me) && (au.full == 1 || au.write == 1))
                return true;
        return false;
    }

    private boolean authFor(Auth au, User me) {
        if ("user".equals(au.ownerType))
            return au.ownerId == me.id;
        List<Integer> members = "dep".equals(au.ownerType) ? st.depUsers(au.ownerId) : st.groupMembers(au.ownerType, au.ownerId);
        return members != null && members.contains(me.id);
    }

    private Map<String, Object> dirJson(Dir d) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", d.id);
        m.put("name", d.name);
        m.put("category_id", d.owner_id == 0 ? 1 : 0);
        m.put("unread_num", 0);
        return m;
    }

    Map<String, Object> getListSubDir(Session s, User me, JsonObject a) {
        synchronized (st) {
            int parent = Services.intOf(a, "parentDirId", 0);
            List<Object> pri = new ArrayList<>(), pub = new ArrayList<>();
            for (Dir d : dirs.values())
                if (d.parent_id == parent && canReadDir(d, me))
                    (d.owner_id == 0 ? pub : pri).add(dirJson(d));
            Map<String, Object> r = Services.ok("privateDir", pri);
            r.put("publicDir", pub);
            return r;
        }
    }

    Map<String, Object> dirAddMsg(Session s, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            List<Dir> list = new ArrayList<>();
            for (int id : Services.intList(a.get("dir_id"))) {
                Dir d = dirs.get(id);
                if (!canWriteDir(d, me))
                    throw new Refusal(1, "文件夹不存在或无权归档");
                list.add(d);
            }
            for (int id : Services.intList(a.get("msg_id"))) {
                visible(me, json("id", id), "id");
                for (Dir d : list)
                    d.msgs.add(id);
            }
            return Services.ok();
        }
    }

    Map<String, Object> dirDeleteMsg(Session s, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            int msgId = Services.intOf(a, "msg_id", 0);
            for (int id : Services.intList(a.get("dir_id"))) {
                Dir d = dirs.get(id);
                if (!canWriteDir(d, me))
                    throw new Refusal(1, "文件夹不存在或无权修改");
                d.msgs.remove(msgId);
            }
            return Services.ok();
        }
    }

    Map<String, Object> getListAuth(Session s, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            Dir d = dirs.get(Services.intOf(a, "dirId", 0));
            if (d == null || !canReadDir(d, me))
                throw new Refusal(1, "文件夹不存在");
            int size = Math.max(1, Services.intOf(a, "pageSize", 20)), page = Math.max(1, Services.intOf(a, "toPage", 1));
            List<Object> rows = new ArrayList<>();
            for (int i = (page - 1) * size; i < d.auths.size() && rows.size() < size; i++) {
                Auth au = d.auths.get(i);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", au.id);
                m.put("owner_type", au.ownerType);
                m.put("owner_id", au.ownerId);
                User u = "user".equals(au.ownerType) ? st.users.get(au.ownerId) : null;
                m.put("owner_name", u != null ? u.name : st.groupName(au.ownerType, au.ownerId));
                m.put("head_id", u != null ? u.head_id : 0);
                m.put("sex", u != null ? u.sex : 0);
                m.put("full", au.full);
                m.put("write", au.write);
                m.put("read", au.read);
                rows.add(m);
            }
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("pageCount", (d.auths.size() + size - 1) / size);
            p.put("rows", rows);
            return Services.ok("dataPage", p);
        }
    }

    /** 公共文件夹的访问权限：有完全控制权限的人（或还没有任何权限时任何人）可以设置 */
    Map<String, Object> addAuth(Session s, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            Dir d = dirs.get(Services.intOf(a, "dirId", 0));
            if (d == null || d.owner_id != 0)
                throw new Refusal(1, "公共文件夹不存在");
            boolean full = d.auths.isEmpty();
            for (Auth au : d.auths)
                full |= authFor(au, me) && au.full == 1;
            if (!full)
                throw new Refusal(1, "您无权设置此文件夹的权限");
            JsonElement list = a.get("authList");
            if (list == null || !list.isJsonArray() || list.getAsJsonArray().size() == 0)
                throw new Refusal(1, "请选择授权对象");
            for (JsonElement e : list.getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                Auth au = null;
                String type = Services.first(Services.str(o, "ownerType"), "user");
                int ownerId = Services.intOf(o, "ownerId", 0);
                for (Auth x : d.auths)
                    if (x.ownerId == ownerId && type.equals(x.ownerType))
                        au = x;
                if (au == null) {
                    au = new Auth();
                    au.id = nextAuthId++;
                    au.ownerType = type;
                    au.ownerId = ownerId;
                    d.auths.add(au);
                }
                au.full = Services.intOf(a, "full", 0);
                au.write = Services.intOf(a, "write", 0);
                au.read = Services.intOf(a, "read", 1);
            }
            return Services.ok();
        }
    }

    Map<String, Object> deleteAuth(Session s, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            int authId = Services.intOf(a, "authId", 0);
            for (Dir d : dirs.values())
                for (Auth au : d.auths)
                    if (au.id == authId) {
                        boolean full = false;
                        for (Auth x : d.auths)
                            full |= authFor(x, me) && x.full == 1;
                        if (!full)
                            throw new Refusal(1, "您无权修改此文件夹的权限");
                        d.auths.remove(au);
                        return Services.ok();
                    }
            throw new Refusal(1, "权限不存在");
        }
    }

    // ---------------- 工具 ----------------

    private static JsonObject json(String key, int value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    /** "yyyy-MM-dd HH:mm[:ss]"，空为 null */
    private static Date date(String s) throws Refusal {
        if (Services.empty(s))
            return null;
        try {
            return new SimpleDateFormat(s.length() > 16 ? State.DATE_FORMAT : "yyyy-MM-dd HH:mm").parse(s);
        } catch (ParseException e) {
            throw new Refusal(1, "时间格式不正确：" + s);
        }
    }
}
