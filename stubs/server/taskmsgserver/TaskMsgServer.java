package taskmsgserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Replacement for the TaskMsg backend, which can't be had: a small working server speaking the app's protocols
 * so the app can log in and work against this machine. It keeps all state in memory, seeded
 * from seed.json beside this file (one org with departments, roles, users, apps, banners), and computes every
 * answer from that state and earlier requests.
 * <ul>
 * <li>HTTP (default port 18080): POST /TaskMsgService JSON services, POST /TaskMsgUpload, GET /TaskMsgDownload;</li>
 * <li>IM socket (18081): 1 type byte + 3-byte big-endian length + UTF-8 JSON; login, heartbeat, quit, chat, pushes;</li>
 * <li>file socket (18082): chat files and attachments (upload / download with resume);</li>
 * <li>call signalling WebSocket (18083, SignalServer): rooms, offer/answer/ICE relay.</li>
 * </ul>
 * Ports: arguments {@code httpPort imPort filePort [rtcPort]}, or system properties taskmsg.httpPort / taskmsg.imPort /
 * taskmsg.filePort / taskmsg.rtcPort; seed file: system property taskmsg.seed, else the class-path resource taskmsgserver/seed.json,
 * else stubs/server/taskmsgserver/seed.json found from the working directory (or the classes' directory) upwards.
 * In-process: {@code TaskMsgServer s = new TaskMsgServer().start(); ... s.stop();} (each start begins from the seed).
 */
public final class TaskMsgServer {
    public static final int HTTP_PORT = 18080, IM_PORT = 18081, FILE_PORT = 18082, RTC_PORT = 18083;
    static final String SEED_PATH = "stubs/server/taskmsgserver/seed.json";

    private final int httpPort, imPort, filePort;
    private int rtcPort = Integer.getInteger("taskmsg.rtcPort", RTC_PORT);
    private State state;
    private HttpFront http;
    private ImServer im;
    private FileServer files;
    private SignalServer signal;

    public TaskMsgServer() {
        this(Integer.getInteger("taskmsg.httpPort", HTTP_PORT), Integer.getInteger("taskmsg.imPort", IM_PORT),
                Integer.getInteger("taskmsg.filePort", FILE_PORT));
    }

    /** 端口为0时由系统分配（用 getXxxPort() 取实际端口） */
    public TaskMsgServer(int httpPort, int imPort, int filePort) {
        this.httpPort = httpPort;
        this.imPort = imPort;
        this.filePort = filePort;
    }

    public synchronized TaskMsgServer start() throws IOException {
        if (http != null)
            return this;
        if (System.getProperty("java.awt.headless") == null)
            System.setProperty("java.awt.headless", "true");
        state = new State(loadSeed());
        Services services = new Services(state);
        try {
            http = new HttpFront(services, httpPort);
            im = new ImServer(services, imPort);
            files = new FileServer(services, filePort);
            signal = SignalServer.open(rtcPort);
        } catch (IOException e) {
            stop();
            throw e;
        }
        return this;
    }

    public synchronized void stop() {
        if (http != null)
            http.stop();
        if (im != null)
            im.stop();
        if (files != null)
            files.stop();
        if (signal != null)
            signal.close();
        http = null;
        im = null;
        files = null;
        signal = null;
    }

    public int getHttpPort() {
        return http.port();
    }

    public int getImPort() {
        return im.port();
    }

    public int getFilePort() {
        return files.port();
    }

    public int getRtcPort() {
        return signal.port();
    }

    /** 信令端口（start 之前设置；0 为由系统分配） */
    public TaskMsgServer rtcPort(int port) {
        rtcPort = port;
        return this;
    }

    /** 当前的内存数据（测试查看用） */
    public State getState() {
        return state;
    }

    static JsonObject loadSeed() throws IOException {
        String path = System.getProperty("taskmsg.seed");
        if (path != null)
            return parse(Files.readAllBytes(new File(path).toPath()));
        try (InputStream in = TaskMsgServer.class.getResourceAsStream("/taskmsgserver/seed.json")) {
            if (in != null)
                return parse(in.readAllBytes());
        }
        File classes = null;
        try {
            classes = new File(TaskMsgServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception ignored) {
        }
        for (File start : new File[]{new File("").getAbsoluteFile(), classes})
            for (File dir = start; dir != null; dir = dir.getParentFile()) {
                File f = new File(dir, SEED_PATH);
                if (f.isFile())
                    return parse(Files.readAllBytes(f.toPath()));
            }
        throw new IOException("seed.json not found (set -Dtaskmsg.seed=PATH)");
    }

    private static JsonObject parse(byte[] bytes) {
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public static void main(String[] args) throws Exception {
        TaskMsgServer s = args.length >= 3
                ? new TaskMsgServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]))
                : new TaskMsgServer();
        if (args.length >= 4)
            s.rtcPort(Integer.parseInt(args[3]));
        s.start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("TaskMsg replacement backend: http " + s.getHttpPort() + ", im " + s.getImPort()
                + ", file " + s.getFilePort() + ", rtc " + s.getRtcPort() + " (org " + s.state.orgString("code") + ")");
        Thread.currentThread().join();
    }
}
