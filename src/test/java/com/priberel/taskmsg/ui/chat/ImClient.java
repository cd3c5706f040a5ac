package com.priberel.taskmsg.ui.chat;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Another seeded user's client, as a plain socket speaking the IM protocol (1 type byte + 3-byte big-endian
 * length + UTF-8 JSON), HTTP for its pulls, and the file socket for chat files. */
public class ImClient implements AutoCloseable {
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    public final String sessionId;

    public ImClient(String loginname, String password) throws Exception {
        socket = new Socket("127.0.0.1", 18081);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8)))
            md5.append(String.format("%02x", b & 0xff));
        String ret = send("{\"app\":\"sys\",\"service\":\"login\",\"orgcode\":\"demo\",\"loginname\":\"" + loginname
                + "\",\"password\":\"" + md5 + "\",\"clientType\":\"pc\"}");
        int i = ret.indexOf("\"sessionId\":\"") + 13;
        if (!ret.contains("\"code\":0") || i < 13)
            throw new IllegalStateException(ret);
        sessionId = ret.substring(i, ret.indexOf('"', i));
    }

    /** Sends a request on the IM socket and returns the server's reply (pushes such as newMsgNotify are skipped). */
    public String send(String json) throws Exception {
        out.write(frame(json));
        out.flush();
        while (true) {
            String r = read(in);
            if (!r.contains("newMsgNotify") && !r.contains("orgChange"))
                return r;
        }
    }

    /** A sys service over HTTP with this client's session. */
    public String http(String service, String args) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/TaskMsgService").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"app\":\"sys\",\"service\":\"" + service + "\",\"sessionId\":\"" + sessionId + "\""
                + (args.isEmpty() ? "" : "," + args) + "}").getBytes(StandardCharsets.UTF_8));
        return new String(readAll(c.getInputStream()), StandardCharsets.UTF_8);
    }

    /** Chat file upload on the file socket; returns the server's result line. */
    public String sendFile(int receiverId, String fileName, String fileType, byte[] bytes) throws Exception {
        try (Socket s = new Socket("127.0.0.1", 18082)) {
            s.getOutputStream().write(frame("{\"app\":\"sys\",\"service\":\"sendFile\",\"sessionId\":\"" + sessionId
                    + "\",\"receiverId\":" + receiverId + ",\"fileName\":\"" + fileName + "\",\"fileSize\":" + bytes.length
                    + ",\"fileType\":\"" + fileType + "\",\"seconds\":0,\"fileCode\":\"\"}"));
            InputStream fin = s.getInputStream();
            if (!line(fin).equals("ok"))
                throw new IllegalStateException("upload refused");
            s.getOutputStream().write(bytes);
            return line(fin);
        }
    }

    /** Chat file download on the file socket. */
    public byte[] receiveFile(int msgId) throws Exception {
        try (Socket s = new Socket("127.0.0.1", 18082)) {
            s.getOutputStream().write(frame("{\"app\":\"sys\",\"service\":\"receiveFile\",\"sessionId\":\"" + sessionId
                    + "\",\"id\":" + msgId + ",\"start\":0,\"thumbnail\":0}"));
            InputStream fin = s.getInputStream();
            String head = line(fin);
            if (!head.contains("\"code\":0"))
                throw new IllegalStateException(head);
            s.getOutputStream().write(0);
            return readAll(fin);
        }
    }

    public void close() throws Exception {
        socket.close();
    }

    private static byte[] frame(String json) {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        byte[] f = new byte[body.length + 4];
        f[0] = 1;
        f[1] = (byte) (body.length >>> 16);
        f[2] = (byte) (body.length >>> 8);
        f[3] = (byte) body.length;
        System.arraycopy(body, 0, f, 4, body.length);
        return f;
    }

    private static String read(DataInputStream in) throws Exception {
        byte[] head = new byte[4];
        in.readFully(head);
        byte[] body = new byte[(head[1] & 0xff) << 16 | (head[2] & 0xff) << 8 | (head[3] & 0xff)];
        in.readFully(body);
        return new String(body, StandardCharsets.UTF_8);
    }

    private static String line(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read())
            b.write(c);
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            b.write(buf, 0, n);
        return b.toByteArray();
    }
}
