package taskmsgserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import taskmsgserver.Services.Refusal;
import taskmsgserver.State.Dep;
import taskmsgserver.State.Group;
import taskmsgserver.State.Msg;
import taskmsgserver.State.Role;
import taskmsgserver.State.Session;
import taskmsgserver.State.User;

import static taskmsgserver.Services.empty;
import static taskmsgserver.Services.intList;
import static taskmsgserver.Services.intOf;
import static taskmsgserver.Services.ok;
import static taskmsgserver.Services.str;

/**
 * 通讯录的服务：人员、部门、角色（系统群组）、自建群组（sys:user/*, sys:dep/*, sys:role/*, sys:group/*, sys:cache/*）
 * 和个人的外部联系人（contacts:*）。好友申请、入群申请、外部联系人存在本类；群组存在 State.groups。
 * 群组的变化以 appMsg（appCode "sys"，appDataType "group/..."）通知其他成员。
 */
final class ContactServices {
    /** 好友申请或入群申请 */
    static final class Apply {
        int senderId, toId, roleId;
        String content;
        Date time = new Date();
    }

    /** 外部联系人分组 / 联系人（所有者 userId） */
    static final class Contact {
        int id, userId, group_id, sex;
        String name, mobile, email, address, company, tel_short, tel_work, tel_home, tel_other;
    }

    final Services s;
    final State st;
    final List<Apply> friendApplies = new ArrayList<>();
    final List<Apply> roleApplies = new ArrayList<>();
    final LinkedHashMap<Integer, Contact> contactGroups = new LinkedHashMap<>();
    final LinkedHashMap<Integer, Contact> contacts = new LinkedHashMap<>();
    // 改过名字的讨论组：成员变化时不再按成员姓名重新命名
    final Set<Integer> renamedGroups = new HashSet<>();
    int nextContactId = 1;

    private ContactServices(Services s) {
        this.s = s;
        this.st = s.st;
    }

    static void register(Services s) {
        ContactServices c = new ContactServices(s);
        Map<String, Services.Handler> h = s.handlers;
        h.put("sys/user/find", c::findUser);
        h.put("sys/user/applyAddFriend", c::applyAddFriend);
        h.put("sys/user/getFriendApplyList", c::getFriendApplyList);
        h.put("sys/user/agreeAddFriend", c::agreeAddFriend);
        h.put("sys/user/setGroupMute", c::setGroupMute);
        h.put("sys/dep/getSubDepAndUsers", c::getSubDepAndUsers);
        h.put("sys/cache/getDepUsers", c::getDepUsers);
        h.put("sys/cache/getRoleUsers", c::getRoleUsers);
        h.put("sys/role/get", c::getRole);
        h.put("sys/role/find", c::findRole);
        h.put("sys/role/getHead", c::getRoleHead);
        h.put("sys/role/applyJoin", c::applyJoinRole);
        h.put("sys/role/getRoleApplyList", c::getRoleApplyList);
        h.put("sys/role/agreeJoin", c::agreeJoinRole);
        h.put("sys/group/add", c::addGroup);
        h.put("sys/group/addUser", c::addGroupUser);
        h.put("sys/group/deleteUser", c::deleteGroupUser);
        h.put("sys/group/get", c::getGroup);
        h.put("sys/group/getUserList", c::getGroupUserList);
        h.put("sys/group/update", c::updateGroup);
        h.put("sys/group/delete", c::deleteGroup);
        h.put("sys/group/quit", c::quitGroup);
        h.put("sys/group/favorite", (ss, me, a) -> c.favorite(me, a, true));
        h.put("sys/group/cancelFavorite", (ss, me, a) -> c.favorite(me, a, false));
        h.put("contacts/getListGroup", c::getContactGroups);
        h.put("contacts/addGroup", c::addContactGroup);
        h.put("contacts/updateGroup", c::updateContactGroup);
        h.put("contacts/deleteGroup", c::deleteContactGroup);
        h.put("contacts/getList", c::getContacts);
        h.put("contacts/add", (ss, me, a) -> c.saveContact(me, a, false));
        h.put("contacts/update", (ss, me, a) -> c.saveContact(me, a, true));
        h.put("contacts/delete", c::deleteContact);
    }

    // ---------------- 人员、好友 ----------------

    /** sys/user/find：按姓名、登录名、手机号、编码查找（不含自己和停用的人员） */
    Map<String, Object> findUser(Session ss, User me, JsonObject a) {
        String key = str(a, "keyword");
        List<Object> rows = new ArrayList<>();
        synchronized (st) {
            for (User u : st.users.values()) {
                if (u.id == me.id || u.disabled == 1 || empty(key))
                    continue;
                if (has(u.name, key) || has(u.loginname, key) || has(u.mobile, key) || has(u.code, key)) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", u.id);
                    m.put("name", u.name);
                    m.put("sex", u.sex);
                    m.put("head_id", u.head_id);
                    m.put("head_code", headCode(u.head_id));
                    rows.add(m);
                }
            }
        }
        return ok("users", rows);
    }

    Map<String, Object> applyAddFriend(Session ss, User me, JsonObject a) throws Refusal {
        Msg m;
        synchronized (st) {
            if (Integer.valueOf(0).equals(intOf(st.org, "allow_add_friend")))
                throw new Refusal(1, "企业不允许添加好友");
            User to = st.users.get(intOf(a, "userId", 0));
            if (to == null || to.disabled == 1)
                throw new Refusal(1, "用户不存在");
            if (to.id == me.id)
                throw new Refusal(1, "不能添加自己为好友");
            if (me.friends.contains(to.id))
                throw new Refusal(1, "对方已经是您的好友");
            friendApplies.removeIf(p -> p.senderId == me.id && p.toId == to.id);
            Apply p = new Apply();
            p.senderId = me.id;
            p.toId = to.id;
            p.content = str(a, "content");
            friendApplies.add(p);
            m = appMsg(me, "sys_friend", "apply", me.id, me.name + "请求添加您为好友", p.content, list(to.id));
        }
        s.notifyUsers(m.receivers);
        return ok();
    }

    Map<String, Object> getFriendApplyList(Session ss, User me, JsonObject a) {
        synchronized (st) {
            List<Object> rows = new ArrayList<>();
            for (Apply p : friendApplies)
                if (p.toId == me.id)
                    rows.add(0, applyRow(p));
            return ok("rows", rows);
        }
    }

    /** sys/user/agreeAddFriend：同意 userId 的申请，双方互为好友；申请人重新同步组织结构 */
    Map<String, Object> agreeAddFriend(Session ss, User me, JsonObject a) throws Refusal {
        int from = intOf(a, "userId", 0);
        synchronized (st) {
            if (!friendApplies.removeIf(p -> p.senderId == from && p.toId == me.id))
                throw new Refusal(1, "没有该用户的好友申请");
            User u = st.users.get(from);
            if (u == null)
                throw new Refusal(1, "用户不存在");
            me.friends.add(u.id);
            u.friends.add(me.id);
        }
        for (ImServer.Conn c : st.conns(from))
            c.send(1, "{\"type\":\"orgChange\"}");
        return ok();
    }

    /** sys/user/setGroupMute：角色（type=role）或群组的消息免打扰 */
    Map<String, Object> setGroupMute(Session ss, User me, JsonObject a) {
        int id = intOf(a, "id", 0);
        boolean mute = intOf(a, "isMute", 0) == 1;
        synchronized (st) {
            if ("role".equals(str(a, "type")))
                me.muteRoles = toggle(me.muteRoles, id, mute);
            else
                me.muteGroups = toggle(me.muteGroups, id, mute);
        }
        return ok();
    }

    // ---------------- 部门 ----------------

    /** sys/dep/getSubDepAndUsers：部门的下级部门和本部门人员（depId 为0时取顶级部门） */
    Map<String, Object> getSubDepAndUsers(Session ss, User me, JsonObject a) {
        int depId = intOf(a, "depId", 0);
        synchronized (st) {
            List<Object> deps = new ArrayList<>();
            for (Dep d : st.deps.values())
                if (d.parent_id == depId) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", d.id);
                    m.put("code", d.code);
                    m.put("name", d.name);
                    deps.add(m);
                }
            List<Object> users = new ArrayList<>();
            for (int id : st.depUsers(depId)) {
                User u = st.users.get(id);
                if (u.disabled == 1)
                    continue;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", u.id);
                m.put("code", u.code);
                m.put("name", u.name);
                m.put("head_id", u.head_id);
                m.put("sex", u.sex);
                m.put("leftInfo", st.cellText(u, st.orgString("user_cell_left_info")));
                m.put("rightInfo", st.cellText(u, st.orgString("user_cell_right_info")));
                m.put("bottomInfo", st.cellText(u, st.orgString("user_cell_bottom_info")));
                users.add(m);
            }
            Map<String, Object> r = ok("deps", deps);
            r.put("users", users);
            return r;
        }
    }

    Map<String, Object> getDepUsers(Session ss, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            if (!st.deps.containsKey(intOf(a, "depId", 0)))
                throw new Refusal(1, "部门不存在");
            return ok("users", memberRows(st.depUsers(intOf(a, "depId", 0))));
        }
    }

    Map<String, Object> getRoleUsers(Session ss, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            return ok("users", memberRows(st.groupMembers("role", role(a, "roleId").id)));
        }
    }

    // ---------------- 角色（系统群组） ----------------

    Map<String, Object> getRole(Session ss, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            return ok("role", roleJson(role(a, "id")));
        }
    }

    Map<String, Object> findRole(Session ss, User me, JsonObject a) {
        String name = str(a, "name");
        synchronized (st) {
            List<Object> rows = new ArrayList<>();
            for (Role r : st.roles.values())
                if (empty(name) || has(r.name, name))
                    rows.add(roleJson(r));
            return ok("roles", rows);
        }
    }

    Map<String, Object> getRoleHead(Session ss, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            Role r = role(a, "id");
            return ok("headId", r.head_id > 0 ? r.head_id : null);
        }
    }

    /** sys/role/applyJoin：申请加入允许申请的角色，通知该角色的成员 */
    Map<String, Object> applyJoinRole(Session ss, User me, JsonObject a) throws Refusal {
        Msg m;
        synchronized (st) {
            Role r = role(a, "roleId");
            if (contains(r.users, me.id))
                throw new Refusal(1, "您已经是该群成员");
            if (r.allow_apply_join != 1)
                throw new Refusal(1, "该群不允许申请加入");
            roleApplies.removeIf(p -> p.senderId == me.id && p.roleId == r.id);
            Apply p = new Apply();
            p.senderId = me.id;
            p.roleId = r.id;
            p.content = r.id + "," + r.name;
            roleApplies.add(p);
            List<Integer> to = new ArrayList<>();
            for (int id : r.users)
                if (st.users.containsKey(id))
                    to.add(id);
            m = appMsg(me, "sys_applyRole", "apply", r.id, me.name + "申请加入" + r.name, p.content, to);
        }
        s.notifyUsers(m.receivers);
        return ok();
    }

    /** sys/role/getRoleApplyList：申请加入本人所在角色的申请 */
    Map<String, Object> getRoleApplyList(Session ss, User me, JsonObject a) {
        synchronized (st) {
            List<Object> rows = new ArrayList<>();
            for (Apply p : roleApplies) {
                Role r = st.roles.get(p.roleId);
                if (r != null && contains(r.users, me.id))
                    rows.add(0, applyRow(p));
            }
            return ok("rows", rows);
        }
    }

    /** sys/role/agreeJoin：角色成员同意 userId 加入 roleId；组织结构变了，在线客户端重新同步 */
    Map<String, Object> agreeJoinRole(Session ss, User me, JsonObject a) throws Refusal {
        int userId = intOf(a, "userId", 0);
        synchronized (st) {
            Role r = role(a, "roleId");
            if (!contains(r.users, me.id))
                throw new Refusal(1, "您不是该群成员，不能批准入群");
            if (!roleApplies.removeIf(p -> p.senderId == userId && p.roleId == r.id))
                throw new Refusal(1, "没有该用户的入群申请");
            if (!contains(r.users, userId))
                r.users = toggle(r.users, userId, true);
            st.orgLastUpdate = new Date();
        }
        s.orgChanged();
        return ok();
    }

    // ---------------- 自建群组（user 群组 / temp 讨论组） ----------------

    /** sys/group/add：建群（本人为群主和成员），通知其他成员 */
    Map<String, Object> addGroup(Session ss, User me, JsonObject a) throws Refusal {
        Msg m;
        Group g = new Group();
        synchronized (st) {
            g.type = "user".equals(str(a, "type")) ? "user" : "temp";
            if ("user".equals(g.type)) {
                if (me.create_group != 1)
                    throw new Refusal(1, "您没有创建群组的权限");
                if (empty(str(a, "name")))
                    throw new Refusal(1, "请输入群组名称");
                g.name = str(a, "name");
            }
            g.id = st.nextGroupId++;
            g.user_id = me.id;
            g.members.add(me.id);
            for (int id : intList(a.get("userIdList")))
                if (st.users.containsKey(id))
                    g.members.add(id);
            if ("user".equals(g.type))
                g.favorites.addAll(g.members);
            else
                g.name = memberNames(g);
            st.groups.put(g.id, g);
            m = groupMsg(me, g, "group/addUser", g.members, others(g, me, null), "newUsers");
        }
        s.notifyUsers(m.receivers);
        Map<String, Object> r = ok("groupId", g.id);
        r.put("groupName", g.name);
        return r;
    }

    Map<String, Object> addGroupUser(Session ss, User me, JsonObject a) throws Refusal {
        Msg m;
        Group g;
        synchronized (st) {
            g = memberGroup(a, "groupId", me);
            List<Integer> added = new ArrayList<>();
            for (int id : intList(a.get("userIdList")))
                if (st.users.containsKey(id) && g.members.add(id)) {
                    added.add(id);
                    if ("user".equals(g.type))
                        g.favorites.add(id);
                }
            if (added.isEmpty())
                throw new Refusal(1, "所选人员已在群中");
            rename(g);
            m = groupMsg(me, g, "group/addUser", added, others(g, me, null), "newUsers");
        }
        s.notifyUsers(m.receivers);
        Map<String, Object> r = ok("groupName", g.name);
        r.put("membersCount", g.members.size());
        return r;
    }

    /** sys/group/deleteUser：群主移除成员，通知其余成员和被移除的人 */
    Map<String, Object> deleteGroupUser(Session ss, User me, JsonObject a) throws Refusal {
        Msg m;
        Group g;
        synchronized (st) {
            g = memberGroup(a, "groupId", me);
            if (g.user_id != me.id)
                throw new Refusal(1, "只有群主才能移除成员");
            List<Integer> removed = new ArrayList<>();
            for (int id : intList(a.get("userIdList")))
                if (id != me.id && g.members.remove(id)) {
                    removed.add(id);
                    g.favorites.remove(id);
                }
            if (removed.isEmpty())
                throw new Refusal(1, "所选人员不在群中");
            rename(g);
            m = groupMsg(me, g, "group/deleteUser", removed, others(g, me, removed), "delUsers");
        }
        s.notifyUsers(m.receivers);
        Map<String, Object> r = ok("groupName", g.name);
        r.put("membersCount", g.members.size());
        return r;
    }

    /** sys/group/get：群组信息；getUserDetail=1 时带成员明细 */
    Map<String, Object> getGroup(Session ss, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            Group g = memberGroup(a, "groupId", me);
            Map<String, Object> json = st.groupJson(g);
            if (intOf(a, "getUserDetail", 0) == 1)
                json.put("members", memberRows(new ArrayList<>(g.members)));
            return ok("group", json);
        }
    }

    Map<String, Object> getGroupUserList(Session ss, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            List<Object> users = new ArrayList<>();
            for (int id : memberGroup(a, "groupId", me).members) {
                User u = st.users.get(id);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", u.id);
                m.put("code", u.code);
                m.put("name", u.name);
                m.put("sex", u.sex);
                m.put("head_id", u.head_id);
                users.add(m);
            }
            return ok("users", users);
        }
    }

    Map<String, Object> updateGroup(Session ss, User me, JsonObject a) throws Refusal {
        Msg m;
        synchronized (st) {
            Group g = memberGroup(a, "id", me);
            if (empty(str(a, "name")))
                throw new Refusal(1, "请输入群名称");
            g.name = str(a, "name");
            renamedGroups.add(g.id);
            m = groupMsg(me, g, "group/update", null, others(g, me, null), null);
        }
        s.notifyUsers(m.receivers);
        return ok();
    }

    /** sys/group/delete：群主解散群组 */
    Map<String, Object> deleteGroup(Session ss, User me, JsonObject a) throws Refusal {
        Msg m;
        synchronized (st) {
            Group g = memberGroup(a, "groupId", me);
            if (g.user_id != me.id)
                throw new Refusal(1, "只有群主才能解散群组");
            st.groups.remove(g.id);
            m = groupMsg(me, g, "group/delete", null, others(g, me, null), null);
        }
        s.notifyUsers(m.receivers);
        return ok();
    }

    /** sys/group/quit：退出群组；群主退出时下一个成员成为群主；不足3人时群组解散 */
    Map<String, Object> quitGroup(Session ss, User me, JsonObject a) throws Refusal {
        Msg m;
        synchronized (st) {
            Group g = memberGroup(a, "groupId", me);
            g.members.remove(me.id);
            g.favorites.remove(me.id);
            if (g.members.size() < 3) {
                st.groups.remove(g.id);
                m = groupMsg(me, g, "group/delete", null, others(g, me, null), null);
            } else {
                if (g.user_id == me.id)
                    g.user_id = g.members.iterator().next();
                rename(g);
                m = groupMsg(me, g, "group/quit", null, others(g, me, null), null);
            }
        }
        s.notifyUsers(m.receivers);
        return ok();
    }

    /** sys/group/favorite / cancelFavorite：群组是否保存到本人的用户群组（登录时随 user.groups 返回） */
    Map<String, Object> favorite(User me, JsonObject a, boolean save) throws Refusal {
        synchronized (st) {
            Group g = memberGroup(a, "groupId", me);
            if (save)
                g.favorites.add(me.id);
            else
                g.favorites.remove(me.id);
            return ok();
        }
    }

    // ---------------- 外部联系人 ----------------

    Map<String, Object> getContactGroups(Session ss, User me, JsonObject a) {
        synchronized (st) {
            List<Object> rows = new ArrayList<>();
            for (Contact c : contactGroups.values())
                if (c.userId == me.id) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", c.id);
                    m.put("name", c.name);
                    rows.add(m);
                }
            return ok("rows", rows);
        }
    }

    Map<String, Object> addContactGroup(Session ss, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            Contact c = new Contact();
            c.name = contactGroupName(me, a, 0);
            c.id = nextContactId++;
            c.userId = me.id;
            contactGroups.put(c.id, c);
            return ok("id", c.id);
        }
    }

    Map<String, Object> updateContactGroup(Session ss, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            Contact c = contactGroup(me, a);
            c.name = contactGroupName(me, a, c.id);
            return ok();
        }
    }

    Map<String, Object> deleteContactGroup(Session ss, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            Contact g = contactGroup(me, a);
            for (Contact c : contacts.values())
                if (c.userId == me.id && c.group_id == g.id)
                    throw new Refusal(1, "该组内还有人员,请先删除组内人员后才能删除该分组");
            contactGroups.remove(g.id);
            return ok();
        }
    }

    /** contacts/getList：本人的联系人，可按分组（group_id）过滤 */
    Map<String, Object> getContacts(Session ss, User me, JsonObject a) {
        Integer groupId = intOf(a, "group_id");
        synchronized (st) {
            List<Object> rows = new ArrayList<>();
            for (Contact c : contacts.values())
                if (c.userId == me.id && (groupId == null || c.group_id == groupId))
                    rows.add(contactJson(c));
            return ok("rows", rows);
        }
    }

    /** contacts/add / update：group_id 为0是默认分组“我的好友” */
    Map<String, Object> saveContact(User me, JsonObject a, boolean update) throws Refusal {
        synchronized (st) {
            Contact c;
            if (update) {
                c = contacts.get(intOf(a, "id", 0));
                if (c == null || c.userId != me.id)
                    throw new Refusal(1, "联系人不存在");
            } else {
                c = new Contact();
                c.userId = me.id;
            }
            if (empty(str(a, "name")) && empty(str(a, "email")))
                throw new Refusal(1, "请输入姓名或邮箱");
            int groupId = intOf(a, "group_id", 0);
            if (groupId != 0 && (!contactGroups.containsKey(groupId) || contactGroups.get(groupId).userId != me.id))
                throw new Refusal(1, "分组不存在");
            c.group_id = groupId;
            c.name = str(a, "name");
            c.email = str(a, "email");
            c.sex = intOf(a, "sex", 0);
            c.mobile = str(a, "mobile");
            c.address = str(a, "address");
            c.company = str(a, "company");
            c.tel_short = str(a, "tel_short");
            c.tel_work = str(a, "tel_work");
            c.tel_home = str(a, "tel_home");
            c.tel_other = str(a, "tel_other");
            if (!update) {
                c.id = nextContactId++;
                contacts.put(c.id, c);
            }
            return update ? ok() : ok("id", c.id);
        }
    }

    Map<String, Object> deleteContact(Session ss, User me, JsonObject a) throws Refusal {
        synchronized (st) {
            Contact c = contacts.get(intOf(a, "id", 0));
            if (c == null || c.userId != me.id)
                throw new Refusal(1, "联系人不存在");
            contacts.remove(c.id);
            return ok();
        }
    }

    // ---------------- 工具 ----------------

    private static boolean has(String text, String key) {
        return text != null && text.toLowerCase().contains(key.toLowerCase());
    }

    private static boolean contains(int[] ids, int id) {
        for (int i : ids)
            if (i == id)
                return true;
        return false;
    }

    private static int[] toggle(int[] ids, int id, boolean on) {
        LinkedHashSet<Integer> set = new LinkedHashSet<>();
        for (int i : ids)
            set.add(i);
        if (on)
            set.add(id);
        else
            set.remove(id);
        return set.stream().mapToInt(Integer::intValue).toArray();
    }

    private static List<Integer> list(int id) {
        List<Integer> l = new ArrayList<>();
        l.add(id);
        return l;
    }

    private String headCode(int headId) {
        State.Attachment att = headId > 0 ? st.attachments.get(headId) : null;
        return att == null ? null : att.code;
    }

    private Role role(JsonObject a, String key) throws Refusal {
        Role r = st.roles.get(intOf(a, key, 0));
        if (r == null)
            throw new Refusal(1, "群组不存在");
        return r;
    }

    private Map<String, Object> roleJson(Role r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", r.id);
        m.put("code", r.code);
        m.put("name", r.name);
        m.put("type", r.type);
        m.put("description", r.description);
        m.put("head_id", r.head_id);
        m.put("allow_apply_join", r.allow_apply_join);
        m.put("usersCount", r.users.length);
        return m;
    }

    private Map<String, Object> applyRow(Apply p) {
        User u = st.users.get(p.senderId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("sender_id", u.id);
        m.put("sender_name", u.name);
        m.put("sender_sex", u.sex);
        m.put("head_id", u.head_id);
        m.put("head_code", headCode(u.head_id));
        m.put("content", p.content);
        m.put("send_time", State.time(p.time));
        return m;
    }

    /** 成员明细 [id, code, name, head_id, sex, dep_code, dep_name] */
    private List<Object> memberRows(List<Integer> ids) {
        List<Object> rows = new ArrayList<>();
        for (int id : ids) {
            User u = st.users.get(id);
            if (u == null)
                continue;
            Dep d = u.deps.length > 0 ? st.deps.get(u.deps[0]) : null;
            rows.add(new Object[]{u.id, u.code, u.name, u.head_id, u.sex, d == null ? "" : d.code, d == null ? "" : d.name});
        }
        return rows;
    }

    /** 本人所在的群组；不存在时的提示含“不存在”（客户端据此清除本地记录） */
    private Group memberGroup(JsonObject a, String key, User me) throws Refusal {
        Group g = st.groups.get(intOf(a, key, 0));
        if (g == null)
            throw new Refusal(1, "群组不存在或已解散");
        if (!g.members.contains(me.id))
            throw new Refusal(1, "您不是该群组的成员");
        return g;
    }

    /** 讨论组没有改过名字时，以前几个成员的姓名为名 */
    private void rename(Group g) {
        if ("temp".equals(g.type) && !renamedGroups.contains(g.id))
            g.name = memberNames(g);
    }

    private String memberNames(Group g) {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (int id : g.members) {
            if (n++ == 3) {
                sb.append("等");
                break;
            }
            sb.append(sb.length() > 0 ? "、" : "").append(st.users.get(id).name);
        }
        return sb.toString();
    }

    /** 群组的其他成员（不含本人），加上 extra 中的人 */
    private List<Integer> others(Group g, User me, Collection<Integer> extra) {
        List<Integer> to = new ArrayList<>();
        for (int id : g.members)
            if (id != me.id)
                to.add(id);
        if (extra != null)
            to.addAll(extra);
        return to;
    }

    /**
     * 群组事件：content 为 "类型,名称,人员ID..."；不缓存组织结构的客户端读 other 中的 group 和 newUsers/delUsers。
     */
    private Msg groupMsg(User me, Group g, String dataType, Collection<Integer> users, List<Integer> to, String usersKey) {
        StringBuilder content = new StringBuilder(g.type + "," + g.name);
        if (users != null)
            for (int id : users)
                content.append(",").append(id);
        Msg m = appMsg(me, "sys", dataType, g.id, "", content.toString(), to);
        Map<String, Object> other = new LinkedHashMap<>();
        other.put("group", st.groupJson(g));
        if (usersKey != null)
            other.put(usersKey, memberRows(new ArrayList<>(users)));
        m.json.put("other", other);
        return m;
    }

    /** 应用消息，放入接收人的待取消息（调用方持有 st 的锁，之后 notifyUsers） */
    private Msg appMsg(User me, String appCode, String dataType, int dataId, String message, String content, List<Integer> to) {
        Msg m = new Msg();
        m.id = st.nextMsgId++;
        m.senderId = me.id;
        m.time = System.currentTimeMillis();
        m.json = new LinkedHashMap<>();
        m.json.put("type", "appMsg");
        m.json.put("id", m.id);
        m.json.put("appCode", appCode);
        m.json.put("appDataType", dataType);
        m.json.put("appDataId", dataId);
        m.json.put("message", message);
        m.json.put("content", content);
        m.json.put("senderId", me.id);
        m.json.put("senderName", me.name);
        m.json.put("sendtime", State.time(new Date(m.time)));
        for (int id : new LinkedHashSet<>(to))
            if (st.users.containsKey(id))
                m.receivers.add(id);
        s.post(m);
        return m;
    }

    private Contact contactGroup(User me, JsonObject a) throws Refusal {
        Contact c = contactGroups.get(intOf(a, "id", 0));
        if (c == null || c.userId != me.id)
            throw new Refusal(1, "分组不存在");
        return c;
    }

    private String contactGroupName(User me, JsonObject a, int selfId) throws Refusal {
        String name = str(a, "name");
        if (empty(name))
            throw new Refusal(1, "名称不能为空");
        if ("我的好友".equals(name))
            throw new Refusal(1, "分组已存在");
        for (Contact c : contactGroups.values())
            if (c.userId == me.id && c.id != selfId && name.equals(c.name))
                throw new Refusal(1, "分组已存在");
        return name;
    }

    private static Map<String, Object> contactJson(Contact c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", c.id);
        m.put("group_id", c.group_id);
        m.put("name", c.name);
        m.put("mobile", c.mobile);
        m.put("email", c.email);
        m.put("sex", c.sex);
        m.put("address", c.address);
        m.put("company", c.company);
        m.put("tel_short", c.tel_short);
        m.put("tel_work", c.tel_work);
        m.put("tel_home", c.tel_home);
        m.put("tel_other", c.tel_other);
        return m;
    }
}
