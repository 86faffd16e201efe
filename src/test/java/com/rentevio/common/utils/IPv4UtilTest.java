package com.rentevio.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IPv4UtilTest {

    /** ServerFinder keeps the low maskLength bits as the subnet and shifts host numbers above them. */
    @Test
    public void firstOctetIsTheLowestByte() {
        int ip = IPv4Util.ipToInt("192.168.1.20");
        // The first octet is the lowest byte: 0xC0 is 192 and 0x14 is 20.
        assertEquals(0x1401A8C0, ip);
        // The mask is 0x00FFFFFF, keeping 192.168.1 (0x01A8C0). 5 << 24 then places host 5 in the
        // last octet.
        int subnet = ip & (~(0xffffffff << 24));
        assertEquals("192.168.1.5", IPv4Util.intToIp((5 << 24) | subnet));
        assertEquals("10.0.0.254", IPv4Util.intToIp(IPv4Util.ipToInt("10.0.0.254")));
    }

    @Test
    public void onlyDottedQuadsAreAddresses() {
        assertTrue(IPv4Util.isIPAddress("127.0.0.1"));
        assertFalse(IPv4Util.isIPAddress("256.1.1.1"));
        assertFalse(IPv4Util.isIPAddress("classroom.local"));
        assertFalse(IPv4Util.isIPAddress(null));
    }
}
