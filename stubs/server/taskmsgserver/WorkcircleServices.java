package taskmsgserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import taskmsgserver.Services.Refusal;
import taskmsgserver.State.Attachment;
import taskmsgserver.State.Msg;
import taskmsgserver.State.Session;
import taskmsgserver.State.User;

/**
 * 工作圈（sys/workcircle/*）：动态、赞、评论、收藏、转发。
 * 图片和附件由文件套接字上传为附件（appCode workcircle.image / workcircle.attach，appDataId 为动态ID）。
 * 别人赞、评论我的动态时，给作者（回复时也给被回复人）推送应用消息 sys_workcircle_praise / sys_workcircle_discuss，
 * appDataId 为动态ID，发送时间与赞、评论的时间相同（客户端据此找到对应的评论）。
 */
final class WorkcircleServices {
    static final String APP_PRAISE = "sys_workcircle_praise", APP_DISCUSS = "sys_workcircle_discuss";

    /** 一条动态 */
    static final class Post {
        int id, userId, lookAuth, sourceId;
        String content, location, tag, url, articleTitle;
        Date time = new Date();
        // lookAuth 为1时可以看的人（作者总能看）
        Set<Integer> lookUsers = new LinkedHashSet<>();
        List<Map<String, Object>> praises = new ArrayList<>();
        List<Map<String, Object>> discusses = new ArrayList<>();
    }

    private final Services s;
    private final State st;
    private final LinkedHashMap<Integer, Post> posts = new LinkedHashMap<>();
    // 用户ID -> 收藏的动态ID（先收藏的在前）
    private final Map<Integer, LinkedHashSet<Integer>> favorites = new LinkedHashMap<>();
    private int nextPostId = 1, nextItemId = 1;

    private WorkcircleServices(Services s) {
        this.s = s;
        this.st = s.st;
    }

    static void register(Services s) {
        WorkcircleServices w = new WorkcircleServices(s);
        s.handlers.put("sys/workcircle/getList", w::getList);
        s.handlers.put("sys/workcircle/get", w::get);
        s.handlers.put("sys/workcircle/add", w::add);
        s.handlers.put("sys/workcircle/discuss", w::discuss);
        s.handlers.put("sys/workcircle/praise", w::praise);
        s.handlers.put("sys/workcircle/favorite", w::favorite);
        s.handlers.put("sys/workcircle/cancelFavorite", w::cancelFavorite);
        s.handlers.put("sys/workcircle/forward", w::forward);
        s.handlers.put("sys/workcircle/delete", w::delete);
        // 通用的附件列表（工作圈附件页用它；别的应用也可能注册同一服务）
        s.handlers.putIfAbsent("sys/app/getAttachList", w::getAttachList);
    }

    // ---------------- 服务 ----------------

    /** getList：favorite=1 我的收藏；userId 某人的动态；否则我能看的全部动态。新的在前，分页 */
    Map<String, Object> getList(Session ss, User me, JsonObject a) {
        synchronized (st) {
            int userId = Services.intOf(a, "userId", 0);
            boolean fav = Services.intOf(a, "favorite", 0) == 1;
            List<Post> list = new ArrayList<>();
            if (fav) {
                List<Integer> ids = new ArrayList<>(favorites.getOrDefault(me.id, new LinkedHashSet<>()));
                for (int i = ids.size() - 1; i >= 0; i--) {
                    Post p = posts.get(ids.get(i));
                    if (p != null && canSee(me, p))
                        list.add(p);
                }
            } else {
                List<Post> all = new ArrayList<>(posts.values());
                for (int i = all.size() - 1; i >= 0; i--) {
                    Post p = all.get(i);
                    if ((userId == 0 || p.userId == userId) && canSee(me, p))
                        list.add(p);
                }
            }
            int pageSize = Math.max(1, Services.intOf(a, "pageSize", 20));
            int toPage = Math.max(1, Services.intOf(a, "toPage", 1));
            List<Object> rows = new ArrayList<>();
            for (int i = (toPage - 1) * pageSize; i < list.size() && i < toPage * pageSize; i++)
                rows.add(json(list.get(i)));
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("rowsCount", list.size());
            page.put("pageCount", (list.size() + pageSize - 1) / pageSize);
            page.put("rows", rows);
            return Services.ok("dataPage", page);
        }
    }

    /** get：一条动态，及其赞、评论、图片、附件 */
    Map<String, Object> get(Session ss, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            Post p = visible(me, a);
            Map<String, Object> m = json(p);
            Map<String, Object> r = Services.ok("msg", m);
            r.put("praiseList", m.get("praises"));
            r.put("discussList", m.get("discusses"));
            r.put("images", m.get("images"));
            r.put("attachs", m.get("attachs"));
            return r;
        }
    }

    /** add：发表动态，返回 wcMsgId（之后上传图片、附件） */
    Map<String, Object> add(Session ss, User me, JsonObject a) throws Refusal {
        String content = Services.str(a, "content"), url = Services.str(a, "url");
        if (Services.empty(content) && Services.empty(url))
            throw new Refusal(1, "内容不能为空");
        synchronized (st) {
            Post p = new Post();
            p.userId = me.id;
            p.content = content;
            p.location = Services.str(a, "location");
            p.tag = Services.str(a, "tag");
            p.url = Services.empty(url) ? null : url;
            p.lookAuth = Services.intOf(a, "lookAuth", 0);
            if (p.lookAuth == 1) {
                JsonElement auth = a.get("authInfo");
                if (auth != null && auth.isJsonArray())
                    for (JsonElement e : auth.getAsJsonArray())
                        if (e.isJsonObject() && "user".equals(Services.str(e.getAsJsonObject(), "type")))
                            p.lookUsers.addAll(Services.intList(e.getAsJsonObject().get("id")));
                if (p.lookUsers.isEmpty())
                    throw new Refusal(1, "请选择可以查看的人");
            }
            addPost(p);
            return Services.ok("wcMsgId", p.id);
        }
    }

    /** discuss：评论（toUser 为回复的人），推送给作者和被回复人 */
    Map<String, Object> discuss(Session ss, User me, JsonObject a) throws Refusal {
        String content = Services.str(a, "content");
        if (Services.empty(content))
            throw new Refusal(1, "评论内容不能为空");
        List<Integer> told = new ArrayList<>();
        synchronized (st) {
            Post p = visible(me, a);
            Integer toUser = Services.intOf(a, "toUser");
            if (toUser != null && (toUser == 0 || !st.users.containsKey(toUser)))
                toUser = null;
            Date time = now();
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("id", nextItemId++);
            d.put("msg_id", p.id);
            d.put("creater_id", me.id);
            d.put("creater_name", me.name);
            d.put("to_user_id", toUser);
            d.put("content", content);
            d.put("createtime", State.time(time));
            p.discusses.add(d);
            Msg toAuthor = appMsg(me, p, APP_DISCUSS, "discuss", me.name + "评论了你的动态：" + content, time,
                    Collections.singleton(p.userId));
            Msg toReplied = toUser == null || toUser == p.userId ? null
                    : appMsg(me, p, APP_DISCUSS, "discuss", me.name + "回复了你：" + content, time, Collections.singleton(toUser));
            for (Msg m : new Msg[]{toAuthor, toReplied})
                if (m != null)
                    told.addAll(m.receivers);
        }
        s.notifyUsers(told);
        return Services.ok();
    }

    /** praise：点赞；已赞过时取消。点赞推送给作者 */
    Map<String, Object> praise(Session ss, User me, JsonObject a) throws Refusal {
        Msg push = null;
        Map<String, Object> r;
        synchronized (st) {
            Post p = visible(me, a);
            boolean removed = p.praises.removeIf(x -> Integer.valueOf(me.id).equals(x.get("praiser_id")));
            if (!removed) {
                Date time = now();
                Map<String, Object> pr = new LinkedHashMap<>();
                pr.put("id", nextItemId++);
                pr.put("msg_id", p.id);
                pr.put("praiser_id", me.id);
                pr.put("praiser_name", me.name);
                pr.put("createtime", State.time(time));
                p.praises.add(pr);
                push = appMsg(me, p, APP_PRAISE, "praise", me.name + "赞了你的动态", time, Collections.singleton(p.userId));
            }
            r = Services.ok("praised", removed ? 0 : 1);
            r.put("count", p.praises.size());
        }
        if (push != null)
            s.notifyUsers(push.receivers);
        return r;
    }

    Map<String, Object> favorite(Session ss, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            Post p = visible(me, a);
            if (!favorites.computeIfAbsent(me.id, k -> new LinkedHashSet<>()).add(p.id))
                throw new Refusal(1, "您已经收藏过了");
            return Services.ok();
        }
    }

    Map<String, Object> cancelFavorite(Session ss, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            int id = Services.intOf(a, "msgId", 0);
            LinkedHashSet<Integer> set = favorites.get(me.id);
            if (set == null || !set.remove(id))
                throw new Refusal(1, "没有收藏该动态");
            return Services.ok();
        }
    }

    /** forward：以我的名义再发一条，内容、链接、图片、附件同原动态，公开 */
    Map<String, Object> forward(Session ss, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            Post src = visible(me, a);
            Post p = new Post();
            p.userId = me.id;
            p.content = src.content;
            p.url = src.url;
            p.articleTitle = src.articleTitle;
            p.sourceId = src.sourceId > 0 ? src.sourceId : src.id;
            addPost(p);
            return Services.ok("wcMsgId", p.id);
        }
    }

    /** delete：作者删除自己的动态（连同图片、附件、收藏） */
    Map<String, Object> delete(Session ss, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            Post p = visible(me, a);
            if (p.userId != me.id)
                throw new Refusal(1, "只能删除自己发表的动态");
            posts.remove(p.id);
            for (LinkedHashSet<Integer> set : favorites.values())
                set.remove(p.id);
            boolean shared = false;
            for (Post o : posts.values())
                shared |= o.sourceId == p.id;
            if (!shared)
                st.attachments.values().removeIf(x -> x.appDataId == p.id && isWorkcircle(x));
            return Services.ok();
        }
    }

    /** app/getAttachList：某应用某条数据的附件 */
    Map<String, Object> getAttachList(Session ss, User me, JsonObject a) {
        synchronized (st) {
            String appCode = Services.first(Services.str(a, "appCode"), "");
            int dataId = Services.intOf(a, "appDataId", 0);
            if (appCode.startsWith("workcircle.")) {
                Post p = posts.get(dataId);
                if (p == null || !canSee(me, p))
                    return Services.ok("attachList", new ArrayList<>());
                dataId = p.sourceId > 0 ? p.sourceId : p.id;
            }
            List<Object> list = new ArrayList<>();
            for (Attachment x : st.attachments.values()) {
                if (x.appDataId != dataId || !appCode.equals(x.appCode))
                    continue;
                User u = st.users.get(x.uploaderId);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", x.id);
                m.put("code", x.code);
                m.put("name", x.name);
                m.put("size", (long) (x.bytes == null ? 0 : x.bytes.length));
                m.put("upload_time", State.time(x.time));
                m.put("type", x.name != null && x.name.lastIndexOf('.') >= 0 ? x.name.substring(x.name.lastIndexOf('.') + 1) : "");
                m.put("uploader_id", x.uploaderId);
                m.put("uploader_name", u == null ? "" : u.name);
                list.add(m);
            }
            return Services.ok("attachList", list);
        }
    }

    // ---------------- 内部 ----------------

    private void addPost(Post p) {
        p.id = nextPostId++;
        p.time = now();
        posts.put(p.id, p);
    }

    /** 请求的 msgId 对应的、我能看的动态 */
    private Post visible(User me, JsonObject a) throws Refusal {
        Post p = posts.get(Services.intOf(a, "msgId", 0));
        if (p == null || !canSee(me, p))
            throw new Refusal(1, "该动态不存在或已删除");
        return p;
    }

    private static boolean canSee(User me, Post p) {
        return p.lookAuth != 1 || p.userId == me.id || p.lookUsers.contains(me.id);
    }

    private static boolean isWorkcircle(Attachment x) {
        return "workcircle.image".equals(x.appCode) || "workcircle.attach".equals(x.appCode);
    }

    /** 图片、附件的文件编码（转发的动态用原动态的） */
    private List<String> codes(Post p, String appCode) {
        int dataId = p.sourceId > 0 ? p.sourceId : p.id;
        List<String> list = new ArrayList<>();
        for (Attachment x : st.attachments.values())
            if (x.appDataId == dataId && appCode.equals(x.appCode))
                list.add(x.code);
        return list;
    }

    private Map<String, Object> json(Post p) {
        User u = st.users.get(p.userId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", p.id);
        m.put("user_id", p.userId);
        m.put("user_name", u == null ? "" : u.name);
        m.put("content", p.content);
        m.put("createtime", State.time(p.time));
        m.put("location", p.location);
        m.put("tag", p.tag);
        m.put("images", codes(p, "workcircle.image"));
        m.put("attachs", codes(p, "workcircle.attach"));
        m.put("praises", new ArrayList<>(p.praises));
        m.put("discusses", new ArrayList<>(p.discusses));
        m.put("article_url", p.url);
        m.put("article_title", p.articleTitle);
        return m;
    }

    /** 应用消息给 to 中除我以外、能看该动态的人；没有接收人时返回 null（调用方持有 st 的锁） */
    private Msg appMsg(User me, Post p, String appCode, String dataType, String message, Date time, Collection<Integer> to) {
        Msg m = new Msg();
        for (int id : to) {
            User u = st.users.get(id);
            if (id != me.id && u != null && canSee(u, p))
                m.receivers.add(id);
        }
        if (m.receivers.isEmpty())
            return null;
        m.id = st.nextMsgId++;
        m.senderId = me.id;
        m.time = time.getTime();
        m.json = new LinkedHashMap<>();
        m.json.put("type", "appMsg");
        m.json.put("id", m.id);
        m.json.put("appCode", appCode);
        m.json.put("appDataType", dataType);
        m.json.put("appDataId", p.id);
        m.json.put("message", message);
        m.json.put("content", p.content);
        m.json.put("senderId", me.id);
        m.json.put("senderName", me.name);
        m.json.put("sendtime", State.time(time));
        s.post(m);
        return m;
    }

    /** 当前时间，精确到秒（与推送的发送时间、评论时间的文字一致） */
    private static Date now() {
        return new Date(System.currentTimeMillis() / 1000 * 1000);
    }
}
