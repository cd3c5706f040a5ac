package com.priberel.taskmsg.ui.webrtc;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.priberel.taskmsg.AppDriver;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.im.IMPackage;
import com.priberel.taskmsg.ui.TaskmsgActivity;
import com.priberel.taskmsg.ui.chat.ChatActivity;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.SecurityHelper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConverseTest {
    private AppDriver driver = new AppDriver();
    private List<Socket> otherDevices = new ArrayList<Socket>();
    private WebSocketClient otherSignal;
    private String lisiSession;

    @After
    public void tearDown() throws Exception {
        if (otherSignal != null)
            otherSignal.closeBlocking();
        for (Socket otherDevice : otherDevices)
            otherDevice.close();
        driver.stop();
    }

    /** 张三在聊天里发起语音通话；李四在另一台设备上收到邀请，经信令服务器交换 offer/answer，通话接通，李四挂断 */
    @Test
    public void voiceCallGetsThroughTheSignallingServer() throws Exception {
        final ConverseActivity call = zhangsanCallsLisi();

        // 主叫 call 建好房间后，把邀请作为聊天消息发给李四
        JsonObject invite = invitation(lisiSession);
        assertEquals("call_audio", invite.get("appDataType").getAsString());
        String room = invite.get("room").getAsString(), pub = invite.get("pub").getAsString();

        // 李四接听：join，收到 join_ok 后向房间里的张三发 offer，收到张三的 answer
        answerCall(room, pub, "1");
        // 接通：通话界面换成静音/挂断/免提
        assertTrue(driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "免提".equals(((TextView) call.findViewById(R.id.tv_right)).getText().toString())
                        && call.findViewById(R.id.tv_label).getVisibility() == View.GONE;
            }
        }, 10000));

        // 李四挂断：张三收到 quit，通话界面关闭
        otherSignal.send("{\"event\":\"quit\",\"data\":{\"room\":\"" + room + "\"}}");
        assertTrue(driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return call.isFinishing();
            }
        }, 10000));
    }

    /** 张三在群里（角色“所有人”）发起语音通话，选李四；李四在另一台设备上接听后张三这边接通，李四挂断后通话结束 */
    @Test
    public void groupVoiceCallGetsThroughTheSignallingServer() throws Exception {
        driver.start();
        TaskmsgActivity main = driver.login("demo", "zhangsan", "123456");
        lisiSession = otherDeviceLogin("lisi", "123456");

        Intent toChat = new Intent(main, ChatActivity.class);
        toChat.putExtra("groupType", "role");
        toChat.putExtra("groupId", "1");
        toChat.putExtra("groupName", "所有人");
        ChatActivity chat = driver.open(ChatActivity.class, toChat);
        GridView apps = (GridView) chat.findViewById(R.id.gv_apps);
        apps.performItemClick(apps.getAdapter().getView(6, null, apps), 6, 6);
        SelectCallerListActivity select = driver.open(SelectCallerListActivity.class, shadowOf(driver.app()).getNextStartedActivity());
        final ListView members = (ListView) select.findViewById(R.id.lv_attachment);
        assertTrue(driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return members.getAdapter().getCount() == 3;
            }
        }, 5000));
        members.performItemClick(members.getAdapter().getView(1, null, members), 1, 1);
        select.onToolButtonClick(select.findViewById(R.id.btn_more));
        final ConverseGroupActivity call = driver.open(ConverseGroupActivity.class, shadowOf(driver.app()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        JsonObject invite = invitation(lisiSession);
        assertEquals("1,2", invite.get("users").getAsString());
        String room = invite.get("room").getAsString();
        answerCall(room, invite.get("pub").getAsString(), "1");
        assertTrue(driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return call.findViewById(R.id.tv_notice).getVisibility() == View.GONE;
            }
        }, 10000));

        otherSignal.send("{\"event\":\"quit\",\"data\":{\"room\":\"" + room + "\"}}");
        assertTrue(driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return call.isFinishing();
            }
        }, 10000));
    }

    /** 30秒无人接听：主叫取消，被叫收到 quit 消息（同一房间），通话界面关闭 */
    @Test
    public void unansweredCallIsCancelledAfterThirtySeconds() throws Exception {
        final ConverseActivity call = zhangsanCallsLisi();
        String room = invitation(lisiSession, "call").get("room").getAsString();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("无人接听", ((TextView) call.findViewById(R.id.tv_label)).getText().toString());
        assertEquals(room, invitation(lisiSession, "quit").get("room").getAsString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(call.isFinishing());
    }

    /** 李四从另一台设备呼叫张三：张三这边打开被叫的通话界面；通话中王五来电，收到忙线；李四挂断，界面关闭，记为对方已取消 */
    @Test
    public void incomingCallOpensTheCalleeScreen() throws Exception {
        driver.start();
        driver.login("demo", "zhangsan", "123456");
        lisiSession = otherDeviceLogin("lisi", "123456");
        String wangwuSession = otherDeviceLogin("wangwu", "123456");
        callControl(lisiSession, "call", "r1");
        final Intent[] toCall = new Intent[1];
        assertTrue(driver.waitFor(() -> (toCall[0] = shadowOf(driver.app()).getNextStartedActivity()) != null, 10000));
        final ConverseActivity call = driver.open(ConverseActivity.class, toCall[0]);
        assertEquals("邀请你进行语音聊天...", ((TextView) call.findViewById(R.id.tv_label)).getText().toString());

        assertTrue(driver.waitFor(AndroidWebRtcClient::isWebRtcAlive, 10000));
        callControl(wangwuSession, "call", "r2");
        assertEquals("r2", invitation(wangwuSession, "busy").get("room").getAsString());

        callControl(lisiSession, "quit", "r1");
        assertTrue(driver.waitFor(call::isFinishing, 5000));
        assertEquals("[语音通话] 对方已取消", MessageHelper.loadMsgByServerId(toCall[0].getIntExtra("serverId", 0), driver.app()).getContent());
    }

    /** 张三呼叫李四，李四拒绝（同一房间的 quit 消息）：张三不再等待，通话界面当即关闭，聊天里记为对方已拒绝 */
    @Test
    public void rejectedCallEndsTheCallersRinging() throws Exception {
        final ConverseActivity call = zhangsanCallsLisi();
        JsonObject invite = invitation(lisiSession);

        service(lisiSession, "{\"app\":\"sys\",\"service\":\"sendChatMsg\",\"receiverId\":1,\"contentType\":\"quit\",\"content\":"
                + new JsonPrimitive(invite.toString()) + "}");
        assertTrue(driver.waitFor(call::isFinishing, 5000));
        assertEquals("[语音通话] 对方已拒绝", MessageHelper.loadMsgById(call.getIntent().getStringExtra("sendId"), driver.app()).getContent());
    }

    /** 张三登录，在与李四（另一台设备上登录）的聊天里发起语音通话，返回主叫的通话界面 */
    private ConverseActivity zhangsanCallsLisi() throws Exception {
        driver.start();
        TaskmsgActivity main = driver.login("demo", "zhangsan", "123456");
        lisiSession = otherDeviceLogin("lisi", "123456");
        Intent toChat = new Intent(main, ChatActivity.class);
        toChat.putExtra("otherId", "2");
        driver.open(ChatActivity.class, toChat).onConverse("语音");
        ConverseActivity call = driver.open(ConverseActivity.class, shadowOf(driver.app()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return call;
    }

    /** 另一台设备给张三发通话控制消息（contentType 为 call / quit），房间为 room */
    private void callControl(String session, String contentType, String room) throws Exception {
        String cb = "{\"appCode\":\"rtc\",\"appDataType\":\"call_audio\",\"pub\":\"p" + room + "\",\"room\":\"" + room + "\"}";
        service(session, "{\"app\":\"sys\",\"service\":\"sendChatMsg\",\"receiverId\":1,\"contentType\":\"" + contentType
                + "\",\"content\":" + new JsonPrimitive(cb) + "}");
    }

    /** 李四的设备收到的通话邀请（聊天消息，contentType 为 call）的内容 */
    private JsonObject invitation(String session) throws Exception {
        return invitation(session, "call");
    }

    /** 李四的设备收到的通话控制消息（contentType 为 call / quit 等）的内容 */
    private JsonObject invitation(final String session, final String contentType) throws Exception {
        final JsonObject[] invite = new JsonObject[1];
        assertTrue(driver.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                String res = service(session, "{\"app\":\"sys\",\"service\":\"getNewMsg\"}");
                for (JsonElement m : JsonParser.parseString(res).getAsJsonObject().getAsJsonArray("msgs"))
                    if (contentType.equals(m.getAsJsonObject().get("contentType").getAsString()))
                        invite[0] = JsonParser.parseString(m.getAsJsonObject().get("content").getAsString()).getAsJsonObject();
                return invite[0] != null;
            }
        }, 10000));
        return invite[0];
    }

    /** 李四的设备接听：join 房间，join_ok 里是已在房间的人，向 tuid 发 offer，等到对方的 answer */
    private void answerCall(String room, String pub, String tuid) throws Exception {
        final BlockingQueue<JsonObject> got = new LinkedBlockingQueue<JsonObject>();
        otherSignal = new WebSocketClient(new URI("ws://127.0.0.1:18083/")) {
            public void onOpen(ServerHandshake h) {
            }

            public void onMessage(String s) {
                got.add(JsonParser.parseString(s).getAsJsonObject());
            }

            public void onClose(int code, String reason, boolean remote) {
            }

            public void onError(Exception e) {
            }
        };
        assertTrue(otherSignal.connectBlocking());
        otherSignal.send("{\"event\":\"join\",\"data\":{\"room\":\"" + room + "\",\"pub\":\"" + pub + "\",\"clientType\":\"pc\",\"fuid\":\"2\"}}");
        JsonObject joinOk = got.poll(10, TimeUnit.SECONDS);
        assertEquals("join_ok", joinOk.get("event").getAsString());
        assertEquals(tuid, joinOk.getAsJsonObject("data").get("users").getAsString());
        otherSignal.send("{\"event\":\"offer\",\"data\":{\"room\":\"" + room + "\",\"fuid\":\"2\",\"tuid\":\"" + tuid + "\",\"sdp\":{\"type\":\"OFFER\","
                + "\"description\":\"v=0\\r\\no=- 1 2 IN IP4 127.0.0.1\\r\\ns=-\\r\\nt=0 0\\r\\nm=audio 9 UDP/TLS/RTP/SAVPF 111\\r\\na=sendrecv\\r\\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 98\\r\\na=sendrecv\\r\\n\"}}}");
        final JsonObject[] answer = new JsonObject[1];
        assertTrue(driver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                answer[0] = got.poll();
                return answer[0] != null;
            }
        }, 10000));
        assertEquals("answer", answer[0].get("event").getAsString());
        assertEquals(tuid, answer[0].getAsJsonObject("data").get("fuid").getAsString());
        assertTrue(answer[0].getAsJsonObject("data").getAsJsonObject("sdp").get("description").getAsString().contains("m=audio"));
    }

    /** 另一台设备（电脑端）在 IM 连接上登录，返回会话ID */
    private String otherDeviceLogin(String name, String password) throws Exception {
        Socket otherDevice = new Socket("127.0.0.1", 18081);
        otherDevices.add(otherDevice);
        otherDevice.getOutputStream().write(IMPackage.encode(1, ("{\"app\":\"sys\",\"service\":\"login\",\"orgcode\":\"demo\",\"loginname\":\""
                + name + "\",\"password\":\"" + SecurityHelper.EncryptMD5_L32(password) + "\",\"clientType\":\"pc\",\"deviceId\":\"pc\"}")
                .getBytes(StandardCharsets.UTF_8)));
        DataInputStream in = new DataInputStream(otherDevice.getInputStream());
        byte[] head = new byte[4];
        in.readFully(head);
        byte[] body = new byte[(head[1] & 0xff) << 16 | (head[2] & 0xff) << 8 | (head[3] & 0xff)];
        in.readFully(body);
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().get("sessionId").getAsString();
    }

    private static String service(String sessionId, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/TaskMsgService").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(json.replaceFirst("\\{", "{\"sessionId\":\"" + sessionId + "\",").getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
