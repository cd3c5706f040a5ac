/*
 * Shows a screen from which the user opens the phone's own settings pages for this app:
 * auto-start, notification listener access, app permissions, background protection and a
 * hidden-app power setting. The manufacturer string read in onCreate is kept in osName. It decides
 * which of two layout sections is shown and which intent each click handler tries. Each handler
 * first tries a vendor-specific intent. If startActivity throws, it falls back to another settings
 * page, usually the standard app details page, or shows an alert whose button opens a web search
 * built from a vendor label and the setting's name.
 */
package com.priberel.taskmsg.ui.set;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.DeviceHelper;
import com.priberel.taskmsg.util.Utility;

import java.io.File;
import java.io.IOException;

/**
 * 程序所需权限设置界面
 */
public class SetPermissionsActivity extends BaseActivity {

    /**
     * Set once in onCreate. Most branches compare it with exact, case-sensitive equals against
     * fixed manufacturer strings; only onBaohuClick upper-cases it for its first check.
     */
    private String osName;
    /**
     * Only one of this section and ll_baohu is made visible in onCreate, chosen by the
     * manufacturer check.
     */
    private LinearLayout ll_shenyin;
    private LinearLayout ll_baohu;
    private Handler handler;

    /**
     * Builds the screen, picks the visible section from the manufacturer, and creates a file in
     * internal storage.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_permissions);
        ((TextView) findViewById(R.id.txt_title)).setText("检查所需权限");
        ((Button) findViewById(R.id.btn_ok)).setVisibility(View.GONE);
        handler = new Handler();

        // osName must be assigned before any click handler runs, because several branches call
        // equals or toUpperCase on it directly.
        osName = DeviceHelper.GetDeviceManufacturer();
        ll_shenyin = (LinearLayout) findViewById(R.id.ll_mi_shenyin);
        ll_baohu = (LinearLayout) findViewById(R.id.ll_baohu);
        // The manufacturer named in this first check gets the hidden-app section; every other
        // value, including null, gets the protected-app section.
        if ("Xiaomi".equals(osName)) {
            ll_shenyin.setVisibility(View.VISIBLE);
        } else {
            ll_baohu.setVisibility(View.VISIBLE);
        }

        // getFilesDir is the app's private internal directory, so no storage permission is
        // involved in the file created below.
        File cacheDir = getFilesDir();
        String testPath=cacheDir.toString();

        File f=new File(testPath,"test_permissions");
        try {
            // createNewFile returns false without throwing when the file already exists. Only an
            // IOException is caught and logged, so onCreate finishes either way.
            f.createNewFile();
        } catch (IOException e) {
            Utility.DebugError(e);
        }
    }

    /**
     * 返回上一界面
     */
    private void goBack() {
        // The toolbar back button and the back key both route here, so any cleanup added before
        // finish applies to both.
        finish();
    }

    /**
     * 导航栏按钮事件
     * @param v
     */
    public void onToolButtonClick(View v) {
        // Only the back button id is handled; clicks from any other view passed here are ignored.
        if (v.getId() == R.id.btn_back) {
            goBack();
        }
    }

    @Override
    public void onBackKey() {
        goBack();
    }

    /**
     * 设置自启动
     * @param v
     */
    public void onAutoStartupClick(View v) {
        // Each branch starts a vendor auto-start screen. ActivityNotFoundException is a
        // RuntimeException, so catch (Exception) receives it when the screen is absent and runs
        // that branch's fallback.
        if ("Xiaomi".equals(osName)) {
            try {
                Intent intent = new Intent();
                intent.setAction("miui.intent.action.OP_AUTO_START");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
            } catch (Exception ex) {
                Utility.DebugError(ex);
                // The message contains "自启动", so onMiUiOhter picks its
                // BackgroundApplicationsManager component.
                onMiUiOhter("设置自启动");
            }
        } else if ("HUAWEI".equals(osName)) {
            try {
                Intent intent = new Intent();
                intent.setAction("huawei.intent.action.HSM_BOOTAPP_MANAGER");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception ex) {
                Utility.DebugError(ex);
                // A one-element array lets the anonymous listener write a flag that this method
                // reads, since captured locals must be effectively final.
                final boolean[] ok = {false};
                ApplicationHelper.Alert(this, "暂时不能自动打开设置界面，请在权限管理中自行设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // gotoHuaweiPermission catches its own failure and calls
                        // gotoOtherPermission, so this catch runs only if that fallback throws as
                        // well.
                        try {
                            gotoHuaweiPermission();
                            ok[0] = true;
                        } catch (Exception ex) {
                            Utility.DebugError(ex);
                        }
                    }
                });
                // This flag is read as soon as the first Alert call returns. It is true only if
                // that alert's listener has already run and its call returned without throwing.
                if (!ok[0]) {
                    ApplicationHelper.Alert(this, "暂时不能自动打开设置界面，将转到互联网查找", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                searchWeb("华为", "设置自启动");
                            } catch (Exception ex) {
                                Utility.DebugError(ex);
                            }
                        }
                    });
                }
            }
        } else if ("Meizu".equals(osName)) {
            try {
                // gotoMeizuPermission handles its own failure by opening the app details page, so
                // this alert appears only when that fallback also throws.
                gotoMeizuPermission();
            } catch (Exception ex) {
                Utility.DebugError(ex);
                ApplicationHelper.Alert(this, "暂时不能自动打开设置界面，将转到互联网查找", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        searchWeb("魅族", "设置自启动");
                    }
                });
            }
        } else if ("LeTV".equals(osName) || "LeMobile".equals(osName)) {
            try {
                // The same action string is used again in the final else branch for unlisted
                // manufacturers.
                String ACTION_PERMISSION_AUTOBOOT = "com.letv.android.permissionautoboot";
                Intent intent = new Intent(ACTION_PERMISSION_AUTOBOOT);
                startActivity(intent);
            } catch (Exception ex) {
                Utility.DebugError(ex);
                ApplicationHelper.Alert(this, "暂时不能自动打开设置界面，将转到互联网查找", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        searchWeb("乐视手机", "设置自启动");
                    }
                });
            }
        } else if ("OPPO".equals(osName)) {
            try {
                Intent intent = new Intent();
                // Targets an explicit package and activity class, so it fails with an exception
                // when that package or class is not installed.
                ComponentName comp = new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity");
                intent.setComponent(comp);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception ex) {
                Utility.DebugError(ex);
                ApplicationHelper.Alert(this, "暂时不能自动打开设置界面，将转到互联网查找", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        searchWeb("OPPO手机", "设置自启动");
                    }
                });
            }
        } else if ("LENOVO".equals(osName)) {
            try {
                // This branch opens the standard app details page rather than a dedicated
                // auto-start screen.
                gotoOtherPermission();
            } catch (Exception ex) {
                Utility.DebugError(ex);
                ApplicationHelper.Alert(this, "暂时不能自动打开设置界面，将转到互联网查找", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        searchWeb("联想手机", "设置自启动");
                    }
                });
            }
        } else {
            try {
                String ACTION_PERMISSION_AUTOBOOT = "com.letv.android.permissionautoboot";
                Intent intent = new Intent(ACTION_PERMISSION_AUTOBOOT);
                startActivity(intent);
            } catch (Exception ex) {
                Utility.DebugError(ex);
                ApplicationHelper.Alert(this, "暂时不能自动打开设置界面，将转到互联网查找", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For unlisted manufacturers the raw osName is used as the search's vendor
                        // label.
                        searchWeb(osName, "设置自启动");
                    }
                });
            }
        }
    }

    /**
     * 设置通知使用权限
     * @param v
     */
    public void onNotifyClick(View v) {
        try {
            // The platform's notification listener settings action. If it fails, only the
            // manufacturer in the first check gets a fallback; on other devices the failure is
            // just logged.
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            startActivity(intent);
        } catch (Exception ex) {
            Utility.DebugError(ex);
            if ("Xiaomi".equals(osName)) {
                // "通知使用权限" contains "通知", so onMiUiOhter chooses the NotificationCustomSettings
                // component.
                onMiUiOhter("通知使用权限");
            }
        }
    }

    /**
     * 设置运行权限
     * @param v
     */
    public void onOtherClick(View v) {
        if ("Xiaomi".equals(osName)) {
            try {
                // gotoMiuiPermission ends in gotoOtherPermission on any failure, so this catch
                // runs only when that last fallback throws too.
                gotoMiuiPermission();
            } catch (Exception ex) {
                Utility.DebugError(ex);
                // "应用权限管理" contains "权限管理", which is the first keyword onMiUiOhter tests, so
                // PermManageActivity is chosen.
                onMiUiOhter("应用权限管理");
            }
        } else if ("HUAWEI".equals(osName)) {
            try {
                gotoHuaweiPermission();
            } catch (Exception ex) {
                Utility.DebugError(ex);
                ApplicationHelper.Alert(this, "暂时不能自动打开设置界面，将转到互联网查找", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        searchWeb("华为", "应用权限管理");
                    }
                });
            }
        } else if ("Meizu".equals(osName)) {
            try {
                gotoMeizuPermission();
            } catch (Exception ex) {
                Utility.DebugError(ex);
                ApplicationHelper.Alert(this, "暂时不能自动打开设置界面，将转到互联网查找", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        searchWeb("魅族", "应用权限管理");
                    }
                });
            }
        } else if ("LeTV".equals(osName) || "LeMobile".equals(osName)) {
            try {
                gotoOtherPermission();
            } catch (Exception ex) {
                Utility.DebugError(ex);
                ApplicationHelper.Alert(this, "暂时不能自动打开设置界面，将转到互联网查找", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        searchWeb("乐视手机", "应用权限管理");
                    }
                });
            }
        } else if (osName.equals("OPPO")) {
            try {
                gotoOppoPermission();
            } catch (Exception ex) {
                Utility.DebugError(ex);
                ApplicationHelper.Alert(this, "暂时不能自动打开设置界面，将转到互联网查找", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        searchWeb("OPPO手机", "应用权限管理");
                    }
                });
            }
        } else {
            try {
                // Unlisted manufacturers go straight to the standard app details page for this
                // package.
                gotoOtherPermission();
            } catch (Exception ex) {
                Utility.DebugError(ex);
                ApplicationHelper.Alert(this, "暂时不能自动打开设置界面，将转到互联网查找", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        searchWeb(osName, "应用权限管理");
                    }
                });
            }
        }
    }

    /**
     * 设置神隐模式
     * @param v
     */
    public void onShenyinClick(View v) {
        try {
            // MAIN plus LAUNCHER with an explicit component starts the power manager's hidden-app
            // screen directly.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            ComponentName comp = new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsContainerManagementActivity");
            intent.setComponent(comp);
            startActivity(intent);
        } catch (Exception ex) {
            Utility.DebugError(ex);
            // "神隐模式" contains "神隐", which selects SelectAutoRunApplicationActivity.
            onMiUiOhter("神隐模式");
        }
    }

    /**
     * 小米设置界面
     * @param message
     */
    private void onMiUiOhter(String message) {
        // Picks a component by keyword; the first match wins. For example "应用权限管理" stops at the
        // "权限管理" test. Every message passed in by this class contains one of the four keywords, so
        // comp is set for each of them.
        try {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName comp = null;
            if (message.contains("权限管理")) {
                comp = ComponentName.unflattenFromString("com.android.settings/com.miui.securitycenter.permission.PermManageActivity");
            }
            else if (message.contains("通知")) {
                comp = ComponentName.unflattenFromString("com.android.systemui/.settings.NotificationCustomSettings");
            }
            else if (message.contains("神隐")) {
                comp = ComponentName.unflattenFromString("com.android.settings/com.miui.securitycenter.power.SelectAutoRunApplicationActivity");
            }
            else if (message.contains("自启动")) {
                comp = ComponentName.unflattenFromString("com.android.settings/com.miui.securitycenter.power.BackgroundApplicationsManager");
            }
            // If no keyword matched, comp stays null and the intent names no component.
            intent.setComponent(comp);
            startActivity(intent);
        } catch (Exception ex) {
            Utility.DebugError(ex);
            // Any failure here, including a missing component, falls through to the web-search
            // alert with a fixed vendor label and the original message as the search topic.
            onAler("小米", message);
        }
    }

    /**
     * 设置受保护应用
     * @param v
     */
    public void onBaohuClick(View v) {
        // Upper-casing makes this test case-insensitive and a substring match, so a mixed-case
        // manufacturer string also matches here, unlike the exact checks elsewhere.
        if (osName.toUpperCase().contains("HUAWEI")) {
            try {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("huawei.intent.action.HSM_PROTECTED_APPS");
                startActivity(intent);
            } catch (Exception ex) {
                Utility.DebugError(ex);
                ApplicationHelper.Alert(this, "暂时不能自动打开设置界面，将转到互联网查找", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        searchWeb("华为", "受保护应用");
                    }
                });
            }
        } else if (osName.equals("OPPO")) {
            try {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ComponentName comp = new ComponentName("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerAppsBgSetting");
                intent.setComponent(comp);
                startActivity(intent);
            } catch (Exception ex) {
                Utility.DebugError(ex);
                ApplicationHelper.Alert(this, "暂时不能自动打开设置界面，将转到互联网查找", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        searchWeb("OPPO手机", "受保护应用");
                    }
                });
            }
        } else {
            // Other manufacturers get no vendor intent and no alert; the web search opens at once.
            searchWeb(osName, "后台受保护");
        }
    }

    /**
     * 进入手机系统应用权限设置界面
     */
    private void gotoOtherPermission() {
        // Nothing here is caught, so a failed startActivity propagates to the caller. The callers'
        // catch blocks depend on this to show their search alerts.
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The two conditions cover every integer, so exactly one branch runs. With SDK 21, for
        // example, the intent uses the details-settings action with data "package:" plus this
        // app's package name.
        if (Build.VERSION.SDK_INT >= 9) {
            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            localIntent.setData(Uri.fromParts("package", getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= 8) {
            // The older path names the InstalledAppDetails class explicitly and passes the package
            // name as an extra instead of a data URI.
            localIntent.setAction(Intent.ACTION_VIEW);
            localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            localIntent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
        }
        startActivity(localIntent);
    }

    /**
     * 进入小米系统应用权限设置界面
     */
    private void gotoMiuiPermission() {
        try {
            // The outer intent i is started at the end, after one of the inner intents has been
            // started.
            Intent i = new Intent("miui.intent.action.APP_PERM_EDITOR");
            try {
                Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                // Targets the security center's permission editor and passes this package through
                // the "extra_pkgname" extra.
                localIntent.setClassName("com.miui.securitycenter",
                        "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                localIntent.putExtra("extra_pkgname", getPackageName());
                startActivity(localIntent);
            } catch (ActivityNotFoundException localActivityNotFoundException) { // 否则跳转到应用详情
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
            // Carries the same action and extra as the inner intent but no class name, so the
            // system resolves it by action alone. If that fails, the outer catch opens the app
            // details page.
            i.putExtra("extra_pkgname", getPackageName());
            startActivity(i);
        } catch (Exception localException) {
            Utility.DebugError(localException);
            gotoOtherPermission();
        }
    }

    /**
     * 进入魅族系统应用权限设置界面
     */
    private void gotoMeizuPermission() {
        try {
            Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The package name is written as a literal rather than taken from getPackageName.
            intent.putExtra("packageName", "com.priberel.taskmsg");
            startActivity(intent);
        } catch (Exception localException) {
            Utility.DebugError(localException);
            gotoOtherPermission();
        }
    }

    private void onBackRunClick(View v) {

    }

    /**
     * 华为设置界面
     */
    private void gotoHuaweiPermission() {
        // Opens the vendor permission manager by explicit component. Callers see an exception only
        // if gotoOtherPermission, the fallback, throws as well.
        try {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName comp = new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity");//华为权限管理
            intent.setComponent(comp);
            startActivity(intent);
        } catch (Exception e) {
            Utility.DebugError(e);
            gotoOtherPermission();
        }
    }

    /**
     * OPPO设置界面
     */
    private void gotoOppoPermission() {
        // Same pattern as the other vendor helpers: an explicit component, then the app details
        // page on any failure.
        try {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName comp = new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.singlepage.PermissionSinglePageActivity");//OPPO权限管理
            intent.setComponent(comp);
            startActivity(intent);
        } catch (Exception ex) {
            Utility.DebugError(ex);
            gotoOtherPermission();
        }
    }

    /**
     * 对话框提示
     * @param os
     * @param type
     */
    private void onAler(final String os, final String type) {
        // The search starts only when the alert's button is clicked; os and type are final so the
        // anonymous listener can capture them.
        ApplicationHelper.Alert(this, "暂时不能自动打开设置界面，将转到互联网查找", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                searchWeb(os, type);
            }
        });
    }

    /**
     * 调用默认搜索浏览器查询相关信息
     * @param os
     * @param type
     */
    private void searchWeb(String os, String type) {
        // The query is built by joining os, a space and type after "word=". For example,
        // searchWeb(osName, "后台受保护") searches the manufacturer string followed by "后台受保护".
        // startActivity is not wrapped here, so a failure reaches the caller.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse("https://m.baidu.com/s?word=" + os + " " + type);
        intent.setData(content_url);
        startActivity(intent);
    }

}
