package com.priberel.taskmsg;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.priberel.taskmsg.push.CoreService;
import com.priberel.taskmsg.ui.LoginActivity;
import com.priberel.taskmsg.ui.TaskmsgActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import taskmsgserver.TaskMsgServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app under Robolectric as Android would: the backend replacement, the application, CoreService
 * (created as the host would, since Robolectric does not create started services), and the screens from the launcher.
 */
public class AppDriver {
    public TaskMsgServer server;
    public CoreService service;

    public AppDriver start() throws Exception {
        resetDatabases();
        server = new TaskMsgServer().start();
        service = Robolectric.buildService(CoreService.class).create().get();
        return this;
    }

    /** DBHelper keeps its sessions in static fields, which outlive one test's application in Robolectric's sandbox. */
    public static void resetDatabases() throws Exception {
        keepCrashesInTheTest();
        for (String name : new String[]{"session", "pushSession"}) {
            java.lang.reflect.Field f = com.priberel.taskmsg.util.DBHelper.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        // FileProvider caches its roots statically too, and the external storage is a new folder in each test
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // bind them to this test's application at once, before a thread left from an earlier test opens its files
        com.priberel.taskmsg.util.DBHelper.getSession(RuntimeEnvironment.getApplication(), false);
        com.priberel.taskmsg.util.DBHelper.getPushSession(RuntimeEnvironment.getApplication(), false);
    }

    /** Ends as a user logging out would, so that threads left from this test find no user to log in again with (they would
     * reach the next test's server and service, which share the ports and the broadcasts); the ports are freed in any case. */
    public void stop() {
        try {
            ((MeansApplication) app()).logout(false, null);
        } finally {
            if (service != null)
                service.onDestroy();
            if (server != null)
                server.stop();
        }
    }

    /**
     * The app's CrashHandler reports an uncaught exception to the server and calls System.exit when that fails,
     * which would end the whole test JVM: here the exception is printed and the test goes on to its assertions.
     */
    public static void keepCrashesInTheTest() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                e.printStackTrace();
            }
        });
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (broadcasts, handler posts) until the condition holds or the timeout passes; its clock
     * moves on with the time waited, so delayed posts (e.g. CoreService's send queue) run too. */
    public boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.call())
                return true;
            Thread.sleep(50);
        }
        return false;
    }

    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    public <T extends Activity> T open(Class<T> cls, Intent intent) {
        keepCrashesInTheTest();
        ActivityController<T> c = Robolectric.buildActivity(cls, intent == null ? new Intent(app(), cls) : intent).setup();
        opened.add(c);
        return c.get();
    }

    /** The launcher; with nobody logged in it sends to the login screen, which logs in with these credentials.
     * Returns the main screen, or null when the login screen stays (its toast tells why). */
    public TaskmsgActivity login(String org, String name, String password) throws Exception {
        open(TaskmsgActivity.class, null);
        Intent toLogin = shadowOf(app()).getNextStartedActivity();
        LoginActivity login = open(LoginActivity.class, toLogin);
        ((EditText) login.findViewById(R.id.edit_orgcode)).setText(org);
        ((EditText) login.findViewById(R.id.edit_loginname)).setText(name);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        ShadowToast.reset();
        login.findViewById(R.id.btn_login).performClick();
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(app()).getNextStartedActivity();
                return next[0] != null || ShadowToast.getTextOfLatestToast() != null;
            }
        }, 30000);
        if (next[0] == null || !TaskmsgActivity.class.getName().equals(next[0].getComponent().getClassName()))
            return null;
        return open(TaskmsgActivity.class, next[0]);
    }

    /** The texts of each row of a list, as its adapter draws them. */
    public static List<String> rows(ListAdapter adapter, ViewGroup parent) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            rows.add(texts(adapter.getView(i, null, parent)));
        return rows;
    }

    public static String texts(View v) {
        if (v instanceof TextView)
            return ((TextView) v).getText().toString().trim();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = ((ViewGroup) v).getChildAt(i);
                String t = c.getVisibility() == View.VISIBLE ? texts(c) : "";
                if (t.length() > 0)
                    sb.append(sb.length() > 0 ? " | " : "").append(t);
            }
        return sb.toString();
    }

    /** Logs the current user out (as the drawer does) and logs in as another user through the login screen. */
    public TaskmsgActivity switchUser(String org, String name, String password) throws Exception {
        ((MeansApplication) app()).logout(false, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Android destroys the screens logout finished (their receivers go with them); Robolectric leaves that to us
        for (ActivityController<?> c : opened)
            if (c.get().isFinishing() && !c.get().isDestroyed())
                c.pause().stop().destroy();
        while (shadowOf(app()).getNextStartedActivity() != null)
            ;
        ShadowToast.reset();
        return login(org, name, password);
    }

    /** What the viewer that an ACTION_VIEW Intent starts reads at its location (FileProvider's content://). */
    public byte[] read(android.net.Uri uri) throws Exception {
        try (java.io.InputStream in = app().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /** Taps the app centre tile with this name and returns the Intent it starts. */
    public Intent openApp(TaskmsgActivity main, final String name) throws Exception {
        ((RadioButton) main.findViewById(R.id.rb_more)).setChecked(true);
        final GridView[] grid = new GridView[1];
        final int[] at = {-1};
        waitFor(() -> {
            for (android.app.Fragment f : main.getFragmentManager().getFragments())
                if (f.isVisible() && f.getView() != null && f.getView().findViewById(R.id.grid_more) != null) {
                    grid[0] = (GridView) f.getView().findViewById(R.id.grid_more);
                    List<String> tiles = rows(grid[0].getAdapter(), grid[0]);
                    for (int i = 0; i < tiles.size(); i++)
                        if (tiles.get(i).contains(name))
                            at[0] = i;
                }
            return at[0] >= 0;
        }, 10000);
        grid[0].performItemClick(grid[0].getAdapter().getView(at[0], null, grid[0]), at[0], at[0]);
        return shadowOf(app()).getNextStartedActivity();
    }
}
