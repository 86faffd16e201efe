/*
 * Resolves, by reflection, a class and four of its members whose names are stored as Base64 text,
 * and caches them in static fields so later calls skip the lookups. ofd returns false when a
 * string field decodes to "rentevio". It also returns false when another field reads "0" or a long
 * field is positive, provided a file named rc.dat larger than 100 bytes exists in the directory
 * returned by the reflected method. Every other outcome, including any exception, yields true.
 * file2Bytes reads a whole file into a byte array.
 */
package com.rentevio.media;

import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class AuthInfo {

    private AuthInfo() {
    }

    private static Class<?> cls;
    private static Method getCacheDir;
    private static Field productModel;
    private static Field trialPeriod;
    private static Field timeLeft;

    /**
     * Any lookup failure falls through to the outer catch, so a missing class or member makes the
     * result true.
     */
    public static boolean ofd() {
        try {
            if (cls == null) {
                byte[] array = android.util.Base64.decode("Y29tLmNsb3Zzb2Z0LnJlZy5SZWc=", 0);
                cls = Class.forName(new String(array));
            }
            if (getCacheDir == null) {
                byte[] array = android.util.Base64.decode("Z2V0Q2FjaGVEaXI=", 0);
                getCacheDir = cls.getDeclaredMethod(new String(array));
                getCacheDir.setAccessible(true);
            }
            if (productModel == null) {
                byte[] array = android.util.Base64.decode("UFJPRFVDVF9NT0RFTA==", 0);
                productModel = cls.getDeclaredField(new String(array));
                productModel.setAccessible(true);
            }
            if (trialPeriod == null) {
                byte[] array = android.util.Base64.decode("VFJJQUxfUEVSSU9E", 0);
                trialPeriod = cls.getDeclaredField(new String(array));
                trialPeriod.setAccessible(true);
            }
            if (timeLeft == null) {
                byte[] array = android.util.Base64.decode("VElNRV9MRUZU", 0);
                timeLeft = cls.getDeclaredField(new String(array));
                timeLeft.setAccessible(true);
            }

            // These are static fields, so the instance argument passed to get is ignored.
            String model = (String) productModel.get(cls);
            // If the model is not valid Base64, decode throws; the exception is logged and the
            // trial checks still run.
            try {
                byte[] array = android.util.Base64.decode(model, 0);
                if ("rentevio".equals(new String(array))) {
                    return false;
                }
            } catch (Exception ignore) {
                Log.i("AuthInfo", "custom");
            }
            String period = String.valueOf(trialPeriod.get(cls));
            long left = timeLeft.getLong(cls);

            Log.i("AuthInfo", "version=" + period + "，remaining=" + left);

            File file = new File(String.valueOf((String) getCacheDir.invoke(cls)), "rc.dat");
            // authFile is true when the file is absent or at most 100 bytes; for example, a
            // 100-byte file counts as absent, while a 101-byte file does not.
            boolean authFile = !file.isFile() || file.length() <= 100;
            // For example, period "0" with a 200-byte file returns false, while period "30" with
            // left 0 returns true whatever the file.
            if (("0".equals(period) || left > 0) && !authFile) {
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.i("AuthInfo", String.valueOf(e.getMessage()));
            return true;
        }
    }

    private static byte[] file2Bytes(File file) {
        byte[] data = null;
        long len = file.length();
        // Rejects empty files and files too long for a single array.
        if (len <= 0 || len > Integer.MAX_VALUE) {
            return null;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            data = new byte[(int) len];
            int read = fis.read(data);
            // A single read may return fewer bytes than requested, or -1; either case returns null
            // rather than partial data.
            if (len != read) {
                return null;
            }
            return data;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
