package com.rentevio.common.utils;

import java.util.regex.Pattern;

/**
 * IPv4 text and int forms. The int is little-endian: the first octet is its lowest byte, so the
 * low maskLength bits of ipToInt(ip) are the subnet part.
 */
public final class IPv4Util {

    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    private IPv4Util() {
    }

    public static boolean isIPAddress(String ip) {
        return ip != null && IPV4.matcher(ip).matches();
    }

    public static int ipToInt(String ip) {
        String[] parts = ip.split("\\.");
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value |= (Integer.parseInt(parts[i]) & 0xff) << (8 * i);
        }
        return value;
    }

    public static String intToIp(int ip) {
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
    }
}
