package taskmsgserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import taskmsgserver.Services.Refusal;
import taskmsgserver.State.Attachment;
import taskmsgserver.State.Session;
import taskmsgserver.State.User;

import static taskmsgserver.Services.empty;
import static taskmsgserver.Services.intOf;
import static taskmsgserver.Services.ok;
import static taskmsgserver.Services.str;

/**
 * 应用中心和设置界面的服务：个人资料（签名、密码、联系方式、电脑在线提醒）、意见反馈、应用附件列表，
 * 以及应用中心里服务器部署的网页应用（GET /app/...）。
 */
final class WebServices {
    /** 意见反馈 */
    static final class Feedback {
        int userId;
        String content, phone, email, qq;
        Date time = new Date();
    }

    final Services services;
    final State st;
    final List<Feedback> feedbacks = new ArrayList<>();
    // 用户ID -> 电脑端在线时手机是否不提醒（sys/user/setHint 的 hintPCOnline）
    final Map<Integer, Integer> hintPCOnline = new HashMap<>();

    private WebServices(Services services) {
        this.services = services;
        this.st = services.st;
    }

    static WebServices register(Services s) {
        WebServices w = new WebServices(s);
        s.handlers.put("sys/user/updateSelfMotto", w::updateSelfMotto);
        s.handlers.put("sys/user/updateSelfPwd", w::updateSelfPwd);
        s.handlers.put("sys/user/updateSelfContact", w::updateSelfContact);
        s.handlers.put("sys/user/setHint", w::setHint);
        s.handlers.put("minva/suggest/addInfo", w::addFeedback);
        s.handlers.put("sys/app/getAttachList", w::getAttachList);
        return w;
    }

    Map<String, Object> updateSelfMotto(Session s, User me, JsonObject a) throws Refusal {
        String motto = str(a, "motto");
        if (motto == null)
            throw new Refusal(1, "请输入个性签名");
        synchronized (st) {
            me.motto = motto;
        }
        userShown(me, "motto");
        return ok();
    }

    /** 修改密码：须原密码正确，且企业未禁止本人修改 */
    Map<String, Object> updateSelfPwd(Session s, User me, JsonObject a) throws Refusal {
        String oldPwd = str(a, "oldPwd"), newPwd = str(a, "newPwd");
        synchronized (st) {
            if (me.disable_chpwd == 1)
                throw new Refusal(1, "您没有修改密码的权限");
            if (oldPwd == null || !oldPwd.equals(me.password))
                throw new Refusal(1, "原密码不正确");
            if (empty(newPwd) || newPwd.length() < 4)
                throw new Refusal(1, "密码长度不能小于4位");
            me.password = newPwd;
            me.md5 = State.md5(newPwd);
        }
        return ok();
    }

    Map<String, Object> updateSelfContact(Session s, User me, JsonObject a) {
        synchronized (st) {
            if (a.has("mobile"))
                me.mobile = str(a, "mobile");
            if (a.has("email"))
                me.email = str(a, "email");
        }
        userShown(me, "mobile", "email");
        return ok();
    }

    Map<String, Object> setHint(Session s, User me, JsonObject a) {
        String v = str(a, "hintPCOnline");
        synchronized (st) {
            hintPCOnline.put(me.id, "1".equals(v) || "true".equalsIgnoreCase(v) ? 1 : 0);
        }
        return ok();
    }

    Map<String, Object> addFeedback(Session s, User me, JsonObject a) throws Refusal {
        Feedback f = new Feedback();
        f.userId = me.id;
        f.content = str(a, "content");
        f.phone = str(a, "phone");
        f.email = str(a, "email");
        f.qq = str(a, "qq");
        if (empty(f.content) || f.content.trim().isEmpty())
            throw new Refusal(1, "请输入反馈内容");
        synchronized (st) {
            feedbacks.add(f);
        }
        return ok();
    }

    /** 某应用数据的附件（appDataId 缺省时为该应用的全部附件） */
    Map<String, Object> getAttachList(Session s, User me, JsonObject a) {
        String appCode = str(a, "appCode");
        Integer appDataId = intOf(a, "appDataId");
        List<Object> list = new ArrayList<>();
        synchronized (st) {
            for (Attachment att : st.attachments.values()) {
                if (appCode == null || !appCode.equals(att.appCode) || (appDataId != null && appDataId != att.appDataId))
                    continue;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", att.id);
                m.put("code", att.code);
                m.put("name", att.name);
                m.put("size", (long) att.bytes.length);
                m.put("type", att.name.lastIndexOf('.') >= 0 ? att.name.substring(att.name.lastIndexOf('.') + 1) : "");
                m.put("upload_time", State.time(att.time));
                m.put("uploader_id", att.uploaderId);
                User u = st.users.get(att.uploaderId);
                m.put("uploader_name", u == null ? "" : u.name);
                list.add(m);
            }
        }
        return ok("attachList", list);
    }

    /** 通讯录单元格显示了改动的资料时，在线客户端重新同步组织信息 */
    private void userShown(User me, String... fields) {
        boolean shown = false;
        synchronized (st) {
            for (String key : new String[]{"user_cell_left_info", "user_cell_right_info", "user_cell_bottom_info"})
                for (String f : fields)
                    if (f.equals(st.orgString(key)))
                        shown = true;
            if (shown)
                st.orgLastUpdate = new Date();
        }
        if (shown)
            services.orgChanged();
    }

    // ---------------- 网页应用 ----------------

    /**
     * GET /app/&lt;应用编码&gt;/index.html?sessionId=...：应用中心里服务器部署的网页应用（apps 的 url 指向这里）。
     * 会话有效时回答该应用的页面：页面通过 js 接口取当前用户，再经 WebAppInterface.requestService 向服务端取其资料。
     * GET /app/netdisk/shareFile.html?fileCode=...：云盘外部链接分享的文件，文件名和下载它的链接（不需登录）。
     */
    static void page(HttpExchange ex, Services services) throws IOException {
        State st = services.st;
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String sid = null, fileCode = null;
        if (query != null)
            for (String kv : query.split("&"))
                if (kv.startsWith("sessionId="))
                    sid = kv.substring(10);
                else if (kv.startsWith("fileCode="))
                    fileCode = kv.substring(9);
        if ("/app/netdisk/shareFile.html".equals(path)) {
            Attachment file = NetdiskServices.of(services).linked(fileCode);
            if (file == null)
                reply(ex, 404, "<html><body>文件不存在或已取消分享</body></html>");
            else
                reply(ex, 200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + file.name + "</title></head><body><h3>"
                        + file.name + "</h3><a href=\"../../TaskMsgDownload?fileCode=" + fileCode + "\" download=\"" + file.name
                        + "\">下载</a></body></html>");
            return;
        }
        Session s = st.session(sid);
        String[] parts = path.split("/");
        String appName = null;
        if (parts.length == 4 && "index.html".equals(parts[3]))
            synchronized (st) {
                for (com.google.gson.JsonElement e : st.apps) {
                    JsonObject o = e.getAsJsonObject();
                    if (parts[2].equals(str(o, "app_code")) && path.substring(1).equals(str(o, "url")))
                        appName = str(o, "app_name");
                }
            }
        if (appName == null) {
            reply(ex, 404, "<html><body>页面不存在</body></html>");
        } else if (s == null || s.kicked) {
            reply(ex, 401, "<html><body>会话已失效，请重新登录</body></html>");
        } else {
            reply(ex, 200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + appName + "</title><script>\n"
                    + "function onUser(u){document.getElementById('name').innerText=u.name;"
                    + "WebAppInterface.requestService(1,'sys','user/get',JSON.stringify({userId:u.id}));}\n"
                    + "function serviceSuccessCallback(id,res){var r=JSON.parse(res);"
                    + "document.getElementById('motto').innerText=r.code==0?(r.user.post+' '+r.user.motto):r.message;}\n"
                    + "function serviceFailCallback(id,err){WebInterface.showToast(err);}\n"
                    + "window.onload=function(){WebInterface.setTitle(document.title);WebInterface.getCurUserInfo('onUser');};\n"
                    + "</script></head><body><h3 id=\"name\"></h3><p id=\"motto\"></p></body></html>");
        }
    }

    private static void reply(HttpExchange ex, int status, String html) throws IOException {
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html;charset=UTF-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
