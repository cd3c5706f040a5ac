package com.priberel.taskmsg.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_user;

import java.io.File;
import java.util.HashMap;

/**
 * 用户帮助类
 */
public class UserHelper {

    /**
     * 压缩用户头像
     *
     * @param userId 用户Id
     * @param app    应用
     * @param reqW   宽度
     * @param reqH   高度
     * @return bitmap
     */
    public static Bitmap getUserHeader(int userId, MeansApplication app, int reqW, int reqH) {
        Bitmap bitmap = null;
        try {
            // Map keys are id strings, so the int is turned into a string by concatenating it with
            // "".
            HashMap<String, Object> map = getUserMap(app, userId + "");

            if (map != null) {
                String temPath;
                // The current user's own avatar is cached under their user id rather than a head
                // id, so one file always holds whatever head they last set.
                if (userId == app.getCurrentUser(false).getUser_id()) {
                    temPath = FileHelper.getCacheDir("users/selfHead/") + userId + ".timg";
                } else {
                    temPath = FileHelper.getCacheDir("users/head/") + map.get("head_id") + ".timg";
                }
                File file = new File(temPath);
                if (!file.exists()) {
                    // With no cached file, the bundled drawable is picked by the "sex" entry: only
                    // "0" gives online_0 and any other value gives online_1. A missing "sex" entry
                    // throws, and the catch below handles it.
                    if (map.get("sex").toString().equals("0")) {
                        bitmap = BitmapHelper.compressBitmap(app.getApplicationContext().getResources(), R.drawable.online_0, reqW, reqH);
                    } else {
                        bitmap = BitmapHelper.compressBitmap(app.getApplicationContext().getResources(), R.drawable.online_1, reqW, reqH);
                    }
                } else {
                    bitmap = BitmapHelper.compressBitmap(temPath, reqW, reqH);
                }
            }
        } catch (Exception e) {
            // Failures here, such as a missing map entry or no current user, are only logged,
            // which leaves bitmap null for the fallback below.
            Utility.DebugError(e);
        }
        // Gives a non-null result for an unknown user, a thrown exception or a failed decode: the
        // online_0 drawable scaled to reqW by reqH.
        if (bitmap == null) {
            bitmap = BitmapHelper.compressBitmap(app.getApplicationContext().getResources(), R.drawable.online_0, reqW, reqH);
        }
        return bitmap;
    }

    /**
     * 返回用户头像路径
     */
    public static String getUserHeadPath(Integer userId, MeansApplication app, String headId, String sex) {
        String path = null;
        try {
            HashMap<String, Object> map = getUserMap(app, userId.toString());

            boolean hashd = false;
            // For a user found in neither users nor friends, only the caller's headId and sex are
            // used. A headId of null or "0" means no avatar, a sex of "1" selects the second
            // drawable string, and anything else gives the first.
            if (map == null) {
                if (headId != null && !headId.equals("0")) {
                    String temPath;
                    if (userId.intValue() == app.getCurrentUser(false).getUser_id().intValue()) {
                        temPath = FileHelper.getCacheDir("users/selfHead/") + userId + ".timg";
                    } else {
                        temPath = FileHelper.getCacheDir("users/head/") + headId + ".timg";
                    }
                    File file = new File(temPath);
                    if (file.exists()) {
                        Uri imageUri = Uri.fromFile(file);
                        path = imageUri.toString();
                        hashd = true;
                    }
                }
                if (!hashd && sex != null && sex.toString().equals("1")) {
                    path = "drawable://2130837960";
                    hashd = true;
                }
                if (!hashd) {
                    path = "drawable://2130837959";
                }
                return path;
            }

            int headIdInt = 0;
            // head_id may be held as a String or as the Integer stored below, so it is read
            // through toString; an empty value leaves headIdInt at 0.
            String headIdStr = map.get("head_id").toString();
            if (!TextUtils.isEmpty(headIdStr)) {
                headIdInt = Integer.parseInt(headIdStr);
            }

            //如果用户组织列表中头像ID，比传入的头像ID小，则更新一下，并保存
            if (!TextUtils.isEmpty(headId) && !headId.equals("0")) {
                if (Integer.parseInt(headId) > headIdInt) {
                    headIdInt = Integer.parseInt(headId);
                    map.put("head_id", headIdInt);
                    app.SaveOrgStruct();
                }
            }

            // A head id of 0 means no avatar, so the file check is skipped; for the current user
            // the file name uses userId, and headIdInt only decides whether to look.
            if (headIdInt > 0) {
                String temPath;
                if (userId.intValue() == app.getCurrentUser(false).getUser_id().intValue()) {
                    temPath = FileHelper.getCacheDir("users/selfHead/") + userId + ".timg";
                } else {
                    temPath = FileHelper.getCacheDir("users/head/") + headIdInt + ".timg";
                }
                File file = new File(temPath);
                if (file.exists()) {
                    Uri imageUri = Uri.fromFile(file);
                    path = imageUri.toString();
                    hashd = true;
                }
            }

            if (!hashd) {
                // "sex" is parsed as an int: 0 gives the first drawable string and any other
                // number the second; a non-numeric value throws and ends at the default below.
                int sexInt = Integer.parseInt(map.get("sex").toString());
                if (sexInt == 0) {
                    path = "drawable://2130837959";
                } else {
                    path = "drawable://2130837960";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After an exception path may still be null, so this keeps the result non-empty.
        if (TextUtils.isEmpty(path)) {
            path = "drawable://2130837959";
        }
        return path;
    }

    /**
     * 返回群组头像路径
     *
     * @param headId
     * @return
     */
    public static String getGroupHeadPath(int headId) {
        // A head id of 0, or a group avatar not yet downloaded, both return the same group default
        // drawable string.
        if (headId == 0) {
            return "drawable://2130837961";
        }
        String temPath = FileHelper.getCacheDir("users/groupHead/") + headId + ".timg";
        File file = new File(temPath);
        if (!file.exists()) {
            return "drawable://2130837961";
        }

        Uri imageUri = Uri.fromFile(file);

        String path = imageUri.toString();

        return path;
    }

    /**
     * 返回用户头像路径
     */
    public static String getUserHeadPath(Integer userId, MeansApplication app) {
        // Passing null headId and sex means known users are resolved from their map entry without
        // updating head_id, and unknown users get the first default drawable string.
        return UserHelper.getUserHeadPath(userId, app, null, null);
    }

    /**
     * 根据用户ID，返回用户名称
     *
     * @param userId
     * @param context
     * @param curName 如果用户信息没有找到，直接返回这个名字
     * @return
     */
    public static String getUserNameById(Integer userId, Context context, String curName) {
        // Only a null id returns null; otherwise the result is the found name, curName, or "".
        if (userId == null) {
            return null;
        }
        String result = "";
        try {
            // The current user's name comes from Local_user rather than the org map, so it
            // resolves even when that user is not listed in users.
            if (userId.intValue() == Utility.GetApplication(context).getCurrentUser(false).getUser_id().intValue()) {
                result = Utility.GetApplication(context).getCurrentUser(false).getName();
            } else {
                HashMap<String, Object> map = getUserMap(Utility.GetApplication(context), userId.toString());

                if (map != null) {
                    result = map.get("name").toString();
                } else {
                    // curName is used only for a user found in neither map; if curName is also
                    // null, "" is returned.
                    if (curName != null) {
                        result = curName;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 返回用户姓名列表，用、连接
     *
     * @param userIds
     * @param context
     * @param isNeedYou : 本人如果在列表中，为true时不显示本人
     * @param isShowHim : 本人如果在列表中，是否显示为“您”
     * @return
     */
    public static String getUserNamesByIds(String userIds, Context context, boolean isNeedYou, boolean isShowHim) {
        // Empty tokens from input such as "3,,5" or a trailing comma are skipped by the isEmpty
        // check in the array overload.
        String[] userIdstr = userIds.split(",");

        return getUserNamesByIds(userIdstr, context, isNeedYou, isShowHim);
    }


    /**
     * 返回用户姓名列表，用、连接
     *
     * @param userIdsStr
     * @param context
     * @param isNeedYou 为true时不显示本人
     * @param isShowHim
     * @return
     */
    public static String getUserNamesByIds(String[] userIdsStr, Context context, boolean isNeedYou, boolean isShowHim) {
        // Each name is added with a leading "、", and the first separator is cut off at the end:
        // ids ["3","7"] with names A and B build "、A、B", which becomes "A、B".
        String names = "";
        try {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> users = (HashMap<String, Object>) Utility.GetApplication(context).getOrg().get("users");
            @SuppressWarnings("unchecked")
            HashMap<String, Object> friends = null;
            // friends stays null when the org has no "friends" key, so the current user's name is
            // then looked up in users alone.
            if (Utility.GetApplication(context).getOrg().containsKey("friends")) {
                friends = (HashMap<String, Object>) Utility.GetApplication(context).getOrg().get("friends");
            }

            Local_user user = Utility.GetApplication(context).getCurrentUser(false);

            if (users != null) {
                for (String userId : userIdsStr) {
                    if (!TextUtils.isEmpty(userId)) {
                        // For the current user, isNeedYou true leaves them out; otherwise
                        // isShowHim true adds "您" and false adds their stored name.
                        if (Integer.parseInt(userId) == user.getUser_id()) {
                            if (!isNeedYou) {
                                if (isShowHim) {
                                    names += "、您";
                                } else {
                                    HashMap<String, Object> map2 = null;
                                    if (users.containsKey(userId)) {
                                        map2 = (HashMap<String, Object>) users.get(userId);
                                    } else if (friends != null) {
                                        if (friends.containsKey(userId)) {
                                            map2 = (HashMap<String, Object>) friends.get(userId);
                                        }
                                    }
                                    names += "、" + map2.get("name");
                                }
                            }
                        } else if (users.containsKey(userId)) {
                            HashMap<String, Object> map2 = null;
                            if (users.containsKey(userId)) {
                                map2 = (HashMap<String, Object>) users.get(userId);
                            } else if (friends != null) {
                                if (friends.containsKey(userId)) {
                                    map2 = (HashMap<String, Object>) friends.get(userId);
                                }
                            }
                            names += "、" + map2.get("name");
                        }
                    }
                }
                // Names stays "" when no id matched or the org has no users map.
                if (!names.equals("")) {
                    names = names.substring(1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return names;
    }

    /**
     * @param app
     * @param UserId
     * @return
     * @Description: 获取HashMap 数据
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> getUserMap(MeansApplication app,
                                                     String UserId) {
        // Looks in users first, then in friends only if the org has a "friends" key; the result is
        // null when neither holds the id. An org map with no "users" entry makes this throw.
        HashMap<String, Object> users = (HashMap<String, Object>) app.getOrg().get("users");
        HashMap<String, Object> friends = null;
        //我的好友
        HashMap<String, Object> map = null;
        if (users.containsKey(UserId)) {
            map = (HashMap<String, Object>) users.get(UserId);
        } else if (app.getOrg().containsKey("friends")) {
            friends = (HashMap<String, Object>) app.getOrg().get("friends");
            map = (HashMap<String, Object>) friends.get(UserId);
        }
        return map;
    }


    /**
     * @return
     * @Description: 获取用户头像路径
     */
    public static String getUserHead(Context context, Integer userId,
                                     Integer headId, Integer sex) {
        // Unlike getUserHeadPath, this never reads the org map: the current user goes to
        // gerCurrentUserHead, and everyone else is resolved from the passed headId and sex.
        String ImgPath = "";
        MeansApplication app = Utility.GetApplication(context);
        Local_user user = app.getCurrentUser(false);
        // userId is unboxed here, so a null userId throws.
        if (user.getUser_id().intValue() == userId.intValue()) {
            ImgPath = gerCurrentUserHead(app);
        } else {
            if (headId != null && !headId.toString().equals("0")) {
                String temPath;
                temPath = FileHelper.getCacheDir("users/head/") + headId.toString() + ".timg";

                File file = new File(temPath);
                if (file.exists()) {
                    Uri imageUri = Uri.fromFile(file);
                    ImgPath = imageUri.toString();
                } else {
                    ImgPath = "drawable://2130837959";
                    // Only sex 1 selects the second drawable string; a null or any other value
                    // keeps the first.
                    if (sex != null && sex == 1) {
                        ImgPath = "drawable://2130837960";
                    }
                }

            } else {
                ImgPath = "drawable://2130837959";
                if (sex != null && sex == 1) {
                    ImgPath = "drawable://2130837960";
                }
            }
        }
        return ImgPath;
    }


    /**
     * @Description: 获取当前用户头像路径
     */
    public static String gerCurrentUserHead(MeansApplication app) {
        String headPath = "";
        Local_user user = app.getCurrentUser(false);
        // The current user's avatar file is named by user id, and the fallback drawable comes from
        // Local_user's sex, where 1 selects the second string.
        String temPath = FileHelper.getCacheDir("users/selfHead/") + user.getUser_id() + ".timg";
        File file = new File(temPath);
        if (!file.exists()) {
            headPath = "drawable://2130837959";
            if (user.getSex() != null && user.getSex() == 1) {
                headPath = "drawable://2130837960";
            }
        } else {
            Uri imageUri = Uri.fromFile(file);
            headPath = imageUri.toString();
        }
        return headPath;
    }


    //检查用户头像
    @SuppressWarnings("resource")
    public static void CheckUserHead(Context context, String name, int userId, int headId) throws Exception {

        // The target path matches where the readers look: users/head/ by head id, or
        // users/selfHead/ by user id for the current user, so a download lands where
        // getUserHeadPath finds it.
        MeansApplication app = Utility.GetApplication(context);

        //获取头像存储路径
        String logoFile = FileHelper.getCacheDir("users/head/") + headId + ".timg";

        if (userId == app.getCurrentUser(false).getUser_id()) {
            logoFile = FileHelper.getCacheDir("users/selfHead/") + userId + ".timg";
        }


        File Head = new File(logoFile);
        // When no file exists, attachment headId is downloaded straight into logoFile.
        if (!Head.exists()) {
            Utility.DebugMsg("----------用户 " + name + " 更新头像---------------");
            IMHelper.downloadAttach(app, headId, null, logoFile, "", 0);
        } else {
            Utility.DebugMsg("----------用户 " + name + " 头像已存在---------------");
            Bitmap bmp = null;
            try {
                // Decoding at 100x100 checks that the file is usable; exceptions are swallowed, so
                // any decode failure counts as an incomplete file.
                bmp = MediaHelper.OptimizeBitmap(logoFile, 100, 100);
            } catch (Exception e) {
            }
            if (bmp == null) {
                Utility.DebugMsg("----------用户 " + name + " 头像不完整，重新下载---------------");
                // The broken file is deleted before downloading again, so it cannot be reused, and
                // the download starts after a 300 ms pause.
                Head.delete();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                IMHelper.downloadAttach(app, headId, null, logoFile, "", 0);
            } else {
                // A valid cached file triggers the same broadcast name with an empty payload, so
                // listeners refresh as though a download had just finished.
                BroadcastHelper.getInstance()
                        .sendNativeBroadcast(context,
                                "com.taskmsg.attachmentDownloadFinishById", "");
            }
        }

    }


    //检查群组头像
    @SuppressWarnings("resource")
    public static void CheckGroupHead(Context context, String name, int groupId, int headId) throws Exception {

        // Follows the same check-or-download steps as CheckUserHead, but the file is always under
        // users/groupHead/ named by headId, the path getGroupHeadPath reads.
        MeansApplication app = Utility.GetApplication(context);

        //获取头像存储路径
        String logoFile = FileHelper.getCacheDir("users/groupHead/") + headId + ".timg";

        File Head = new File(logoFile);
        if (!Head.exists()) {
            Utility.DebugMsg("----------群组 " + name + " 更新头像---------------");
            IMHelper.downloadAttach(app, headId, null, logoFile, "", 0);
        } else {
            Utility.DebugMsg("----------群组 " + name + " 头像已存在---------------");
            Bitmap bmp = null;
            try {
                bmp = MediaHelper.OptimizeBitmap(logoFile, 100, 100);
            } catch (Exception e) {
            }
            if (bmp == null) {
                Utility.DebugMsg("----------群组 " + name + " 头像不完整，重新下载---------------");
                Head.delete();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                IMHelper.downloadAttach(app, headId, null, logoFile, "", 0);
            } else {
                BroadcastHelper.getInstance()
                        .sendNativeBroadcast(context,
                                "com.taskmsg.attachmentDownloadFinishById", "");
            }
        }

    }

}
