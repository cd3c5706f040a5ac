package com.priberel.taskmsg.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table "local_user".
*/
public class Local_userDao extends AbstractDao<Local_user, String> {

    public static final String TABLENAME = "local_user";

    /**
     * Properties of entity Local_user.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, String.class, "id", true, "id");
        public final static Property User_id = new Property(1, Integer.class, "user_id", false, "user_id");
        public final static Property Name = new Property(2, String.class, "name", false, "name");
        public final static Property User_code = new Property(3, String.class, "user_code", false, "user_code");
        public final static Property Loginname = new Property(4, String.class, "loginname", false, "loginname");
        public final static Property Password = new Property(5, String.class, "password", false, "password");
        public final static Property Mobile = new Property(6, String.class, "mobile", false, "mobile");
        public final static Property Loginmode = new Property(7, String.class, "loginmode", false, "loginmode");
        public final static Property Email = new Property(8, String.class, "email", false, "email");
        public final static Property Motto = new Property(9, String.class, "motto", false, "motto");
        public final static Property Sex = new Property(10, Integer.class, "sex", false, "sex");
        public final static Property Head_id = new Property(11, Integer.class, "head_id", false, "head_id");
        public final static Property Org_id = new Property(12, Integer.class, "org_id", false, "org_id");
        public final static Property Org_code = new Property(13, String.class, "org_code", false, "org_code");
        public final static Property Org_name = new Property(14, String.class, "org_name", false, "org_name");
        public final static Property Status = new Property(15, Integer.class, "status", false, "status");
        public final static Property Autologin = new Property(16, Integer.class, "autologin", false, "autologin");
        public final static Property Lastlogintime = new Property(17, Date.class, "lastlogintime", false, "lastlogintime");
        public final static Property Org_lastupdatetime = new Property(18, Date.class, "org_lastupdatetime", false, "org_lastupdatetime");
        public final static Property Disable_chat = new Property(19, Integer.class, "disable_chat", false, "disable_chat");
        public final static Property Only_app_center = new Property(20, Integer.class, "only_app_center", false, "only_app_center");
        public final static Property Logo_image = new Property(21, String.class, "logo_image", false, "logo_image");
        public final static Property Launch_image = new Property(22, String.class, "launch_image", false, "launch_image");
        public final static Property Allow_add_friend = new Property(23, Integer.class, "allow_add_friend", false, "allow_add_friend");
        public final static Property User_cell_left_info = new Property(24, String.class, "user_cell_left_info", false, "user_cell_left_info");
        public final static Property User_cell_right_info = new Property(25, String.class, "user_cell_right_info", false, "user_cell_right_info");
        public final static Property User_cell_bottom_info = new Property(26, String.class, "user_cell_bottom_info", false, "user_cell_bottom_info");
        public final static Property Show_type_in_role_list = new Property(27, Integer.class, "show_type_in_role_list", false, "show_type_in_role_list");
        public final static Property Show_description_in_role_list = new Property(28, Integer.class, "show_description_in_role_list", false, "show_description_in_role_list");
        public final static Property Disable_work_circle = new Property(29, Integer.class, "disable_work_circle", false, "disable_work_circle");
        public final static Property Work_circle_title = new Property(30, String.class, "work_circle_title", false, "work_circle_title");
        public final static Property Disable_address_book = new Property(31, Integer.class, "disable_address_book", false, "disable_address_book");
        public final static Property Disable_app_center = new Property(32, Integer.class, "disable_app_center", false, "disable_app_center");
        public final static Property Disable_taskmsg = new Property(33, Integer.class, "disable_taskmsg", false, "disable_taskmsg");
        public final static Property App_center_title = new Property(34, String.class, "app_center_title", false, "app_center_title");
        public final static Property App_center_url = new Property(35, String.class, "app_center_url", false, "app_center_url");
        public final static Property Client_view_title_bgcolor = new Property(36, String.class, "client_view_title_bgcolor", false, "client_view_title_bgcolor");
        public final static Property Client_button_bgcolor = new Property(37, String.class, "client_button_bgcolor", false, "client_button_bgcolor");
        public final static Property Show_app_center_banner = new Property(38, Integer.class, "show_app_center_banner", false, "show_app_center_banner");
        public final static Property App_center_banner_height = new Property(39, Integer.class, "app_center_banner_height", false, "app_center_banner_height");
        public final static Property NewTaskMsgCount = new Property(40, Integer.class, "newTaskMsgCount", false, "newTaskMsgCount");
        public final static Property Banners = new Property(41, String.class, "banners", false, "banners");
        public final static Property Disable_chpwd = new Property(42, Integer.class, "disable_chpwd", false, "disable_chpwd");
        public final static Property Hide_about = new Property(43, Integer.class, "hide_about", false, "hide_about");
        public final static Property Disable_msg_center = new Property(44, Integer.class, "disable_msg_center", false, "disable_msg_center");
        public final static Property Appcenter_netdisk = new Property(45, Integer.class, "appcenter_netdisk", false, "appcenter_netdisk");
        public final static Property Bottom_mail = new Property(46, Integer.class, "bottom_mail", false, "bottom_mail");
        public final static Property Appslastupdate = new Property(47, Date.class, "appslastupdate", false, "appslastupdate");
    };


    public Local_userDao(DaoConfig config) {
        super(config);
    }
    
    public Local_userDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"local_user\" (" + //
                "\"id\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"user_id\" INTEGER," + // 1: user_id
                "\"name\" TEXT," + // 2: name
                "\"user_code\" TEXT," + // 3: user_code
                "\"loginname\" TEXT," + // 4: loginname
                "\"password\" TEXT," + // 5: password
                "\"mobile\" TEXT," + // 6: mobile
                "\"loginmode\" TEXT," + // 7: loginmode
                "\"email\" TEXT," + // 8: email
                "\"motto\" TEXT," + // 9: motto
                "\"sex\" INTEGER," + // 10: sex
                "\"head_id\" INTEGER," + // 11: head_id
                "\"org_id\" INTEGER," + // 12: org_id
                "\"org_code\" TEXT," + // 13: org_code
                "\"org_name\" TEXT," + // 14: org_name
                "\"status\" INTEGER," + // 15: status
                "\"autologin\" INTEGER," + // 16: autologin
                "\"lastlogintime\" INTEGER," + // 17: lastlogintime
                "\"org_lastupdatetime\" INTEGER," + // 18: org_lastupdatetime
                "\"disable_chat\" INTEGER," + // 19: disable_chat
                "\"only_app_center\" INTEGER," + // 20: only_app_center
                "\"logo_image\" TEXT," + // 21: logo_image
                "\"launch_image\" TEXT," + // 22: launch_image
                "\"allow_add_friend\" INTEGER," + // 23: allow_add_friend
                "\"user_cell_left_info\" TEXT," + // 24: user_cell_left_info
                "\"user_cell_right_info\" TEXT," + // 25: user_cell_right_info
                "\"user_cell_bottom_info\" TEXT," + // 26: user_cell_bottom_info
                "\"show_type_in_role_list\" INTEGER," + // 27: show_type_in_role_list
                "\"show_description_in_role_list\" INTEGER," + // 28: show_description_in_role_list
                "\"disable_work_circle\" INTEGER," + // 29: disable_work_circle
                "\"work_circle_title\" TEXT," + // 30: work_circle_title
                "\"disable_address_book\" INTEGER," + // 31: disable_address_book
                "\"disable_app_center\" INTEGER," + // 32: disable_app_center
                "\"disable_taskmsg\" INTEGER," + // 33: disable_taskmsg
                "\"app_center_title\" TEXT," + // 34: app_center_title
                "\"app_center_url\" TEXT," + // 35: app_center_url
                "\"client_view_title_bgcolor\" TEXT," + // 36: client_view_title_bgcolor
                "\"client_button_bgcolor\" TEXT," + // 37: client_button_bgcolor
                "\"show_app_center_banner\" INTEGER," + // 38: show_app_center_banner
                "\"app_center_banner_height\" INTEGER," + // 39: app_center_banner_height
                "\"newTaskMsgCount\" INTEGER," + // 40: newTaskMsgCount
                "\"banners\" TEXT," + // 41: banners
                "\"disable_chpwd\" INTEGER," + // 42: disable_chpwd
                "\"hide_about\" INTEGER," + // 43: hide_about
                "\"disable_msg_center\" INTEGER," + // 44: disable_msg_center
                "\"appcenter_netdisk\" INTEGER," + // 45: appcenter_netdisk
                "\"bottom_mail\" INTEGER," + // 46: bottom_mail
                "\"appslastupdate\" INTEGER);"); // 47: appslastupdate
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"local_user\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Local_user entity) {
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        Integer user_id = entity.getUser_id();
        if (user_id != null) {
            stmt.bindLong(2, user_id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String user_code = entity.getUser_code();
        if (user_code != null) {
            stmt.bindString(4, user_code);
        }
 
        String loginname = entity.getLoginname();
        if (loginname != null) {
            stmt.bindString(5, loginname);
        }
 
        String password = entity.getPassword();
        if (password != null) {
            stmt.bindString(6, password);
        }
 
        String mobile = entity.getMobile();
        if (mobile != null) {
            stmt.bindString(7, mobile);
        }
 
        String loginmode = entity.getLoginmode();
        if (loginmode != null) {
            stmt.bindString(8, loginmode);
        }
 
        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(9, email);
        }
 
        String motto = entity.getMotto();
        if (motto != null) {
            stmt.bindString(10, motto);
        }
 
        Integer sex = entity.getSex();
        if (sex != null) {
            stmt.bindLong(11, sex);
        }
 
        Integer head_id = entity.getHead_id();
        if (head_id != null) {
            stmt.bindLong(12, head_id);
        }
 
        Integer org_id = entity.getOrg_id();
        if (org_id != null) {
            stmt.bindLong(13, org_id);
        }
 
        String org_code = entity.getOrg_code();
        if (org_code != null) {
            stmt.bindString(14, org_code);
        }
 
        String org_name = entity.getOrg_name();
        if (org_name != null) {
            stmt.bindString(15, org_name);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(16, status);
        }
 
        Integer autologin = entity.getAutologin();
        if (autologin != null) {
            stmt.bindLong(17, autologin);
        }
 
        Date lastlogintime = entity.getLastlogintime();
        if (lastlogintime != null) {
            stmt.bindLong(18, lastlogintime.getTime());
        }
 
        Date org_lastupdatetime = entity.getOrg_lastupdatetime();
        if (org_lastupdatetime != null) {
            stmt.bindLong(19, org_lastupdatetime.getTime());
        }
 
        Integer disable_chat = entity.getDisable_chat();
        if (disable_chat != null) {
            stmt.bindLong(20, disable_chat);
        }
 
        Integer only_app_center = entity.getOnly_app_center();
        if (only_app_center != null) {
            stmt.bindLong(21, only_app_center);
        }
 
        String logo_image = entity.getLogo_image();
        if (logo_image != null) {
            stmt.bindString(22, logo_image);
        }
 
        String launch_image = entity.getLaunch_image();
        if (launch_image != null) {
            stmt.bindString(23, launch_image);
        }
 
        Integer allow_add_friend = entity.getAllow_add_friend();
        if (allow_add_friend != null) {
            stmt.bindLong(24, allow_add_friend);
        }
 
        String user_cell_left_info = entity.getUser_cell_left_info();
        if (user_cell_left_info != null) {
            stmt.bindString(25, user_cell_left_info);
        }
 
        String user_cell_right_info = entity.getUser_cell_right_info();
        if (user_cell_right_info != null) {
            stmt.bindString(26, user_cell_right_info);
        }
 
        String user_cell_bottom_info = entity.getUser_cell_bottom_info();
        if (user_cell_bottom_info != null) {
            stmt.bindString(27, user_cell_bottom_info);
        }
 
        Integer show_type_in_role_list = entity.getShow_type_in_role_list();
        if (show_type_in_role_list != null) {
            stmt.bindLong(28, show_type_in_role_list);
        }
 
        Integer show_description_in_role_list = entity.getShow_description_in_role_list();
        if (show_description_in_role_list != null) {
            stmt.bindLong(29, show_description_in_role_list);
        }
 
        Integer disable_work_circle = entity.getDisable_work_circle();
        if (disable_work_circle != null) {
            stmt.bindLong(30, disable_work_circle);
        }
 
        String work_circle_title = entity.getWork_circle_title();
        if (work_circle_title != null) {
            stmt.bindString(31, work_circle_title);
        }
 
        Integer disable_address_book = entity.getDisable_address_book();
        if (disable_address_book != null) {
            stmt.bindLong(32, disable_address_book);
        }
 
        Integer disable_app_center = entity.getDisable_app_center();
        if (disable_app_center != null) {
            stmt.bindLong(33, disable_app_center);
        }
 
        Integer disable_taskmsg = entity.getDisable_taskmsg();
        if (disable_taskmsg != null) {
            stmt.bindLong(34, disable_taskmsg);
        }
 
        String app_center_title = entity.getApp_center_title();
        if (app_center_title != null) {
            stmt.bindString(35, app_center_title);
        }
 
        String app_center_url = entity.getApp_center_url();
        if (app_center_url != null) {
            stmt.bindString(36, app_center_url);
        }
 
        String client_view_title_bgcolor = entity.getClient_view_title_bgcolor();
        if (client_view_title_bgcolor != null) {
            stmt.bindString(37, client_view_title_bgcolor);
        }
 
        String client_button_bgcolor = entity.getClient_button_bgcolor();
        if (client_button_bgcolor != null) {
            stmt.bindString(38, client_button_bgcolor);
        }
 
        Integer show_app_center_banner = entity.getShow_app_center_banner();
        if (show_app_center_banner != null) {
            stmt.bindLong(39, show_app_center_banner);
        }
 
        Integer app_center_banner_height = entity.getApp_center_banner_height();
        if (app_center_banner_height != null) {
            stmt.bindLong(40, app_center_banner_height);
        }
 
        Integer newTaskMsgCount = entity.getNewTaskMsgCount();
        if (newTaskMsgCount != null) {
            stmt.bindLong(41, newTaskMsgCount);
        }
 
        String banners = entity.getBanners();
        if (banners != null) {
            stmt.bindString(42, banners);
        }
 
        Integer disable_chpwd = entity.getDisable_chpwd();
        if (disable_chpwd != null) {
            stmt.bindLong(43, disable_chpwd);
        }
 
        Integer hide_about = entity.getHide_about();
        if (hide_about != null) {
            stmt.bindLong(44, hide_about);
        }
 
        Integer disable_msg_center = entity.getDisable_msg_center();
        if (disable_msg_center != null) {
            stmt.bindLong(45, disable_msg_center);
        }
 
        Integer appcenter_netdisk = entity.getAppcenter_netdisk();
        if (appcenter_netdisk != null) {
            stmt.bindLong(46, appcenter_netdisk);
        }
 
        Integer bottom_mail = entity.getBottom_mail();
        if (bottom_mail != null) {
            stmt.bindLong(47, bottom_mail);
        }
 
        Date appslastupdate = entity.getAppslastupdate();
        if (appslastupdate != null) {
            stmt.bindLong(48, appslastupdate.getTime());
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Local_user readEntity(Cursor cursor, int offset) {
        Local_user entity = new Local_user( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // user_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // user_code
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // loginname
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // password
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // mobile
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // loginmode
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // email
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // motto
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // sex
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // head_id
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // org_id
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // org_code
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // org_name
            cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // status
            cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16), // autologin
            cursor.isNull(offset + 17) ? null : new Date(cursor.getLong(offset + 17)), // lastlogintime
            cursor.isNull(offset + 18) ? null : new Date(cursor.getLong(offset + 18)), // org_lastupdatetime
            cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19), // disable_chat
            cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20), // only_app_center
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // logo_image
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // launch_image
            cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23), // allow_add_friend
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // user_cell_left_info
            cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25), // user_cell_right_info
            cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26), // user_cell_bottom_info
            cursor.isNull(offset + 27) ? null : cursor.getInt(offset + 27), // show_type_in_role_list
            cursor.isNull(offset + 28) ? null : cursor.getInt(offset + 28), // show_description_in_role_list
            cursor.isNull(offset + 29) ? null : cursor.getInt(offset + 29), // disable_work_circle
            cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30), // work_circle_title
            cursor.isNull(offset + 31) ? null : cursor.getInt(offset + 31), // disable_address_book
            cursor.isNull(offset + 32) ? null : cursor.getInt(offset + 32), // disable_app_center
            cursor.isNull(offset + 33) ? null : cursor.getInt(offset + 33), // disable_taskmsg
            cursor.isNull(offset + 34) ? null : cursor.getString(offset + 34), // app_center_title
            cursor.isNull(offset + 35) ? null : cursor.getString(offset + 35), // app_center_url
            cursor.isNull(offset + 36) ? null : cursor.getString(offset + 36), // client_view_title_bgcolor
            cursor.isNull(offset + 37) ? null : cursor.getString(offset + 37), // client_button_bgcolor
            cursor.isNull(offset + 38) ? null : cursor.getInt(offset + 38), // show_app_center_banner
            cursor.isNull(offset + 39) ? null : cursor.getInt(offset + 39), // app_center_banner_height
            cursor.isNull(offset + 40) ? null : cursor.getInt(offset + 40), // newTaskMsgCount
            cursor.isNull(offset + 41) ? null : cursor.getString(offset + 41), // banners
            cursor.isNull(offset + 42) ? null : cursor.getInt(offset + 42), // disable_chpwd
            cursor.isNull(offset + 43) ? null : cursor.getInt(offset + 43), // hide_about
            cursor.isNull(offset + 44) ? null : cursor.getInt(offset + 44), // disable_msg_center
            cursor.isNull(offset + 45) ? null : cursor.getInt(offset + 45), // appcenter_netdisk
            cursor.isNull(offset + 46) ? null : cursor.getInt(offset + 46), // bottom_mail
            cursor.isNull(offset + 47) ? null : new Date(cursor.getLong(offset + 47)) // appslastupdate
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Local_user entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setUser_id(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUser_code(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLoginname(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPassword(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setMobile(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setLoginmode(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setEmail(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setMotto(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setSex(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setHead_id(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setOrg_id(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setOrg_code(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setOrg_name(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setStatus(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
        entity.setAutologin(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
        entity.setLastlogintime(cursor.isNull(offset + 17) ? null : new Date(cursor.getLong(offset + 17)));
        entity.setOrg_lastupdatetime(cursor.isNull(offset + 18) ? null : new Date(cursor.getLong(offset + 18)));
        entity.setDisable_chat(cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19));
        entity.setOnly_app_center(cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20));
        entity.setLogo_image(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setLaunch_image(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setAllow_add_friend(cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23));
        entity.setUser_cell_left_info(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setUser_cell_right_info(cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25));
        entity.setUser_cell_bottom_info(cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26));
        entity.setShow_type_in_role_list(cursor.isNull(offset + 27) ? null : cursor.getInt(offset + 27));
        entity.setShow_description_in_role_list(cursor.isNull(offset + 28) ? null : cursor.getInt(offset + 28));
        entity.setDisable_work_circle(cursor.isNull(offset + 29) ? null : cursor.getInt(offset + 29));
        entity.setWork_circle_title(cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30));
        entity.setDisable_address_book(cursor.isNull(offset + 31) ? null : cursor.getInt(offset + 31));
        entity.setDisable_app_center(cursor.isNull(offset + 32) ? null : cursor.getInt(offset + 32));
        entity.setDisable_taskmsg(cursor.isNull(offset + 33) ? null : cursor.getInt(offset + 33));
        entity.setApp_center_title(cursor.isNull(offset + 34) ? null : cursor.getString(offset + 34));
        entity.setApp_center_url(cursor.isNull(offset + 35) ? null : cursor.getString(offset + 35));
        entity.setClient_view_title_bgcolor(cursor.isNull(offset + 36) ? null : cursor.getString(offset + 36));
        entity.setClient_button_bgcolor(cursor.isNull(offset + 37) ? null : cursor.getString(offset + 37));
        entity.setShow_app_center_banner(cursor.isNull(offset + 38) ? null : cursor.getInt(offset + 38));
        entity.setApp_center_banner_height(cursor.isNull(offset + 39) ? null : cursor.getInt(offset + 39));
        entity.setNewTaskMsgCount(cursor.isNull(offset + 40) ? null : cursor.getInt(offset + 40));
        entity.setBanners(cursor.isNull(offset + 41) ? null : cursor.getString(offset + 41));
        entity.setDisable_chpwd(cursor.isNull(offset + 42) ? null : cursor.getInt(offset + 42));
        entity.setHide_about(cursor.isNull(offset + 43) ? null : cursor.getInt(offset + 43));
        entity.setDisable_msg_center(cursor.isNull(offset + 44) ? null : cursor.getInt(offset + 44));
        entity.setAppcenter_netdisk(cursor.isNull(offset + 45) ? null : cursor.getInt(offset + 45));
        entity.setBottom_mail(cursor.isNull(offset + 46) ? null : cursor.getInt(offset + 46));
        entity.setAppslastupdate(cursor.isNull(offset + 47) ? null : new Date(cursor.getLong(offset + 47)));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(Local_user entity, long rowId) {
        return entity.getId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Local_user entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }

}
