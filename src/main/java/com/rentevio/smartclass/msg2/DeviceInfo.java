/*
 * Plain data holder for a device's IP, OS, CPU, memory and disks, carried inside MsgRegister; the
 * nested classes group the fields of each hardware part.
 */
package com.rentevio.smartclass.msg2;

public final class DeviceInfo {
    public String IP;

    public String OS;

    public CPU CPU;

    public Memory Memory;

    public HDD[] HDD;

    public static class CPU {
        public String model;
        public float usage;
    }

    public static class Memory {
        public long total;
        public long used;
    }

    public static class HDD {
        public long total;
        public String model;
        public String serialNumber;
    }
}
