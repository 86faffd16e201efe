package com.rentevio.common.utils;

import java.io.Closeable;

public final class IOUtil {

    private IOUtil() {
    }

    /**
     * Closes quietly; null is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                // Exceptions from close are printed and never rethrown.
                closeable.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
