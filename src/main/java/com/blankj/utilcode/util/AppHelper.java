package com.blankj.utilcode.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The project's own app helpers: the running Application, the process name, MD5 text and AES
 * with a key and IV (cipher text as Base64).
 */
public final class AppHelper {

    private AppHelper() {
    }

    /** The running Application. */
    public static Application getApp() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception ex) {
            throw new IllegalStateException("no application", ex);
        }
    }

    /** This process's name, "" when the system does not list it. */
    public static String getCurrentProcessName() {
        ActivityManager am = (ActivityManager) getApp().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo info : list) {
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return "";
    }

    /** MD5 of the UTF-8 bytes as upper-case hex. */
    public static String encryptMD5ToString(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    /** Encrypts data; the result is Base64 text, "" on failure. */
    public static String encryptAES2Base64(byte[] data, byte[] key, String transformation, byte[] iv) {
        try {
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key, transformation, iv).doFinal(data), Base64.NO_WRAP);
        } catch (Exception ex) {
            return "";
        }
    }

    /** Decrypts Base64 text made by {@link #encryptAES2Base64}; an empty array on failure. */
    public static byte[] decryptBase64AES(String data, byte[] key, String transformation, byte[] iv) {
        try {
            return cipher(Cipher.DECRYPT_MODE, key, transformation, iv).doFinal(Base64.decode(data.trim(), Base64.NO_WRAP));
        } catch (Exception ex) {
            return new byte[0];
        }
    }

    private static Cipher cipher(int mode, byte[] key, String transformation, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
