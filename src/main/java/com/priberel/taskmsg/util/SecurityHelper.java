package com.priberel.taskmsg.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

//加密
public class SecurityHelper {
    //DES加密（ECB/PKCS5，密钥取前8字节），结果为十六进制大写，可直接放入网址
    public static String EncryptDES(String data, String key) {
        try {
            byte[] k = new byte[8];
            byte[] kb = key.getBytes("UTF-8");
            System.arraycopy(kb, 0, k, 0, Math.min(8, kb.length));
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(k)));
            return toHex(cipher.doFinal(data.getBytes("UTF-8")), true);
        } catch (Exception e) {
            Utility.DebugError(e);
            return "";
        }
    }

    //32位小写MD5
    public static String EncryptMD5_L32(String data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return toHex(md.digest(data.getBytes("UTF-8")), false);
        } catch (Exception e) {
            Utility.DebugError(e);
            return "";
        }
    }

    private static String toHex(byte[] bytes, boolean upper) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format(upper ? "%02X" : "%02x", b & 0xff));
        return sb.toString();
    }
}
