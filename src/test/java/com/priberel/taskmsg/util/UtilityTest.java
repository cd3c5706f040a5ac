package com.priberel.taskmsg.util;

import android.os.Looper;

import com.google.gson.Gson;
import com.priberel.taskmsg.MeansApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    /** The server's JSON as hundreds of call sites cast it: objects as HashMap, arrays as Object[], whole numbers as Integer/Long. */
    @Test
    @SuppressWarnings("unchecked")
    public void gsonReadsMapsArraysAndNumbersAsTheCallersCastThem() {
        MeansApplication app = (MeansApplication) RuntimeEnvironment.getApplication();
        Gson gson = Utility.CreateGson();
        HashMap<String, Object> map = gson.fromJson("{\"code\":0,\"big\":12345678901,\"rate\":0.5,"
                + "\"di\":{\"used\":\"1M\"},\"deps\":[[1,\"d1\",\"研发部\",0,[2,3],[]]]}", app.mapTypeToken);
        assertEquals(Integer.valueOf(0), map.get("code"));
        assertEquals("0", map.get("code").toString());
        assertEquals(Long.valueOf(12345678901L), map.get("big"));
        assertEquals(0.5, (Double) map.get("rate"), 0);
        assertEquals("1M", ((HashMap<String, Object>) map.get("di")).get("used"));
        Object[] dep = (Object[]) ((Object[]) map.get("deps"))[0];
        assertEquals("研发部", dep[2]);
        assertArrayEquals(new Object[]{2, 3}, (Object[]) dep[4]);
        assertTrue(gson.toJson(map).contains("\"研发部\""));
    }

    @Test
    public void checksInputByType() {
        assertTrue(Utility.isCheck("mobile", "13800000001"));
        assertTrue(!Utility.isCheck("mobile", "1380000"));
        assertTrue(Utility.isCheck("email", "a.b@demo.com"));
        assertTrue(!Utility.isCheck("email", "a.b@"));
    }

    /** A toast from a worker thread (ApplicationHelper runs a message loop there for it) lets the thread go on once the toast is gone. */
    @Test
    public void toastFromAWorkerThreadLetsTheThreadGoOn() throws Exception {
        Thread worker = new Thread(() -> ApplicationHelper.toastShort(RuntimeEnvironment.getApplication(), "已保存"));
        worker.start();
        for (int i = 0; i < 100 && worker.isAlive(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(!worker.isAlive());
    }
}
