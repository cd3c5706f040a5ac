package taskmsgserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import taskmsgserver.State.Session;
import taskmsgserver.State.User;

/**
 * 云盘（app "netdisk"）：personal/* 是每个用户自己的文件夹树（look=0），public/* 是全企业共用的一棵树（look=1）。
 * 文件有版本、锁定、密码、订阅和操作日志；个人文件可共享给人员/部门/角色/群组（只读或可下载，可设截止时间）；
 * 公共文件按权限访问：创建人完全控制，设过权限的文件夹/文件只对权限里的人可见，没设过权限的对所有人完全控制。
 * 文件内容走文件套接字（FileServer）：uploadFile、updateFile（新版本）、downloadFile。
 */
final class NetdiskServices {
    /** 个人空间大小 */
    static final long LIMIT = 1024L * 1024 * 1024;
    static final int PAGE_SIZE = 20;
    private static final Map<Services, NetdiskServices> INSTANCES = Collections.synchronizedMap(new WeakHashMap<>());

    /** 文件夹或文件；parent 为所在文件夹ID（0为根） */
    static final class Node {
        int id, look, owner, parent, updater;
        boolean folder;
        String name;
        Date createTime = new Date(), updateTime = createTime;
        final List<Version> versions = new ArrayList<>();
        int lockStatus;
        Integer lockPeople, pwdPeople;
        Date lockTime, pwdTime;
        String password;

        Version last() {
            return versions.isEmpty() ? null : versions.get(versions.size() - 1);
        }
    }

    static final class Version {
        int id, fileId, version, uid;
        String name, code;
        byte[] bytes;
        Date time = new Date();
    }

    /** 权限/共享记录：owner_type user | dep | role | temp_group */
    static final class Auth {
        int id, nodeId, createUid, ownerId;
        String ownerType;
        int full, modify, write, down, read, list;
        Date endTime, time = new Date();
    }

    static final class Log {
        int id, nodeId, uid;
        String type, content;
        Date time = new Date();
    }

    interface LookHandler {
        Map<String, Object> call(Session s, User me, JsonObject a, int look) throws Services.Refusal;
    }

    final Services services;
    final State st;
    final LinkedHashMap<Integer, Node> nodes = new LinkedHashMap<>();
    final LinkedHashMap<Integer, Auth> auths = new LinkedHashMap<>();
    final List<Log> logs = new ArrayList<>();
    // 用户ID -> 订阅的文件ID
    final Map<Integer, Set<Integer>> subscribes = new HashMap<>();
    // 已验证过密码的 会话ID:节点ID
    final Set<String> verified = new HashSet<>();
    // 外部链接分享的文件编码
    final Set<String> links = new HashSet<>();
    int nextId = 1, nextVersionId = 1, nextAuthId = 1, nextLogId = 1;

    private NetdiskServices(Services services) {
        this.services = services;
        this.st = services.st;
    }

    static NetdiskServices of(Services s) {
        return INSTANCES.get(s);
    }

    static void register(Services s) {
        NetdiskServices nd = new NetdiskServices(s);
        INSTANCES.put(s, nd);
        for (int look = 0; look <= 1; look++) {
            nd.put("list", look, (ss, me, a, l) -> nd.list(ss, me, a, l, false));
            nd.put("search", look, (ss, me, a, l) -> nd.list(ss, me, a, l, true));
            nd.put("addFolder", look, nd::addFolder);
            nd.put("addFile", look, nd::addFile);
            nd.put("renameFile", look, (ss, me, a, l) -> nd.rename(me, a, l, false));
            nd.put("renameFolder", look, (ss, me, a, l) -> nd.rename(me, a, l, true));
            nd.put("delete", look, nd::delete);
            nd.put("listFileVersion", look, nd::listFileVersion);
            nd.put("getFileVersion", look, nd::getFileVersion);
            nd.put("revertFile", look, nd::revertFile);
            nd.put("lockingFile", look, (ss, me, a, l) -> nd.lock(me, a, l, true));
            nd.put("unlockFile", look, (ss, me, a, l) -> nd.lock(me, a, l, false));
            nd.put("addSubscribe", look, nd::addSubscribe);
            nd.put("cancelSubscribe", look, nd::cancelSubscribe);
            nd.put("setPassword", look, (ss, me, a, l) -> nd.setPassword(me, a, l, false));
            nd.put("updatePassword", look, (ss, me, a, l) -> nd.setPassword(me, a, l, true));
            nd.put("cancelPassword", look, nd::cancelPassword);
            nd.put("verifyPassword", look, nd::verifyPassword);
            nd.put("sendChat", look, nd::sendChat);
            nd.put("setFileAuth", look, nd::setAuth);
            nd.put("setFolderAuth", look, nd::setAuth);
            nd.put("deleteFileAuth", look, nd::deleteAuths);
            nd.put("deleteFolderAuth", look, nd::deleteAuths);
            nd.put("listFileLog", look, nd::listFileLog);
            nd.put("getLoginUserAuth", look, nd::getLoginUserAuth);
            nd.put("taskMsgToHere", look, nd::toHere);
            nd.put("chatToHere", look, nd::toHere);
        }
        nd.put("fileAuthList", 0, nd::authList);
        nd.put("folderAuthList", 0, nd::authList);
        nd.put("listFileAuth", 0, nd::listShared);
        nd.put("listSharePerson", 0, nd::listSharePerson);
        nd.put("deleteAuth", 0, nd::cancelShares);
        nd.put("getUserSize", 0, nd::getUserSize);
        nd.put("addLinkShare", 0, nd::addLinkShare);
        nd.put("listFileAuth", 1, nd::authList);
        nd.put("listFolderAuth", 1, nd::authList);
        nd.old("getList", nd::oldList);
        nd.old("addFolder", nd::addFolder);
        nd.old("add", nd::oldAdd);
        for (boolean folder : new boolean[]{false, true}) {
            String t = folder ? "Folder" : "File";
            nd.old("rename" + t, (ss, me, a, l) -> {
                if (!folder)
                    a.add("name", a.get("fileName"));
                return nd.rename(me, a, l, folder);
            });
            nd.old("move" + t, (ss, me, a, l) -> nd.move(me, a, l, folder));
            nd.old("delete" + t, (ss, me, a, l) -> {
                JsonObject o = new JsonObject();
                o.add("id", a.get("id"));
                o.addProperty("type", folder ? "folder" : "file");
                JsonArray objs = new JsonArray();
                objs.add(o);
                a.add("delObjs", objs);
                return nd.delete(ss, me, a, l);
            });
        }
    }

    private void put(String name, int look, LookHandler h) {
        services.handlers.put("netdisk/" + (look == 1 ? "public/" : "personal/") + name, (s, me, a) -> {
            synchronized (this) {
                return h.call(s, me, a, look);
            }
        });
    }

    /** 旧版网盘（NetdiscActivity 的 minva/netdisc/*）：同一份文件夹和文件；look 为 lookAuth，按 id 操作时为该节点的 */
    private void old(String name, LookHandler h) {
        services.handlers.put("minva/netdisc/" + name, (s, me, a) -> {
            synchronized (this) {
                Node n = nodes.get(Services.intOf(a, "id", 0));
                return h.call(s, me, a, a.has("lookAuth") ? Services.intOf(a, "lookAuth", 0) : n == null ? 0 : n.look);
            }
        });
    }

    // ---------------- 权限 ----------------

    Node parent(Node n) {
        return n.parent == 0 ? null : nodes.get(n.parent);
    }

    /** 用户是否属于权限记录的对象 */
    boolean matches(User me, Auth a) {
        if (a.endTime != null && a.endTime.before(new Date()))
            return false;
        switch (a.ownerType == null ? "" : a.ownerType) {
            case "user":
                return a.ownerId == me.id;
            case "dep":
                for (int d : me.deps)
                    for (State.Dep dep = st.deps.get(d); dep != null; dep = st.deps.get(dep.parent_id))
                        if (dep.id == a.ownerId)
                            return true;
                return false;
            case "role":
            case "temp_group":
            case "group": {
                List<Integer> members = st.groupMembers("role".equals(a.ownerType) ? "role" : null, a.ownerId);
                return members != null && members.contains(me.id);
            }
            default:
                return false;
        }
    }

    private List<Auth> authsOn(int nodeId) {
        List<Auth> list = new ArrayList<>();
        for (Auth a : auths.values())
            if (a.nodeId == nodeId)
                list.add(a);
        return list;
    }

    private static final List<String> LEVELS = java.util.Arrays.asList("list", "read", "down", "write", "modify", "full");

    private static String stronger(String a, String b) {
        return a == null ? b : b == null ? a : LEVELS.indexOf(a) >= LEVELS.indexOf(b) ? a : b;
    }

    private static String level(Auth a, boolean folder) {
        if (a.full == 1)
            return "full";
        if (a.modify == 1 || a.write == 1)
            return folder ? "write" : "modify";
        if (a.down == 1)
            return "down";
        if (a.read == 1)
            return "read";
        return a.list == 1 ? "list" : null;
    }

    /**
     * 当前用户对节点的权限，null 为不可见。个人文件：本人完全控制，别人按共享（文件或上级文件夹）可下载或只读。
     * 公共文件：创建人完全控制；否则取离它最近的设过权限的一层（自己或上级文件夹）里属于本人的最高权限；都没设过则完全控制。
     */
    String auth(User me, Node n) {
        if (n.owner == me.id)
            return "full";
        if (n.look == 0) {
            String best = null;
            for (Node x = n; x != null; x = parent(x))
                for (Auth a : authsOn(x.id))
                    if (matches(me, a))
                        best = stronger(best, a.down == 1 ? "down" : a.read == 1 ? "read" : null);
            return best;
        }
        for (Node x = n; x != null; x = parent(x)) {
            List<Auth> on = authsOn(x.id);
            if (on.isEmpty())
                continue;
            String best = null;
            for (Auth a : on)
                if (matches(me, a))
                    best = stronger(best, level(a, n.folder));
            return best;
        }
        return "full";
    }

    /** 取本视图（look）下的节点；不存在或看不到时拒绝 */
    Node node(User me, int id, int look, Boolean folder) throws Services.Refusal {
        Node n = nodes.get(id);
        if (n == null || n.look != look || (folder != null && n.folder != folder) || auth(me, n) == null)
            throw new Services.Refusal(1, (folder != null && folder ? "文件夹" : "文件") + "不存在或已被删除");
        return n;
    }

    /** 可在文件夹里新建、上传：个人为本人的文件夹，公共为完全控制或可写 */
    Node writableFolder(User me, int folderId, int look) throws Services.Refusal {
        if (folderId == 0)
            return null;
        Node f = node(me, folderId, look, true);
        String auth = auth(me, f);
        if (!"full".equals(auth) && !"write".equals(auth))
            throw new Services.Refusal(1, "您没有在该文件夹中添加文件的权限");
        return f;
    }

    /** 可修改（重命名、删除、更新、恢复版本、锁定）：完全控制，或文件可修改、文件夹可写；文件被别人锁定时不可 */
    void checkModify(User me, Node n, String what) throws Services.Refusal {
        String auth = auth(me, n);
        if (!"full".equals(auth) && !"modify".equals(auth) && !"write".equals(auth))
            throw new Services.Refusal(1, "您没有" + what + "的权限");
        if (n.lockStatus == 1 && n.lockPeople != null && n.lockPeople != me.id)
            throw new Services.Refusal(1, "该文件已被" + userName(n.lockPeople) + "锁定，不能" + what);
    }

    /** 设了密码的文件夹/文件，别人须先验证密码（本会话） */
    void checkPassword(Session s, User me, Node n) throws Services.Refusal {
        for (Node x = n; x != null; x = parent(x))
            if (x.password != null && (x.pwdPeople == null || x.pwdPeople != me.id) && !verified.contains(s.id + ":" + x.id))
                throw new Services.Refusal(1, "“" + x.name + "”已设置密码，请先验证密码");
    }

    // ---------------- 列表 ----------------

    /** list / search：文件夹下的文件夹和文件（search 时含各级子文件夹中名称含关键字的） */
    Map<String, Object> list(Session s, User me, JsonObject a, int look, boolean search) throws Services.Refusal {
        int folderId = Services.intOf(a, "folderId", 0);
        if (folderId != 0)
            checkPassword(s, me, node(me, folderId, look, true));
        String keyword = search ? Services.first(Services.str(a, "keyword"), "").toLowerCase(Locale.ROOT) : null;
        List<Node> folders = new ArrayList<>(), files = new ArrayList<>();
        for (Node n : nodes.values()) {
            if (n.look != look || (look == 0 && n.owner != me.id) || auth(me, n) == null)
                continue;
            if (search ? !under(n, folderId) || !n.name.toLowerCase(Locale.ROOT).contains(keyword) : n.parent != folderId)
                continue;
            (n.folder ? folders : files).add(n);
        }
        Comparator<Node> c = order(Services.str(a, "orderField"), Services.str(a, "orderType"));
        folders.sort(c);
        files.sort(c);
        Map<String, Object> r = Services.ok("folders", infos(me, folders));
        r.put("files", infos(me, files));
        r.put("subscribeRows", new ArrayList<>(subscribes.getOrDefault(me.id, Collections.emptySet())));
        return r;
    }

    private boolean under(Node n, int folderId) {
        for (Node x = parent(n); ; x = parent(x)) {
            if ((x == null ? 0 : x.id) == folderId)
                return true;
            if (x == null)
                return false;
        }
    }

    private Comparator<Node> order(String field, String type) {
        Collator collator = Collator.getInstance(Locale.CHINA);
        Comparator<Node> c;
        switch (field == null ? "" : field) {
            case "size":
                c = Comparator.comparingLong(n -> n.last() == null ? 0 : n.last().bytes.length);
                break;
            case "type":
                c = (x, y) -> collator.compare(ext(x), ext(y));
                break;
            case "createtime":
                c = Comparator.comparing(n -> n.createTime);
                break;
            case "lastupdate":
                c = Comparator.comparing(n -> n.updateTime);
                break;
            default:
                c = (x, y) -> collator.compare(x.name, y.name);
        }
        c = c.thenComparingInt(n -> n.id);
        return "desc".equalsIgnoreCase(type) ? c.reversed() : c;
    }

    private static String ext(Node n) {
        int i = n.name.lastIndexOf('.');
        return n.folder ? "folder" : i < 0 ? "" : n.name.substring(i + 1).toLowerCase(Locale.ROOT);
    }

    List<Object> infos(User me, List<Node> list) {
        List<Object> rows = new ArrayList<>();
        for (Node n : list)
            rows.add(info(me, n));
        return rows;
    }

    /** 客户端 NetDiskInfo */
    Map<String, Object> info(User me, Node n) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", n.id);
        m.put("name", n.name);
        m.put(n.folder ? "parent_id" : "folder_id", n.parent);
        m.put("path", path(n));
        m.put("type", ext(n));
        m.put("create_uid", n.owner);
        m.put("creater_name", userName(n.owner));
        m.put("create_time", State.time(n.createTime));
        m.put("last_update_uid", n.updater);
        m.put("last_updater_name", userName(n.updater));
        m.put("last_update_time", State.time(n.updateTime));
        Version v = n.last();
        if (v != null) {
            m.put("last_size", (long) v.bytes.length);
            m.put("last_version", String.valueOf(v.version));
            m.put("last_code", v.code);
        }
        m.put("look", n.look);
        m.put("lock_status", n.lockStatus);
        if (n.lockStatus == 1) {
            m.put("lock_people", n.lockPeople);
            m.put("lock_time", State.time(n.lockTime));
        }
        if (n.password != null) {
            m.put("pwd_people", n.pwdPeople);
            m.put("pwd_time", State.time(n.pwdTime));
        }
        m.put("auth", auth(me, n));
        return m;
    }

    private String path(Node n) {
        StringBuilder sb = new StringBuilder();
        for (Node x = parent(n); x != null; x = parent(x))
            sb.insert(0, "/" + x.name);
        return sb.append("/").toString();
    }

    String userName(Integer id) {
        User u = id == null ? null : st.users.get(id);
        return u == null ? null : u.name;
    }

    // ---------------- 新建、重命名、删除 ----------------

    private static String checkName(String name, String what) throws Services.Refusal {
        name = name == null ? "" : name.trim();
        if (name.isEmpty())
            throw new Services.Refusal(1, what + "名称不能为空");
        if (name.contains("/") || name.contains("\\") || name.equals(".") || name.equals(".."))
            throw new Services.Refusal(1, what + "名称不能包含 / 或 \\");
        return name;
    }

    /** 同一文件夹下同类的同名节点 */
    private Node sibling(User me, int look, int parent, boolean folder, String name, Node except) {
        for (Node n : nodes.values())
            if (n != except && n.look == look && n.parent == parent && n.folder == folder && n.name.equalsIgnoreCase(name)
                    && (look == 1 || n.owner == me.id))
                return n;
        return null;
    }

    private Node newNode(User me, int look, int parent, boolean folder, String name) {
        Node n = new Node();
        n.id = nextId++;
        n.look = look;
        n.owner = me.id;
        n.updater = me.id;
        n.parent = parent;
        n.folder = folder;
        n.name = name;
        nodes.put(n.id, n);
        return n;
    }

    Map<String, Object> addFolder(Session s, User me, JsonObject a, int look) throws Services.Refusal {
        int parent = Services.intOf(a, "parentId", 0);
        writableFolder(me, parent, look);
        String name = checkName(Services.str(a, "name"), "文件夹");
        if (sibling(me, look, parent, true, name, null) != null)
            throw new Services.Refusal(1, "文件夹“" + name + "”已存在");
        Node n = newNode(me, look, parent, true, name);
        return Services.ok("folder", info(me, n));
    }

    /** 新建空文件：name + "." + type */
    Map<String, Object> addFile(Session s, User me, JsonObject a, int look) throws Services.Refusal {
        int folderId = Services.intOf(a, "folderId", 0);
        writableFolder(me, folderId, look);
        String type = Services.first(Services.str(a, "type"), "");
        String name = checkName(Services.str(a, "name"), "文件");
        if (!type.isEmpty() && !name.toLowerCase(Locale.ROOT).endsWith("." + type.toLowerCase(Locale.ROOT)))
            name += "." + type;
        if (sibling(me, look, folderId, false, name, null) != null)
            throw new Services.Refusal(1, "文件“" + name + "”已存在");
        Node n = newNode(me, look, folderId, false, name);
        addVersion(me, n, name, State.newCode(), new byte[0]);
        log(me, n, "新建", "新建了文件 " + name);
        return Services.ok("file", info(me, n));
    }

    Map<String, Object> rename(User me, JsonObject a, int look, boolean folder) throws Services.Refusal {
        Node n = node(me, Services.intOf(a, "id", 0), look, folder);
        checkModify(me, n, "重命名");
        String name = checkName(Services.str(a, "name"), folder ? "文件夹" : "文件");
        if (sibling(me, look, n.parent, folder, name, n) != null)
            throw new Services.Refusal(1, (folder ? "文件夹“" : "文件“") + name + "”已存在");
        if (!folder)
            log(me, n, "重命名", n.name + " 重命名为 " + name);
        n.name = name;
        n.updater = me.id;
        n.updateTime = new Date();
        return Services.ok();
    }

    /** delete：delObjs [{id, type:file|folder}]，文件夹连同其中的一切；先全部检查再删除 */
    Map<String, Object> delete(Session s, User me, JsonObject a, int look) throws Services.Refusal {
        JsonElement e = a.get("delObjs");
        if (e == null || !e.isJsonArray() || ((JsonArray) e).size() == 0)
            throw new Services.Refusal(1, "请选择要删除的文件夹或文件");
        Set<Node> all = new LinkedHashSet<>();
        for (JsonElement x : (JsonArray) e) {
            JsonObject o = x.getAsJsonObject();
            Node n = node(me, Services.intOf(o, "id", 0), look, "folder".equals(Services.str(o, "type")));
            for (Node d : subtree(n)) {
                checkModify(me, d, "删除“" + d.name + "”");
                all.add(d);
            }
        }
        for (Node n : all)
            remove(n);
        return Services.ok();
    }

    private List<Node> subtree(Node n) {
        List<Node> list = new ArrayList<>();
        list.add(n);
        if (n.folder)
            for (Node c : new ArrayList<>(nodes.values()))
                if (c.parent == n.id)
                    list.addAll(subtree(c));
        return list;
    }

    private void remove(Node n) {
        nodes.remove(n.id);
        auths.values().removeIf(x -> x.nodeId == n.id);
        logs.removeIf(x -> x.nodeId == n.id);
        for (Set<Integer> set : subscribes.values())
            set.remove(n.id);
    }

    /** 旧版网盘 moveFile {id, folderId} / moveFolder {id, parentId}：移到可写的文件夹，文件夹不能移到自己里面 */
    Map<String, Object> move(User me, JsonObject a, int look, boolean folder) throws Services.Refusal {
        Node n = node(me, Services.intOf(a, "id", 0), look, folder);
        checkModify(me, n, "移动");
        int to = Services.intOf(a, folder ? "parentId" : "folderId", 0);
        Node f = writableFolder(me, to, look);
        if (f != null && subtree(n).contains(f))
            throw new Services.Refusal(1, "不能移动到子目录中");
        if (sibling(me, look, to, folder, n.name, n) != null)
            throw new Services.Refusal(1, (folder ? "文件夹“" : "文件“") + n.name + "”已存在");
        n.parent = to;
        n.updater = me.id;
        n.updateTime = new Date();
        return Services.ok();
    }

    // ---------------- 版本 ----------------

    Version addVersion(User me, Node n, String name, String code, byte[] bytes) {
        Version v = new Version();
        v.id = nextVersionId++;
        v.fileId = n.id;
        v.version = n.last() == null ? 1 : n.last().version + 1;
        v.uid = me.id;
        v.name = name;
        v.code = code;
        v.bytes = bytes;
        n.versions.add(v);
        n.name = name;
        n.updater = me.id;
        n.updateTime = v.time;
        return v;
    }

    Map<String, Object> listFileVersion(Session s, User me, JsonObject a, int look) throws Services.Refusal {
        Node n = node(me, Services.intOf(a, "fileId", 0), look, false);
        List<Object> rows = new ArrayList<>();
        for (Version v : n.versions) {
            User u = st.users.get(v.uid);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", v.id);
            m.put("file_id", n.id);
            m.put("version", String.valueOf(v.version));
            m.put("name", v.name);
            m.put("code", v.code);
            m.put("size", (long) v.bytes.length);
            m.put("create_uid", v.uid);
            m.put("creater_name", userName(v.uid));
            m.put("create_time", State.time(v.time));
            m.put("head_id", u == null ? 0 : u.head_id);
            m.put("sex", u == null ? 0 : u.sex);
            rows.add(m);
        }
        if ("desc".equalsIgnoreCase(Services.str(a, "orderType")))
            Collections.reverse(rows);
        return Services.ok("dataPage", page(rows, a));
    }

    /** dataPage：toPage 从1起 */
    static Map<String, Object> page(List<Object> rows, JsonObject a) {
        int size = Math.max(1, Services.intOf(a, "pageSize", PAGE_SIZE));
        int toPage = Math.max(1, Services.intOf(a, "toPage", 1));
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("pageCount", (rows.size() + size - 1) / size);
        p.put("rowCount", rows.size());
        p.put("rows", rows.subList(Math.min(rows.size(), (toPage - 1) * size), Math.min(rows.size(), toPage * size)));
        return p;
    }

    Map<String, Object> getFileVersion(Session s, User me, JsonObject a, int look) throws Services.Refusal {
        Node n = node(me, Services.intOf(a, "fileId", 0), look, false);
        return Services.ok("version", String.valueOf(n.last().version));
    }

    /** revertFile：以指定版本的内容生成新的当前版本 */
    Map<String, Object> revertFile(Session s, User me, JsonObject a, int look) throws Services.Refusal {
        Node n = node(me, Services.intOf(a, "id", 0), look, false);
        checkModify(me, n, "恢复版本");
        int version = Services.intOf(a, "version", 0);
        for (Version v : n.versions)
            if (v.version == version) {
                if (v == n.last())
                    throw new Services.Refusal(1, "已经是当前版本");
                addVersion(me, n, v.name, State.newCode(), v.bytes);
                log(me, n, "恢复版本", "恢复到版本" + version);
                return Services.ok("version", String.valueOf(n.last().version));
            }
        throw new Services.Refusal(1, "版本不存在");
    }

    // ---------------- 锁定、订阅、密码 ----------------

    Map<String, Object> lock(User me, JsonObject a, int look, boolean lock) throws Services.Refusal {
        Node n = node(me, Services.intOf(a, "fileId", 0), look, false);
        if (lock) {
            if (n.lockStatus == 1)
                throw new Services.Refusal(1, "该文件已被" + userName(n.lockPeople) + "锁定");
            checkModify(me, n, "锁定");
            n.lockStatus = 1;
            n.lockPeople = me.id;
            n.lockTime = new Date();
        } else {
            if (n.lockStatus != 1)
                throw new Services.Refusal(1, "该文件没有锁定");
            if (n.lockPeople != me.id)
                throw new Services.Refusal(1, "该文件已被" + userName(n.lockPeople) + "锁定,暂时不能进行解锁");
            n.lockStatus = 0;
            n.lockPeople = null;
            n.lockTime = null;
        }
        log(me, n, lock ? "锁定" : "解锁", (lock ? "锁定了文件 " : "解锁了文件 ") + n.name);
        return Services.ok();
    }

    Map<String, Object> addSubscribe(Session s, User me, JsonObject a, int look) throws Services.Refusal {
        Node n = node(me, Services.intOf(a, "fileId", 0), look, false);
        subscribes.computeIfAbsent(me.id, k -> new LinkedHashSet<>()).add(n.id);
        return Services.ok();
    }

    Map<String, Object> cancelSubscribe(Session s, User me, JsonObject a, int look) {
        Set<Integer> set = subscribes.get(me.id);
        if (set != null)
            set.remove(Services.intOf(a, "fileId", 0));
        return Services.ok();
    }

    private Node pwdNode(User me, JsonObject a, int look) throws Services.Refusal {
        Integer folderId = Services.intOf(a, "folderId");
        return folderId != null ? node(me, folderId, look, true) : node(me, Services.intOf(a, "fileId", 0), look, false);
    }

    /** setPassword（须完全控制）/ updatePassword（设密码的人，须给出原密码） */
    Map<String, Object> setPassword(User me, JsonObject a, int look, boolean update) throws Services.Refusal {
        Node n = pwdNode(me, a, look);
        String password = Services.str(a, "password");
        if (Services.empty(password))
            throw new Services.Refusal(1, "密码不能为空");
        if (update) {
            if (n.password == null || n.pwdPeople != me.id)
                throw new Services.Refusal(1, "只有设置密码的人才能修改密码");
            if (!n.password.equals(Services.str(a, "oldPassword")))
                throw new Services.Refusal(1, "原密码不正确");
        } else {
            if (n.password != null)
                throw new Services.Refusal(1, "已经设置了密码");
            if (!"full".equals(auth(me, n)))
                throw new Services.Refusal(1, "您没有设置密码的权限");
        }
        n.password = password;
        n.pwdPeople = me.id;
        n.pwdTime = new Date();
        verified.removeIf(k -> k.endsWith(":" + n.id));
        return Services.ok();
    }

    Map<String, Object> cancelPassword(Session s, User me, JsonObject a, int look) throws Services.Refusal {
        Node n = pwdNode(me, a, look);
        if (n.password == null || n.pwdPeople != me.id)
            throw new Services.Refusal(1, "只有设置密码的人才能清空密码");
        n.password = null;
        n.pwdPeople = null;
        n.pwdTime = null;
        return Services.ok();
    }

    Map<String, Object> verifyPassword(Session s, User me, JsonObject a, int look) throws Services.Refusal {
        Node n = pwdNode(me, a, look);
        if (n.password != null && !n.password.equals(Services.str(a, "password")))
            throw new Services.Refusal(1, "密码不正确");
        verified.add(s.id + ":" + n.id);
        return Services.ok();
    }

    Map<String, Object> getLoginUserAuth(Session s, User me, JsonObject a, int look) throws Services.Refusal {
        return Services.ok("auth", auth(me, pwdNode(me, a, look)));
    }

    // ---------------- 共享 / 权限 ----------------

    private Node authNode(User me, JsonObject a, int look) throws Services.Refusal {
        Integer folderId = Services.intOf(a, "folderId");
        Node n = folderId != null ? node(me, folderId, look, true) : node(me, Services.intOf(a, "fileId", 0), look, false);
        if (!"full".equals(auth(me, n)))
            throw new Services.Refusal(1, look == 0 ? "只能共享自己的文件" : "您没有设置权限的权限");
        return n;
    }

    /**
     * setFileAuth / setFolderAuth：owners [{ownerId, ownerType}] 各加一条（已有的同一对象则更新）；
     * 个人文件是共享（down、read、endTime），公共文件是权限（full、modify、write、down、read、list；setSubFolder 时也设到下级）
     */
    Map<String, Object> setAuth(Session s, User me, JsonObject a, int look) throws Services.Refusal {
        Node n = authNode(me, a, look);
        JsonElement owners = a.get("owners");
        if (owners == null || !owners.isJsonArray() || ((JsonArray) owners).size() == 0)
            throw new Services.Refusal(1, "请选择共享对象");
        Date endTime = date(Services.str(a, "endTime"));
        if (endTime != null && endTime.before(new Date()))
            throw new Services.Refusal(1, "截止时间不能早于现在");
        List<Node> targets = look == 1 && "true".equals(Services.str(a, "setSubFolder")) ? subtree(n)
                : Collections.singletonList(n);
        for (JsonElement o : (JsonArray) owners) {
            String type = Services.str(o.getAsJsonObject(), "ownerType");
            int ownerId = Services.intOf(o.getAsJsonObject(), "ownerId", 0);
            if (ownerName(type, ownerId) == null)
                throw new Services.Refusal(1, "共享对象不存在");
            if (look == 0 && "user".equals(type) && ownerId == me.id)
                throw new Services.Refusal(1, "不能共享给自己");
            for (Node t : targets) {
                Auth x = null;
                for (Auth y : authsOn(t.id))
                    if (y.ownerId == ownerId && y.ownerType.equals(type))
                        x = y;
                if (x == null) {
                    x = new Auth();
                    x.id = nextAuthId++;
                    x.nodeId = t.id;
                    x.ownerType = type;
                    x.ownerId = ownerId;
                    auths.put(x.id, x);
                }
                x.createUid = me.id;
                x.time = new Date();
                x.endTime = endTime;
                x.read = 1;
                x.down = Services.intOf(a, "down", 0);
                if (look == 1) {
                    x.full = Services.intOf(a, "full", 0);
                    x.modify = Services.intOf(a, "modify", 0);
                    x.write = Services.intOf(a, "write", 0);
                    x.read = Services.intOf(a, "read", 0);
                    x.list = Services.intOf(a, "list", 0);
                }
            }
            if (!n.folder)
                log(me, n, look == 0 ? "共享" : "权限", (look == 0 ? "共享给 " : "设置权限：") + ownerName(type, ownerId));
        }
        return Services.ok();
    }

    static Date date(String s) {
        if (Services.empty(s))
            return null;
        for (String f : new String[]{State.DATE_FORMAT, "yyyy-MM-dd HH:mm", "yyyy-MM-dd"})
            try {
                Date d = new SimpleDateFormat(f).parse(s.trim());
                return f.length() == 10 ? new Date(d.getTime() + 24L * 3600 * 1000 - 1000) : d;
            } catch (ParseException ignored) {
            }
        return null;
    }

    String ownerName(String type, int id) {
        if ("user".equals(type))
            return userName(id);
        if ("dep".equals(type))
            return st.deps.containsKey(id) ? st.deps.get(id).name : null;
        if ("role".equals(type))
            return st.roles.containsKey(id) ? st.roles.get(id).name : null;
        if ("temp_group".equals(type) || "group".equals(type))
            return st.groups.containsKey(id) ? st.groups.get(id).name : null;
        return null;
    }

    /** deleteFileAuth / deleteFolderAuth：authId 为逗号分隔的记录ID */
    Map<String, Object> deleteAuths(Session s, User me, JsonObject a, int look) throws Services.Refusal {
        Node n = authNode(me, a, look);
        for (int id : Services.intList(a.get("authId"))) {
            Auth x = auths.get(id);
            if (x != null && x.nodeId == n.id) {
                auths.remove(id);
                if (!n.folder)
                    log(me, n, look == 0 ? "取消共享" : "权限", "取消了 " + ownerName(x.ownerType, x.ownerId) + (look == 0 ? " 的共享" : " 的权限"));
            }
        }
        return Services.ok();
    }

    /** 一条权限/共享记录：个人是 NetDiskShareInfo，公共是 NetDiskAuthInfo */
    private Map<String, Object> authRow(Auth x, Node n) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", x.id);
        m.put(n.folder ? "folder_id" : "file_id", n.id);
        m.put("create_uid", x.createUid);
        m.put("create_name", userName(x.createUid));
        m.put("owner_type", x.ownerType);
        m.put("owner_id", x.ownerId);
        m.put("owner_name", ownerName(x.ownerType, x.ownerId));
        if ("user".equals(x.ownerType) && st.users.containsKey(x.ownerId)) {
            m.put("head_id", st.users.get(x.ownerId).head_id);
            m.put("sex", st.users.get(x.ownerId).sex);
        }
        m.put("full", x.full);
        m.put("modify", x.modify);
        m.put("write", x.write);
        m.put("down", x.down);
        m.put("read", x.read);
        m.put("list", x.list);
        m.put("create_time", State.time(x.time));
        if (x.endTime != null)
            m.put("end_time", State.time(x.endTime));
        return m;
    }

    /** personal fileAuthList/folderAuthList，public listFileAuth/listFolderAuth：一个节点的记录，分页 */
    Map<String, Object> authList(Session s, User me, JsonObject a, int look) throws Services.Refusal {
        Integer folderId = Services.intOf(a, "folderId");
        Node n = folderId != null ? node(me, folderId, look, true) : node(me, Services.intOf(a, "fileId", 0), look, false);
        if (look == 0 && n.owner != me.id)
            throw new Services.Refusal(1, "只能查看自己文件的共享");
        List<Object> rows = new ArrayList<>();
        for (Auth x : authsOn(n.id))
            rows.add(authRow(x, n));
        if ("desc".equalsIgnoreCase(Services.str(a, "orderType")))
            Collections.reverse(rows);
        return Services.ok("dataPage", page(rows, a));
    }

    /**
     * personal/listFileAuth（我的共享 / 某人的共享）：没有 create_uid 时是本人共享出去的文件夹和文件，
     * 有时是该用户共享给本人的；folderId/fileId 只取这一项；searchText 按名称过滤；pageIndex 从0起
     */
    Map<String, Object> listShared(Session s, User me, JsonObject a, int look) {
        int from = Services.intOf(a, "create_uid", 0);
        Integer onlyId = Services.intOf(a, "folderId") != null ? Services.intOf(a, "folderId") : Services.intOf(a, "fileId");
        String text = Services.first(Services.str(a, "searchText"), "").toLowerCase(Locale.ROOT);
        Map<Node, Date> shared = new LinkedHashMap<>();
        for (Auth x : auths.values()) {
            Node n = nodes.get(x.nodeId);
            if (n == null || n.look != 0)
                continue;
            boolean mine = from == 0 ? n.owner == me.id : n.owner == from && from != me.id && matches(me, x);
            if (!mine || (onlyId != null && onlyId != n.id) || !n.name.toLowerCase(Locale.ROOT).contains(text))
                continue;
            Date t = shared.get(n);
            shared.put(n, t == null || t.before(x.time) ? x.time : t);
        }
        List<Node> list = new ArrayList<>(shared.keySet());
        list.sort(Comparator.comparingInt(n -> n.id));
        if ("desc".equalsIgnoreCase(Services.str(a, "orderType")))
            Collections.reverse(list);
        int size = Math.max(1, Services.intOf(a, "pageSize", PAGE_SIZE));
        int index = Math.max(0, Services.intOf(a, "pageIndex", 0));
        List<Object> folders = new ArrayList<>(), files = new ArrayList<>();
        for (Node n : list.subList(Math.min(list.size(), index * size), Math.min(list.size(), (index + 1) * size))) {
            Map<String, Object> m = info(me, n);
            m.put("auth_create_time", State.time(shared.get(n)));
            (n.folder ? folders : files).add(m);
        }
        Map<String, Object> r = Services.ok("pageCount", (list.size() + size - 1) / size);
        r.put("folderList", folders);
        r.put("fileList", files);
        r.put("subscribeRows", new ArrayList<>(subscribes.getOrDefault(me.id, Collections.emptySet())));
        return r;
    }

    /** personal/listSharePerson：把文件共享给本人的用户 */
    Map<String, Object> listSharePerson(Session s, User me, JsonObject a, int look) {
        Set<Integer> uids = new LinkedHashSet<>();
        for (Auth x : auths.values()) {
            Node n = nodes.get(x.nodeId);
            if (n != null && n.look == 0 && n.owner != me.id && matches(me, x))
                uids.add(n.owner);
        }
        List<Object> rows = new ArrayList<>();
        for (int uid : uids) {
            User u = st.users.get(uid);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", uid);
            m.put("create_uid", uid);
            m.put("create_name", u == null ? null : u.name);
            m.put("create_head_id", u == null ? 0 : u.head_id);
            m.put("create_sex", u == null ? 0 : u.sex);
            rows.add(m);
        }
        return Services.ok("rows", rows);
    }

    /** personal/deleteAuth：list [{id, openType 0文件夹|1文件}]，取消这些项的全部共享 */
    Map<String, Object> cancelShares(Session s, User me, JsonObject a, int look) throws Services.Refusal {
        JsonElement e = a.get("list");
        if (e == null || !e.isJsonArray())
            throw new Services.Refusal(1, "请选择要取消共享的文件");
        List<Node> list = new ArrayList<>();
        for (JsonElement x : (JsonArray) e) {
            JsonObject o = x.getAsJsonObject();
            Node n = node(me, Services.intOf(o, "id", 0), 0, Services.intOf(o, "openType", 1) == 0);
            if (n.owner != me.id)
                throw new Services.Refusal(1, "只能取消自己的共享");
            list.add(n);
        }
        for (Node n : list) {
            auths.values().removeIf(x -> x.nodeId == n.id);
            if (!n.folder)
                log(me, n, "取消共享", "取消了共享");
        }
        return Services.ok();
    }

    // ---------------- 空间、外链、日志 ----------------

    long used(int userId) {
        long used = 0;
        for (Node n : nodes.values())
            if (n.look == 0 && n.owner == userId)
                for (Version v : n.versions)
                    used += v.bytes.length;
        return used;
    }

    static String readable(long size) {
        if (size < 1024)
            return size + "B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double v = size;
        int i = -1;
        while (v >= 1024 && i < units.length - 1) {
            v /= 1024;
            i++;
        }
        return String.format(Locale.ROOT, "%.2f%s", v, units[i]);
    }

    Map<String, Object> getUserSize(Session s, User me, JsonObject a, int look) {
        long used = used(me.id);
        Map<String, Object> di = new LinkedHashMap<>();
        di.put("limit", readable(LIMIT));
        di.put("used", readable(used));
        di.put("free", Math.max(0, LIMIT - used));
        di.put("percent", (float) (used * 100.0 / LIMIT));
        return Services.ok("di", di);
    }

    /** personal/addLinkShare：fileCode 为本人文件的当前版本，记为可外链访问 */
    Map<String, Object> addLinkShare(Session s, User me, JsonObject a, int look) throws Services.Refusal {
        String code = Services.str(a, "fileCode");
        for (Node n : nodes.values())
            if (!n.folder && n.last() != null && n.last().code.equals(code)) {
                String auth = auth(me, n);
                if (!"full".equals(auth) && !"modify".equals(auth))
                    throw new Services.Refusal(1, "您没有分享该文件的权限");
                links.add(code);
                log(me, n, "外部链接", "分享了外部链接");
                return Services.ok("url", "app/netdisk/shareFile.html?fileCode=" + code);
            }
        throw new Services.Refusal(1, "文件不存在或已被删除");
    }

    void log(User me, Node n, String type, String content) {
        Log l = new Log();
        l.id = nextLogId++;
        l.nodeId = n.id;
        l.uid = me.id;
        l.type = type;
        l.content = content;
        logs.add(l);
    }

    Map<String, Object> listFileLog(Session s, User me, JsonObject a, int look) throws Services.Refusal {
        Node n = node(me, Services.intOf(a, "fileId", 0), look, false);
        if (look == 0 && n.owner != me.id)
            throw new Services.Refusal(1, "只能查看自己文件的日志");
        List<Object> rows = new ArrayList<>();
        for (Log l : logs)
            if (l.nodeId == n.id) {
                User u = st.users.get(l.uid);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", l.id);
                m.put("file_id", n.id);
                m.put("create_uid", l.uid);
                m.put("creater_name", u == null ? null : u.name);
                m.put("type", l.type);
                m.put("create_time", State.time(l.time));
                m.put("content", l.content);
                m.put("head_id", u == null ? 0 : u.head_id);
                m.put("sex", u == null ? 0 : u.sex);
                rows.add(m);
            }
        if (!"asc".equalsIgnoreCase(Services.str(a, "orderType")))
            Collections.reverse(rows);
        return Services.ok("dataPage", page(rows, a));
    }

    /** 旧版网盘 getList {lookAuth, folderId, keyword?, order:"name"|"createtime desc"}：list/search 的结果，取 NetdiscElement 的字段 */
    Map<String, Object> oldList(Session s, User me, JsonObject a, int look) throws Services.Refusal {
        String[] order = Services.first(Services.str(a, "order"), "name").split(" ");
        a.addProperty("orderField", order[0]);
        a.addProperty("orderType", order.length > 1 ? order[1] : "asc");
        Map<String, Object> r = list(s, me, a, look, a.has("keyword"));
        for (String key : new String[]{"folders", "files"}) {
            List<Object> rows = new ArrayList<>();
            for (Object o : (List<?>) r.get(key)) {
                Map<?, ?> info = (Map<?, ?>) o;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", info.get("id"));
                m.put(key.equals("files") ? "file_name" : "name", info.get("name"));
                if (key.equals("files")) {
                    m.put("file_code", info.get("last_code"));
                    m.put("file_size", info.get("last_size"));
                }
                m.put("look_auth", look);
                m.put("createtime", info.get("create_time"));
                m.put("creator_id", info.get("create_uid"));
                m.put("creator_name", info.get("creater_name"));
                rows.add(m);
            }
            r.put(key, rows);
        }
        return r;
    }

    /** 旧版网盘 add {fileName, fileCode, folderId, lookAuth}：按 fileCode 已上传的附件（netdisc.file）存为文件夹中的文件 */
    Map<String, Object> oldAdd(Session s, User me, JsonObject a, int look) throws Services.Refusal {
        int folderId = Services.intOf(a, "folderId", 0);
        writableFolder(me, folderId, look);
        State.Attachment at = st.attachment(0, Services.str(a, "fileCode"));
        if (at == null)
            throw new Services.Refusal(1, "文件不存在");
        if (look == 0 && used(me.id) + at.bytes.length > LIMIT)
            throw new Services.Refusal(1, "个人空间不足");
        Node n = store(me, look, folderId, checkName(Services.str(a, "fileName"), "文件"), at.code, at.bytes);
        return Services.ok("fileId", n.id);
    }

    /**
     * 编码为 code 的网盘文件版本，作为附件（名称、内容），须能下载：邮件里的网盘附件（look、createUid），
     * 旧版网盘按编码下载（不限，为 null）
     */
    synchronized State.Attachment version(Session s, User me, Integer look, Integer createUid, String code) throws Services.Refusal {
        for (Node n : nodes.values()) {
            State.Attachment file = (look == null || n.look == look) && (createUid == null || n.owner == createUid)
                    && auth(me, n) != null ? attachment(n, code) : null;
            if (file != null) {
                checkDownload(s, me, n);
                return file;
            }
        }
        return null;
    }

    /** 外部链接分享的文件版本（addLinkShare 记下的编码），不在了为 null */
    synchronized State.Attachment linked(String code) {
        if (!links.contains(code))
            return null;
        for (Node n : nodes.values()) {
            State.Attachment file = attachment(n, code);
            if (file != null)
                return file;
        }
        return null;
    }

    private static State.Attachment attachment(Node n, String code) {
        for (Version v : n.versions)
            if (v.code.equals(code)) {
                State.Attachment file = new State.Attachment();
                file.name = n.name;
                file.code = code;
                file.bytes = v.bytes;
                return file;
            }
        return null;
    }

    // ---------------- 发到聊天、存到网盘 ----------------

    /** sendChat：把文件的当前版本作为文件消息发给 receiverId 或群组 */
    Map<String, Object> sendChat(Session s, User me, JsonObject a, int look) throws Services.Refusal {
        Node n = node(me, Services.intOf(a, "fileId", 0), look, false);
        checkDownload(s, me, n);
        State.Attachment file = new State.Attachment();
        file.name = n.name;
        file.code = State.newCode();
        file.appCode = "sys.chatFile";
        file.uploaderId = me.id;
        file.bytes = n.last().bytes;
        State.Msg m;
        synchronized (st) {
            m = services.newMessage(s, me, a, "fileMsg");
            m.clientMsgId = file.code;
            m.file = file;
            m.json.put("fileType", State.isImage(n.name) ? "image" : "file");
            m.json.put("fileName", file.name);
            m.json.put("fileSize", (long) file.bytes.length);
            m.json.put("seconds", 0);
            m.json.put("fileCode", file.code);
            services.post(m);
        }
        services.notifyUsers(m.receivers);
        Map<String, Object> r = Services.ok("msgId", m.id);
        r.put("receiversCount", m.receivers.size());
        return r;
    }

    /** taskMsgToHere（fileCode：任讯附件）/ chatToHere（msgId：聊天文件）：存为文件夹中的新文件 */
    Map<String, Object> toHere(Session s, User me, JsonObject a, int look) throws Services.Refusal {
        int folderId = Services.intOf(a, "folderId", 0);
        writableFolder(me, folderId, look);
        String name;
        byte[] bytes;
        synchronized (st) {
            if (a.has("msgId")) {
                State.Msg m = st.msgs.get(Services.intOf(a, "msgId", 0));
                if (m == null || m.file == null || m.revoked || (m.senderId != me.id && !m.receivers.contains(me.id)))
                    throw new Services.Refusal(1, "文件不存在");
                name = m.file.name;
                bytes = m.file.bytes;
            } else {
                State.Attachment at = st.attachment(0, Services.str(a, "fileCode"));
                if (at == null)
                    throw new Services.Refusal(1, "文件不存在");
                name = at.name;
                bytes = at.bytes;
            }
        }
        Node n = store(me, look, folderId, name, State.newCode(), bytes);
        return Services.ok("fileId", n.id);
    }

    // ---------------- 文件套接字：上传、新版本、下载 ----------------

    private static int lookOf(String service) {
        return service != null && service.startsWith("public/") ? 1 : 0;
    }

    /** 上传前的检查（回 ok 之前）：文件夹可写、文件名、空间；updateFile 时文件可修改 */
    synchronized void checkUpload(Session s, User me, String service, JsonObject a) throws Services.Refusal {
        int look = lookOf(service);
        long size = (long) Double.parseDouble(Services.first(Services.str(a, "fileSize"), "0"));
        checkName(Services.str(a, "fileName"), "文件");
        if (service.endsWith("/updateFile")) {
            Node n = node(me, Services.intOf(a, "fileId", 0), look, false);
            checkModify(me, n, "修改提交");
            if (look == 0 && used(n.owner) + size > LIMIT)
                throw new Services.Refusal(1, "个人空间不足");
        } else {
            int folderId = Services.intOf(a, "folderId", 0);
            writableFolder(me, folderId, look);
            if (folderId != 0)
                checkPassword(s, me, nodes.get(folderId));
            if (look == 0 && used(me.id) + size > LIMIT)
                throw new Services.Refusal(1, "个人空间不足");
        }
    }

    /** 内容收完：uploadFile 存为新文件（同名文件则为其新版本），updateFile 为新版本；回 NetdiskResponseMsg */
    synchronized Map<String, Object> upload(Session s, User me, String service, JsonObject a, byte[] bytes) throws Services.Refusal {
        checkUpload(s, me, service, a);
        int look = lookOf(service);
        String name = checkName(Services.str(a, "fileName"), "文件");
        Node n;
        if (service.endsWith("/updateFile")) {
            n = nodes.get(Services.intOf(a, "fileId", 0));
            addVersion(me, n, name, State.newCode(), bytes);
            log(me, n, "修改提交", "提交了版本" + n.last().version);
        } else {
            n = store(me, look, Services.intOf(a, "folderId", 0), name,
                    Services.first(Services.str(a, "fileCode"), State.newCode()), bytes);
        }
        Version v = n.last();
        Map<String, Object> r = Services.ok("fileId", n.id);
        r.put("version", v.version);
        r.put("fileCode", v.code);
        r.put("createtime", State.time(v.time));
        return r;
    }

    private Node store(User me, int look, int folderId, String name, String code, byte[] bytes) throws Services.Refusal {
        Node n = sibling(me, look, folderId, false, name, null);
        if (n != null) {
            checkModify(me, n, "覆盖“" + name + "”");
            addVersion(me, n, name, code, bytes);
            log(me, n, "上传", "上传了新版本" + n.last().version);
        } else {
            n = newNode(me, look, folderId, false, name);
            addVersion(me, n, name, code, bytes);
            log(me, n, "上传", "上传了文件 " + name);
        }
        return n;
    }

    private void checkDownload(Session s, User me, Node n) throws Services.Refusal {
        String auth = auth(me, n);
        if ("read".equals(auth) || "list".equals(auth))
            throw new Services.Refusal(1, "您没有下载该文件的权限");
        checkPassword(s, me, n);
    }

    /** downloadFile：文件当前版本的内容（别人共享的文件须有下载权限）；从头下载时记一条日志 */
    synchronized byte[] download(Session s, User me, String service, JsonObject a) throws Services.Refusal {
        int look = lookOf(service);
        Node n = node(me, Services.intOf(a, "fileId", 0), look, false);
        int createUid = Services.intOf(a, "createUid", 0);
        if (createUid != 0 && createUid != n.owner)
            throw new Services.Refusal(1, "文件不存在或已被删除");
        checkDownload(s, me, n);
        if (Services.intOf(a, "start", 0) == 0)
            log(me, n, "下载", "下载了文件 " + n.name);
        return n.last().bytes;
    }
}
