package com.priberel.taskmsg.im;

import java.util.Arrays;

/**
 * IM数据包：包头4字节（第0字节为包类型，第1~3字节为包体长度，大端序）+ 包体
 * 包类型：1 消息（UTF-8 JSON），2 心跳，3 强制退出
 */
public class IMPackage {
    public static final int HEAD_SIZE = 4;

    // 包体长度最大值（3字节）
    public static final int MAX_BODY_SIZE = 0xffffff;

    /**
     * 打包
     *
     * @param type 包类型
     * @param body 包体，可为null
     * @return 包头+包体
     */
    public static byte[] encode(int type, byte[] body) {
        int len = body == null ? 0 : body.length;
        if (len > MAX_BODY_SIZE) {
            throw new IllegalArgumentException("数据包过长：" + len);
        }

        byte[] buffer = new byte[HEAD_SIZE + len];
        buffer[0] = (byte) type;
        buffer[1] = (byte) (len >>> 16);
        buffer[2] = (byte) (len >>> 8);
        buffer[3] = (byte) len;
        if (len > 0) {
            System.arraycopy(body, 0, buffer, HEAD_SIZE, len);
        }
        return buffer;
    }

    /**
     * 解包（参数为完整的数据包：包头+包体）
     */
    public static Package decode(byte[] whole) {
        if (whole == null || whole.length < HEAD_SIZE) {
            throw new IllegalArgumentException("数据包不完整");
        }

        int len = (whole[1] & 0xff) << 16 | (whole[2] & 0xff) << 8 | (whole[3] & 0xff);
        if (HEAD_SIZE + len > whole.length) {
            throw new IllegalArgumentException("数据包长度有误：" + len);
        }

        return new Package(whole[0], Arrays.copyOfRange(whole, HEAD_SIZE, HEAD_SIZE + len));
    }

    public static class Package {
        private byte type;

        private byte[] body;

        public Package(byte type, byte[] body) {
            this.type = type;
            this.body = body;
        }

        public byte getType() {
            return type;
        }

        public byte[] getBody() {
            return body;
        }
    }
}
