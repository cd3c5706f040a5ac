package taskmsgserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import taskmsgserver.Services.Refusal;
import taskmsgserver.State.Session;
import taskmsgserver.State.User;

/**
 * 任务安排（task/*）、公告通知（notice/*）、日程（minva schedule/*）、工作汇报（minva report/*）。
 * 任务的接收人状态放在 State.tasks（task/getBadge 由它计数），其余数据放在本对象里；都在 st 上同步。
 * 接收人由服务端推送 appMsg（appCode task / notice / schedule），客户端据此显示消息和通知。
 */
final class TaskServices {
    /** 任务：接收人状态 0 未接收,1 已接收,2 已查看,3 已反馈,4 已完成,5 已取消（在 State.Task.receivers 里） */
    static final class TaskInfo {
        State.Task task;
        int senderId, groupId, voiceSecond, status; // status: 0 未确认,1 已完成,2 已取消
        String name, content, voiceCode, requireFinishTime, realFinishTime, remindTime, confirmTime;
        Date sendTime = new Date();
        final Map<Integer, Map<String, Date>> times = new HashMap<>(); // 接收人 -> receive/open/feedback/confirm 时间
        final List<Map<String, Object>> discusses = new ArrayList<>();
    }

    static final class Notice {
        int id, senderId;
        String title, content;
        Date sendTime = new Date();
        final LinkedHashMap<Integer, Integer> receivers = new LinkedHashMap<>(); // 0 未接收,1 未读,2 已读
        final Map<Integer, Date> openTimes = new HashMap<>();
    }

    static final class Schedule {
        int id, userId, allDay, voiceSecond, remindValue, lookAuth;
        String beginTime, endTime, content, voiceCode, remindType;
        List<String> images = new ArrayList<>();
        Date createtime = new Date();
        TimerTask remind;
    }

    static final class Report {
        int id, userId, type, lookAuth;
        String content, location, beginDate, endDate;
        List<String> images = new ArrayList<>();
        Set<Integer> authUsers = new LinkedHashSet<>();
        Date createtime = new Date();
        final List<Map<String, Object>> praises = new ArrayList<>();
        final List<Map<String, Object>> discusses = new ArrayList<>();
    }

    private final Services sv;
    private final State st;
    private final LinkedHashMap<Integer, TaskInfo> tasks = new LinkedHashMap<>();
    private final LinkedHashMap<Integer, Notice> notices = new LinkedHashMap<>();
    private final LinkedHashMap<Integer, Schedule> schedules = new LinkedHashMap<>();
    private final LinkedHashMap<Integer, Report> reports = new LinkedHashMap<>();
    private final Timer timer = new Timer("taskmsg-remind", true);
    private int nextId = 1;

    private TaskServices(Services sv) {
        this.sv = sv;
        this.st = sv.st;
    }

    static void register(Services s) {
        TaskServices t = new TaskServices(s);
        Map<String, Services.Handler> h = s.handlers;
        h.put("task/send", t::taskSend);
        h.put("task/getCount", t::taskCount);
        h.put("task/getListByType", t::taskList);
        h.put("task/getDetail", t::taskDetail);
        h.put("task/getReceivers", t::taskReceivers);
        h.put("task/confirm", t::taskConfirm);
        h.put("task/confirmReceiver", t::taskConfirm);
        h.put("task/discuss", t::taskDiscuss);
        h.put("task/getDiscussList", t::taskDiscussList);
        h.put("task/getAttachList", (se, me, a) -> t.attachList("task", t.task(me, a, true).task.id));
        h.put("notice/send", t::noticeSend);
        h.put("notice/getMyList", t::noticeList);
        h.put("notice/get", t::noticeGet);
        h.put("notice/getReceivers", t::noticeReceivers);
        h.put("notice/getAttachList", (se, me, a) -> t.attachList("notice", t.notice(me, a).id));
        h.put("minva/schedule/getList", t::scheduleList);
        h.put("minva/schedule/get", t::scheduleGet);
        h.put("minva/schedule/add", t::scheduleSave);
        h.put("minva/schedule/update", t::scheduleSave);
        h.put("minva/schedule/delete", t::scheduleDelete);
        h.put("minva/report/add", t::reportAdd);
        h.put("minva/report/getList", t::reportList);
        h.put("minva/report/get", t::reportGet);
        h.put("minva/report/praise", t::reportPraise);
        h.put("minva/report/discuss", t::reportDiscuss);
        h.put("minva/report/delete", t::reportDelete);
        h.put("minva/report/count", t::reportCount);
    }

    // ---------------- 任务安排 ----------------

    Map<String, Object> taskSend(Session s, User me, JsonObject a) throws Refusal {
        List<Integer> receivers;
        TaskInfo t = new TaskInfo();
        synchronized (st) {
            t.name = Services.str(a, "name");
            if (Services.empty(t.name))
                throw new Refusal(1, "请输入任务标题");
            receivers = users(a.get("receiversId"));
            if (receivers.isEmpty())
                throw new Refusal(1, "请选择执行人");
            t.content = Services.str(a, "content");
            t.voiceCode = Services.str(a, "voiceCode");
            t.voiceSecond = Services.intOf(a, "voiceSecond", 0);
            t.requireFinishTime = dateTime(Services.str(a, "finishTime"));
            if (Services.intOf(a, "remind", 0) == 1)
                t.remindTime = dateTime(Services.str(a, "remindTime"));
            t.senderId = me.id;
            t.task = new State.Task();
            t.task.id = nextId++;
            for (int r : receivers) {
                t.task.receivers.put(r, 1);
                t.times.computeIfAbsent(r, k -> new HashMap<>()).put("receive_time", t.sendTime);
            }
            // 任务的讨论组（ChatActivity 的 "app" 群）
            State.Group g = new State.Group();
            g.id = st.nextGroupId++;
            g.type = "app";
            g.name = "任务：" + t.name;
            g.user_id = me.id;
            g.members.add(me.id);
            g.members.addAll(receivers);
            st.groups.put(g.id, g);
            t.groupId = g.id;
            st.tasks.add(t.task);
            tasks.put(t.task.id, t);
        }
        appMsg(me, "task", "send", t.task.id, me.name + "给您安排了任务：" + t.name, t.name, receivers);
        if (t.remindTime != null)
            remindLater(parse(t.remindTime), () -> {
                List<Integer> open = new ArrayList<>();
                synchronized (st) {
                    if (tasks.get(t.task.id) != t)
                        return;
                    for (Map.Entry<Integer, Integer> e : t.task.receivers.entrySet())
                        if (e.getValue() < 4)
                            open.add(e.getKey());
                }
                appMsg(me, "task", "remind", t.task.id, "任务提醒：" + t.name, t.name, open);
            });
        return Services.ok("taskId", t.task.id);
    }

    /** 任务：当前用户须是发起人或接收人（canLookAll=1 时都可看） */
    private TaskInfo task(User me, JsonObject a, boolean lookAll) throws Refusal {
        synchronized (st) {
            TaskInfo t = tasks.get(Services.intOf(a, "taskId", 0));
            if (t == null)
                throw new Refusal(1, "任务不存在");
            if (t.senderId != me.id && !t.task.receivers.containsKey(me.id) && !lookAll)
                throw new Refusal(1, "您无权查看此任务");
            return t;
        }
    }

    /** 当前用户看到的任务状态：发起人看任务状态，接收人看自己的状态（4 已完成、5 已取消） */
    private int statusFor(TaskInfo t, int userId) {
        Integer r = t.task.receivers.get(userId);
        if (t.senderId == userId || r == null)
            return t.status;
        return r == 4 ? 1 : r == 5 ? 2 : 0;
    }

    private boolean timeout(TaskInfo t) {
        return t.requireFinishTime != null && parse(t.requireFinishTime).before(new Date());
    }

    /** 列表筛选：cs 已超时,cl 处理中,wc 已完成,qx 已取消 */
    private boolean matches(TaskInfo t, int userId, String status) {
        int s = statusFor(t, userId);
        switch (status == null ? "" : status) {
            case "cs": return s == 0 && timeout(t);
            case "cl": return s == 0 && !timeout(t);
            case "wc": return s == 1;
            case "qx": return s == 2;
            default: return true;
        }
    }

    private List<TaskInfo> taskList(int userId, boolean send) {
        List<TaskInfo> list = new ArrayList<>();
        for (TaskInfo t : tasks.values())
            if (send ? t.senderId == userId : t.task.receivers.containsKey(userId))
                list.add(t);
        return list;
    }

    Map<String, Object> taskCount(Session s, User me, JsonObject a) {
        synchronized (st) {
            Map<String, Object> m = Services.ok();
            for (String type : new String[]{"receive", "send"}) {
                List<TaskInfo> list = taskList(me.id, type.equals("send"));
                m.put(type + "Count", list.size());
                String[][] keys = {{"Finish", "wc"}, {"Cancel", "qx"}, {"Doing", "cl"}, {"Timeout", "cs"}};
                for (String[] k : keys) {
                    int n = 0;
                    for (TaskInfo t : list)
                        if (matches(t, me.id, k[1]))
                            n++;
                    m.put(type + k[0] + "Count", n);
                }
            }
            return m;
        }
    }

    Map<String, Object> taskList(Session s, User me, JsonObject a) {
        synchronized (st) {
            List<TaskInfo> list = taskList(me.id, "send".equals(Services.str(a, "type")));
            Collections.reverse(list);
            List<Object> data = new ArrayList<>();
            int notFinish = 0;
            for (TaskInfo t : list) {
                if (statusFor(t, me.id) == 0)
                    notFinish++;
                if (!matches(t, me.id, Services.str(a, "status")))
                    continue;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", t.task.id);
                m.put("name", t.name);
                m.put("send_time", State.time(t.sendTime));
                m.put("sender_id", t.senderId);
                m.put("sender_name", name(t.senderId));
                m.put("receivers_id", ids(t.task.receivers.keySet()));
                m.put("receivers_name", names(t.task.receivers.keySet()));
                m.put("status", statusFor(t, me.id));
                data.add(m);
            }
            Map<String, Object> r = Services.ok("data", data);
            r.put("notFinishCount", notFinish);
            return r;
        }
    }

    Map<String, Object> taskDetail(Session s, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            TaskInfo t = task(me, a, Services.intOf(a, "canLookAll", 0) == 1);
            Integer r = t.task.receivers.get(me.id);
            if (r != null && r < 2) {
                t.task.receivers.put(me.id, 2);
                t.times.get(me.id).put("open_time", new Date());
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", t.name);
            m.put("send_time", State.time(t.sendTime));
            m.put("content", t.content);
            if (!Services.empty(t.voiceCode)) {
                m.put("voice_code", t.voiceCode);
                m.put("voice_second", t.voiceSecond);
            }
            m.put("status", statusFor(t, me.id));
            m.put("sender_id", t.senderId);
            m.put("sender_name", name(t.senderId));
            m.put("receivers_id", ids(t.task.receivers.keySet()));
            m.put("receivers_name", names(t.task.receivers.keySet()));
            m.put("require_finish_time", t.requireFinishTime);
            m.put("real_finish_time", t.realFinishTime);
            m.put("remind_time", t.remindTime);
            m.put("confirm_time", t.confirmTime);
            m.put("attach_count", attachments("task", t.task.id).size());
            m.put("discuss_count", t.discusses.size());
            int chats = 0;
            for (State.Msg msg : st.msgs.values())
                if ("app".equals(msg.json.get("groupType")) && Integer.valueOf(t.groupId).equals(msg.json.get("groupId"))
                        && !msg.revoked)
                    chats++;
            m.put("chat_msg_count", chats);
            m.put("group_id", t.groupId);
            return Services.ok("sendInfo", m);
        }
    }

    Map<String, Object> taskReceivers(Session s, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            TaskInfo t = task(me, a, true);
            List<Object> data = new ArrayList<>();
            for (Map.Entry<Integer, Integer> e : t.task.receivers.entrySet()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", t.task.id * 1000 + e.getKey());
                m.put("receiver_id", e.getKey());
                m.put("receiver_name", name(e.getKey()));
                m.put("status", e.getValue());
                for (Map.Entry<String, Date> d : t.times.get(e.getKey()).entrySet())
                    m.put(d.getKey(), State.time(d.getValue()));
                data.add(m);
            }
            return Services.ok("data", data);
        }
    }

    /**
     * task/confirm：发起人确认整个任务（status 1 完成、2 取消），未结束的接收人随之结束；
     * task/confirmReceiver：发起人确认一个接收人（status 4 完成、5 取消），全部结束时任务随之结束。
     */
    Map<String, Object> taskConfirm(Session s, User me, JsonObject a) throws Refusal {
        TaskInfo t;
        List<Integer> told = new ArrayList<>();
        int status = Services.intOf(a, "status", 0);
        synchronized (st) {
            t = task(me, a, false);
            if (t.senderId != me.id)
                throw new Refusal(1, "只有任务发起人才能确认任务");
            if (t.status != 0)
                throw new Refusal(1, "任务已经结束");
            Integer receiverId = Services.intOf(a, "receiverId");
            Date now = new Date();
            if (receiverId == null) {
                if (status != 1 && status != 2)
                    throw new Refusal(1, "请选择任务状态");
                for (Map.Entry<Integer, Integer> e : t.task.receivers.entrySet())
                    if (e.getValue() < 4) {
                        e.setValue(status + 3);
                        t.times.get(e.getKey()).put("confirm_time", now);
                        told.add(e.getKey());
                    }
                finish(t, status, Services.str(a, "finishTime"), now);
            } else {
                Integer r = t.task.receivers.get(receiverId);
                if (r == null)
                    throw new Refusal(1, "该用户不是任务的执行人");
                if (status != 4 && status != 5)
                    throw new Refusal(1, "请选择任务状态");
                if (r >= 4)
                    throw new Refusal(1, "该执行人的任务已经结束");
                t.task.receivers.put(receiverId, status);
                t.times.get(receiverId).put("confirm_time", now);
                told.add(receiverId);
                boolean open = false, done = false;
                for (int v : t.task.receivers.values()) {
                    open |= v < 4;
                    done |= v == 4;
                }
                if (!open)
                    finish(t, done ? 1 : 2, Services.str(a, "finishTime"), now);
            }
        }
        appMsg(me, "task", "confirm", t.task.id,
                me.name + (status % 3 == 1 ? "确认完成了任务：" : "取消了任务：") + t.name, t.name, told);
        return Services.ok();
    }

    private void finish(TaskInfo t, int status, String finishTime, Date now) {
        t.status = status;
        t.confirmTime = State.time(now);
        if (status == 1)
            t.realFinishTime = Services.empty(finishTime) ? t.confirmTime : dateTime(finishTime);
    }

    /** 反馈：接收人反馈后状态为“已反馈”，发起人收到消息 */
    Map<String, Object> taskDiscuss(Session s, User me, JsonObject a) throws Refusal {
        TaskInfo t;
        String content = Services.str(a, "content");
        synchronized (st) {
            t = task(me, a, false);
            if (Services.empty(content))
                throw new Refusal(1, "请输入反馈内容");
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("id", nextId++);
            d.put("user_id", me.id);
            d.put("user_name", me.name);
            d.put("content", content);
            d.put("submit_time", State.time(new Date()));
            t.discusses.add(d);
            Integer r = t.task.receivers.get(me.id);
            if (r != null && r < 3) {
                t.task.receivers.put(me.id, 3);
                t.times.get(me.id).put("feedback_time", new Date());
            }
        }
        if (t.senderId != me.id)
            appMsg(me, "task", "discuss", t.task.id, me.name + "反馈了任务：" + t.name, content,
                    Collections.singletonList(t.senderId));
        return Services.ok();
    }

    Map<String, Object> taskDiscussList(Session s, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            return Services.ok("discussList", new ArrayList<>(task(me, a, true).discusses));
        }
    }

    // ---------------- 公告通知 ----------------

    Map<String, Object> noticeSend(Session s, User me, JsonObject a) throws Refusal {
        Notice n = new Notice();
        synchronized (st) {
            n.title = Services.str(a, "title");
            n.content = Services.str(a, "content");
            if (Services.empty(n.title))
                throw new Refusal(1, "请输入公告标题");
            List<Integer> receivers = users(a.get("receiversId"));
            if (receivers.isEmpty())
                throw new Refusal(1, "请选择接收人");
            n.id = nextId++;
            n.senderId = me.id;
            for (int r : receivers)
                n.receivers.put(r, 1);
            notices.put(n.id, n);
        }
        appMsg(me, "notice", "send", n.id, me.name + "发布了公告：" + n.title, n.title, n.receivers.keySet());
        return Services.ok("noticeId", n.id);
    }

    private Notice notice(User me, JsonObject a) throws Refusal {
        synchronized (st) {
            Notice n = notices.get(Services.intOf(a, "noticeId", 0));
            if (n == null)
                throw new Refusal(1, "公告不存在");
            if (n.senderId != me.id && !n.receivers.containsKey(me.id))
                throw new Refusal(1, "您无权查看此公告");
            return n;
        }
    }

    /** 我收到的和我发布的公告，新的在前；receive_status 为我的阅读状态（发布人为已读） */
    Map<String, Object> noticeList(Session s, User me, JsonObject a) {
        synchronized (st) {
            List<Object> data = new ArrayList<>();
            int notRead = 0;
            List<Notice> list = new ArrayList<>(notices.values());
            Collections.reverse(list);
            for (Notice n : list) {
                Integer r = n.receivers.get(me.id);
                if (r == null && n.senderId != me.id)
                    continue;
                int status = r == null ? 2 : r;
                if (status < 2)
                    notRead++;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", n.id);
                m.put("title", n.title);
                m.put("send_time", State.time(n.sendTime));
                m.put("sender_id", n.senderId);
                m.put("sender_name", name(n.senderId));
                m.put("receive_status", status);
                data.add(m);
            }
            Map<String, Object> r = Services.ok("data", data);
            r.put("notReadCount", notRead);
            return r;
        }
    }

    /** 查看公告：接收人标记为已读 */
    Map<String, Object> noticeGet(Session s, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            Notice n = notice(me, a);
            Integer r = n.receivers.get(me.id);
            if (r != null && r < 2) {
                n.receivers.put(me.id, 2);
                n.openTimes.put(me.id, new Date());
            }
            int read = 0;
            for (int v : n.receivers.values())
                if (v == 2)
                    read++;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("title", n.title);
            m.put("send_time", State.time(n.sendTime));
            m.put("content", n.content == null ? "" : n.content);
            m.put("sender_id", n.senderId);
            m.put("sender_name", name(n.senderId));
            m.put("ysrs", read);
            m.put("jsrzs", n.receivers.size());
            m.put("attach_count", attachments("notice", n.id).size());
            return Services.ok("sendInfo", m);
        }
    }

    Map<String, Object> noticeReceivers(Session s, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            Notice n = notice(me, a);
            List<Object> data = new ArrayList<>();
            for (Map.Entry<Integer, Integer> e : n.receivers.entrySet()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", n.id * 1000 + e.getKey());
                m.put("receiver_id", e.getKey());
                m.put("receiver_name", name(e.getKey()));
                m.put("status", e.getValue());
                m.put("receive_time", State.time(n.sendTime));
                if (n.openTimes.containsKey(e.getKey()))
                    m.put("open_time", State.time(n.openTimes.get(e.getKey())));
                data.add(m);
            }
            return Services.ok("data", data);
        }
    }

    // ---------------- 附件 ----------------

    private List<State.Attachment> attachments(String appCode, int appDataId) {
        List<State.Attachment> list = new ArrayList<>();
        for (State.Attachment x : st.attachments.values())
            if (appCode.equals(x.appCode) && x.appDataId == appDataId)
                list.add(x);
        return list;
    }

    Map<String, Object> attachList(String appCode, int appDataId) {
        synchronized (st) {
            List<Object> list = new ArrayList<>();
            for (State.Attachment x : attachments(appCode, appDataId)) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", x.id);
                m.put("code", x.code);
                m.put("name", x.name);
                m.put("size", (long) x.bytes.length);
                m.put("upload_time", State.time(x.time));
                m.put("uploader_id", x.uploaderId);
                m.put("uploader_name", name(x.uploaderId));
                list.add(m);
            }
            return Services.ok("attachList", list);
        }
    }

    // ---------------- 日程 ----------------

    /** 时间段内（有交叠）的日程：onlySelf=1 只取自己的，否则还有他人允许查看的 */
    Map<String, Object> scheduleList(Session s, User me, JsonObject a) {
        synchronized (st) {
            boolean onlySelf = Services.intOf(a, "onlySelf", 1) == 1;
            String begin = Services.first(dateTime(Services.str(a, "beginTime")), "0000");
            String end = Services.first(dateTime(Services.str(a, "endTime")), "9999");
            List<Schedule> list = new ArrayList<>();
            for (Schedule x : schedules.values())
                if ((x.userId == me.id || !onlySelf && x.lookAuth == 1)
                        && x.beginTime.compareTo(end) <= 0 && x.endTime.compareTo(begin) >= 0)
                    list.add(x);
            list.sort((p, q) -> q.beginTime.compareTo(p.beginTime));
            List<Object> things = new ArrayList<>();
            for (Schedule x : list)
                things.add(scheduleJson(x));
            return Services.ok("things", things);
        }
    }

    private Map<String, Object> scheduleJson(Schedule x) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", x.id);
        m.put("org_id", Services.intOf(st.org, "id", 0));
        m.put("user_id", x.userId);
        m.put("begin_time", x.beginTime);
        m.put("end_time", x.endTime);
        m.put("all_day", x.allDay);
        m.put("voice_code", x.voiceCode);
        m.put("voice_second", x.voiceSecond);
        m.put("content", x.content);
        m.put("remind_type", x.remindType);
        m.put("remind_value", x.remindValue);
        m.put("look_auth", x.lookAuth);
        m.put("createtime", State.time(x.createtime));
        m.put("images", x.images);
        return m;
    }

    private Schedule schedule(User me, JsonObject a, boolean own) throws Refusal {
        Schedule x = schedules.get(Services.intOf(a, "id", 0));
        if (x == null)
            throw new Refusal(1, "日程不存在");
        if (x.userId != me.id && (own || x.lookAuth != 1))
            throw new Refusal(1, own ? "只能修改自己的日程" : "您无权查看此日程");
        return x;
    }

    Map<String, Object> scheduleGet(Session s, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            return Services.ok("thing", scheduleJson(schedule(me, a, false)));
        }
    }

    /** 新建（schedule/add）或修改（schedule/update，带 id）；有提醒时到点推送 appMsg（appCode schedule） */
    Map<String, Object> scheduleSave(Session s, User me, JsonObject a) throws Refusal {
        Schedule x;
        synchronized (st) {
            x = a.has("id") ? schedule(me, a, true) : new Schedule();
            String begin = dateTime(Services.str(a, "beginTime")), end = dateTime(Services.str(a, "endTime"));
            if (begin == null || end == null)
                throw new Refusal(1, "请选择开始和结束时间");
            if (end.compareTo(begin) < 0)
                throw new Refusal(1, "结束时间不能早于开始时间");
            x.beginTime = begin;
            x.endTime = end;
            x.allDay = Services.intOf(a, "allDay", 0);
            x.content = Services.first(Services.str(a, "content"), "");
            x.voiceCode = Services.str(a, "voiceCode");
            x.voiceSecond = Services.intOf(a, "voiceSecond", 0);
            x.remindType = Services.first(Services.str(a, "remindType"), "none");
            x.remindValue = Services.intOf(a, "remindValue", 0);
            x.lookAuth = Services.intOf(a, "lookAuth", 0);
            x.images = strings(a.get("images"));
            if (x.id == 0) {
                x.id = nextId++;
                x.userId = me.id;
                schedules.put(x.id, x);
            }
            if (x.remind != null)
                x.remind.cancel();
            x.remind = null;
            int unit = "minute".equals(x.remindType) ? 60_000 : "hour".equals(x.remindType) ? 3_600_000
                    : "day".equals(x.remindType) ? 86_400_000 : 0;
            if (unit > 0) {
                final Schedule fx = x;
                x.remind = remindLater(new Date(parse(begin).getTime() - (long) unit * x.remindValue), () ->
                        appMsg(me, "schedule", "remind", fx.id, "日程提醒：" + fx.content, fx.content,
                                Collections.singletonList(fx.userId)));
            }
        }
        return Services.ok("id", x.id);
    }

    Map<String, Object> scheduleDelete(Session s, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            Schedule x = schedule(me, a, true);
            if (x.remind != null)
                x.remind.cancel();
            schedules.remove(x.id);
            return Services.ok();
        }
    }

    // ---------------- 工作汇报 ----------------

    Map<String, Object> reportAdd(Session s, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            Report r = new Report();
            r.content = Services.first(Services.str(a, "content"), "");
            r.images = strings(a.get("images"));
            if (r.content.isEmpty() && r.images.isEmpty())
                throw new Refusal(1, "请输入内容");
            r.type = Services.intOf(a, "type", 1);
            r.beginDate = date(Services.str(a, "begin_date"));
            r.endDate = r.type == 1 ? r.beginDate : Services.first(date(Services.str(a, "end_date")), r.beginDate);
            if (r.beginDate == null)
                throw new Refusal(1, "请选择日期");
            r.lookAuth = Services.intOf(a, "lookAuth", 1);
            if (a.has("authInfo") && a.get("authInfo").isJsonArray())
                for (JsonElement e : a.getAsJsonArray("authInfo"))
                    if (e.isJsonObject())
                        r.authUsers.add(Services.intOf(e.getAsJsonObject(), "id", 0));
            r.location = Services.str(a, "location");
            r.id = nextId++;
            r.userId = me.id;
            reports.put(r.id, r);
            return Services.ok("msgId", r.id);
        }
    }

    /** 可见：本人的；所有人可见的；“领导”可见时作者的上级领导；“指定范围”里的用户 */
    private boolean visible(Report r, User me) {
        if (r.userId == me.id || r.lookAuth == 0)
            return true;
        if (r.lookAuth == 2)
            return r.authUsers.contains(me.id);
        User author = st.users.get(r.userId);
        if (author != null)
            for (int l : st.leaders(author))
                if (l == me.id)
                    return true;
        return false;
    }

    /** 汇报列表（新的在前）：userId 为某人的，beginDate/endDate 日期范围，yearWeek "年,周"，type 类型 */
    private List<Report> reports(User me, JsonObject a) {
        Integer userId = Services.intOf(a, "userId");
        int type = Services.intOf(a, "type", 0);
        String begin = date(Services.str(a, "beginDate")), end = date(Services.str(a, "endDate"));
        String yearWeek = Services.str(a, "yearWeek");
        List<Report> list = new ArrayList<>();
        for (Report r : reports.values())
            if (visible(r, me) && (userId == null || userId == 0 || r.userId == userId) && (type == 0 || r.type == type)
                    && (begin == null || r.endDate.compareTo(begin) >= 0) && (end == null || r.beginDate.compareTo(end) <= 0)
                    && (Services.empty(yearWeek) || yearWeek.equals(key("week", r.beginDate))))
                list.add(r);
        Collections.reverse(list);
        return list;
    }

    Map<String, Object> reportList(Session s, User me, JsonObject a) {
        synchronized (st) {
            List<Report> list = reports(me, a);
            int pageSize = Math.max(1, Services.intOf(a, "pageSize", 20));
            int toPage = Math.max(1, Services.intOf(a, "toPage", 1));
            List<Object> rows = new ArrayList<>();
            for (int i = (toPage - 1) * pageSize; i < Math.min(list.size(), toPage * pageSize); i++)
                rows.add(reportJson(list.get(i), null));
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("rowsCount", list.size());
            page.put("pageCount", (list.size() + pageSize - 1) / pageSize);
            page.put("rows", rows);
            return Services.ok("dataPage", page);
        }
    }

    private Map<String, Object> reportJson(Report r, User me) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", r.id);
        m.put("user_id", r.userId);
        m.put("user_name", name(r.userId));
        m.put("content", r.content);
        m.put("createtime", State.time(r.createtime));
        m.put("location", r.location);
        m.put("type", r.type);
        m.put("begin_date", r.beginDate + " 00:00:00");
        m.put("end_date", r.endDate + " 00:00:00");
        m.put("images", r.images);
        m.put("praises", r.praises);
        m.put("discusses", r.discusses);
        if (me != null) {
            // 上一篇、下一篇：同一作者、当前用户能看到的
            Integer pid = null, nid = null;
            for (Report o : reports.values())
                if (o.userId == r.userId && visible(o, me)) {
                    if (o.id < r.id)
                        pid = o.id;
                    else if (o.id > r.id && nid == null)
                        nid = o.id;
                }
            m.put("pid", pid);
            m.put("nid", nid);
        }
        return m;
    }

    private Report report(User me, JsonObject a) throws Refusal {
        Report r = reports.get(Services.intOf(a, "msgId", 0));
        if (r == null || !visible(r, me))
            throw new Refusal(1, "汇报不存在");
        return r;
    }

    Map<String, Object> reportGet(Session s, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            Report r = report(me, a);
            Map<String, Object> m = Services.ok("msg", reportJson(r, me));
            m.put("praiseList", r.praises);
            m.put("discussList", r.discusses);
            m.put("images", r.images);
            return m;
        }
    }

    Map<String, Object> reportPraise(Session s, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            Report r = report(me, a);
            for (Map<String, Object> p : r.praises)
                if (Integer.valueOf(me.id).equals(p.get("praiser_id")))
                    return Services.ok();
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("praiser_id", me.id);
            p.put("praiser_name", me.name);
            p.put("createtime", State.time(new Date()));
            r.praises.add(p);
            return Services.ok();
        }
    }

    Map<String, Object> reportDiscuss(Session s, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            Report r = report(me, a);
            String content = Services.str(a, "content");
            if (Services.empty(content))
                throw new Refusal(1, "请输入评论内容");
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("id", nextId++);
            d.put("content", content);
            d.put("creater_id", me.id);
            d.put("creater_name", me.name);
            d.put("createtime", State.time(new Date()));
            Integer to = Services.intOf(a, "toUser");
            if (to != null && st.users.containsKey(to))
                d.put("to_user_id", to);
            r.discusses.add(d);
            return Services.ok();
        }
    }

    Map<String, Object> reportDelete(Session s, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            Report r = report(me, a);
            if (r.userId != me.id)
                throw new Refusal(1, "只能删除自己的汇报");
            reports.remove(r.id);
            return Services.ok();
        }
    }

    /** 汇报统计：日期范围内当前用户能看到的汇报数，按日（yyyy-MM-dd）、周（年,周）或月（年,月）分组 */
    Map<String, Object> reportCount(Session s, User me, JsonObject a) {
        synchronized (st) {
            String type = Services.first(Services.str(a, "type"), "day");
            TreeMap<String, Integer> counts = new TreeMap<>();
            for (Report r : reports(me, a))
                counts.merge(key(type, r.beginDate), 1, Integer::sum);
            List<Object> data = new ArrayList<>();
            for (Map.Entry<String, Integer> e : counts.entrySet()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("k", e.getKey());
                m.put("v", String.valueOf(e.getValue()));
                data.add(m);
            }
            return Services.ok("data", data);
        }
    }

    /** 统计分组键：day "yyyy-MM-dd"，week "yyyy,w"（周一为一周开始），month "yyyy,MM" */
    private static String key(String type, String day) {
        if ("day".equals(type))
            return day;
        Calendar c = Calendar.getInstance();
        c.setTime(parse(day + " 00:00:00"));
        if ("month".equals(type))
            return day.substring(0, 4) + "," + day.substring(5, 7);
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setMinimalDaysInFirstWeek(4);
        return c.getWeekYear() + "," + c.get(Calendar.WEEK_OF_YEAR);
    }

    // ---------------- 工具 ----------------

    /** 应用消息：放入接收人的待取消息并通知在线的接收人 */
    void appMsg(User sender, String appCode, String dataType, int dataId, String message, String content,
                java.util.Collection<Integer> receivers) {
        State.Msg m = new State.Msg();
        synchronized (st) {
            for (int r : receivers)
                if (r != sender.id || "schedule".equals(appCode))
                    m.receivers.add(r);
            if (m.receivers.isEmpty())
                return;
            m.id = st.nextMsgId++;
            m.senderId = sender.id;
            m.time = System.currentTimeMillis();
            m.json = new LinkedHashMap<>();
            m.json.put("type", "appMsg");
            m.json.put("id", m.id);
            m.json.put("senderId", sender.id);
            m.json.put("senderName", sender.name);
            m.json.put("sendtime", State.time(new Date(m.time)));
            // 日程提醒是发给自己的，"mobile" 让客户端照样通知
            m.json.put("clientType", "schedule".equals(appCode) ? "mobile" : "server");
            m.json.put("appCode", appCode);
            m.json.put("appDataType", dataType);
            m.json.put("appDataId", dataId);
            m.json.put("message", message);
            m.json.put("content", content);
            m.json.put("receiversId", ids(m.receivers));
            sv.post(m);
        }
        sv.notifyUsers(m.receivers);
    }

    private TimerTask remindLater(Date when, Runnable r) {
        if (when == null || when.before(new Date()))
            return null;
        TimerTask t = new TimerTask() {
            @Override
            public void run() {
                r.run();
            }
        };
        timer.schedule(t, when);
        return t;
    }

    /** 用户ID列表（逗号分隔或数组），只保留存在的用户 */
    private List<Integer> users(JsonElement e) {
        List<Integer> list = new ArrayList<>();
        for (int id : Services.intList(e))
            if (st.users.containsKey(id) && !list.contains(id))
                list.add(id);
        return list;
    }

    private static List<String> strings(JsonElement e) {
        List<String> list = new ArrayList<>();
        if (e != null && e.isJsonArray())
            for (JsonElement x : e.getAsJsonArray())
                if (x.isJsonPrimitive() && !x.getAsString().isEmpty())
                    list.add(x.getAsString());
        return list;
    }

    private String name(int userId) {
        User u = st.users.get(userId);
        return u == null ? "" : u.name;
    }

    private String names(java.util.Collection<Integer> ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids)
            sb.append(sb.length() > 0 ? "," : "").append(name(id));
        return sb.toString();
    }

    private static String ids(java.util.Collection<Integer> ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids)
            sb.append(sb.length() > 0 ? "," : "").append(id);
        return sb.toString();
    }

    /** "yyyy-MM-dd HH:mm[:ss]" 规范为 "yyyy-MM-dd HH:mm:ss"；空或无效为 null */
    static String dateTime(String s) {
        if (Services.empty(s))
            return null;
        s = s.trim();
        for (String f : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat df = new SimpleDateFormat(f);
                df.setLenient(false);
                return State.time(df.parse(s));
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    /** 日期部分 "yyyy-MM-dd"（也接受不补零的月日） */
    static String date(String s) {
        String t = dateTime(s);
        return t == null ? null : t.substring(0, 10);
    }

    static Date parse(String dateTime) {
        try {
            return new SimpleDateFormat(State.DATE_FORMAT).parse(dateTime);
        } catch (ParseException e) {
            throw new IllegalArgumentException(dateTime);
        }
    }
}
