package com.priberel.taskmsg.im;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class IMPackageTest {

    @Test
    public void encodesHeadAndBodyThatDecodeReadsBack() {
        byte[] body = "{\"type\":\"loginRet\",\"message\":\"登录成功\"}".getBytes(StandardCharsets.UTF_8);
        byte[] whole = IMPackage.encode(1, body);
        assertEquals(4 + body.length, whole.length);
        assertEquals(1, whole[0]);
        assertEquals(body.length, (whole[1] & 0xff) << 16 | (whole[2] & 0xff) << 8 | (whole[3] & 0xff));
        IMPackage.Package p = IMPackage.decode(whole);
        assertEquals(1, p.getType());
        assertArrayEquals(body, p.getBody());
    }

    @Test
    public void bodyLengthUsesAllThreeBytes() {
        byte[] body = new byte[0x012345];
        Arrays.fill(body, (byte) 'a');
        byte[] whole = IMPackage.encode(1, body);
        assertEquals(0x01, whole[1]);
        assertEquals(0x23, whole[2]);
        assertEquals(0x45, whole[3]);
        assertEquals(body.length, IMPackage.decode(whole).getBody().length);
    }

    @Test
    public void heartbeatHasNoBody() {
        IMPackage.Package p = IMPackage.decode(IMPackage.encode(2, null));
        assertEquals(2, p.getType());
        assertEquals(0, p.getBody().length);
    }
}
