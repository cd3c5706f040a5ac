package com.priberel.taskmsg.push;

import android.widget.EditText;

import com.priberel.taskmsg.AppDriver;
import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.im.IMPackage;
import com.priberel.taskmsg.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PushReaderTest {

    /** The IM server's answer arrives in pieces that cut the head and the body; PushReader puts it back together. */
    @Test
    public void packetSplitAcrossReadsIsReassembled() throws Exception {
        AppDriver.resetDatabases();
        final AppDriver driver = new AppDriver();
        MeansApplication app = (MeansApplication) driver.app();
        final ServerSocket server = new ServerSocket(app.getImServerPort());
        try {
            driver.service = Robolectric.buildService(CoreService.class).create().get();
            Thread peer = new Thread(new Runnable() {
                public void run() {
                    try (Socket s = server.accept()) {
                        DataInputStream in = new DataInputStream(s.getInputStream());
                        byte[] head = new byte[4];
                        in.readFully(head);
                        in.readFully(new byte[(head[1] & 0xff) << 16 | (head[2] & 0xff) << 8 | (head[3] & 0xff)]);
                        byte[] p = IMPackage.encode(1, "{\"type\":\"loginRet\",\"code\":12,\"message\":\"拆开的包\"}"
                                .getBytes(StandardCharsets.UTF_8));
                        OutputStream out = s.getOutputStream();
                        for (int[] cut : new int[][]{{0, 2}, {2, 9}, {9, p.length}}) {
                            out.write(Arrays.copyOfRange(p, cut[0], cut[1]));
                            out.flush();
                            Thread.sleep(300);
                        }
                        Thread.sleep(2000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            peer.start();
            LoginActivity login = driver.open(LoginActivity.class, null);
            ((EditText) login.findViewById(R.id.edit_orgcode)).setText("demo");
            ((EditText) login.findViewById(R.id.edit_loginname)).setText("zhangsan");
            ((EditText) login.findViewById(R.id.edit_password)).setText("123456");
            login.findViewById(R.id.btn_login).performClick();
            assertTrue(driver.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return "拆开的包".equals(ShadowToast.getTextOfLatestToast());
                }
            }, 15000));
        } finally {
            driver.stop();
            server.close();
        }
    }
}
