// Stand-in for the vendor's encoding library: no registry serves it. Each encoder lays its
// arguments out plainly in a 31-byte advertising packet; no encryption is done.
package com.alllink.encodelib;

import java.nio.ByteBuffer;

/**
 * Bytes 0-4 are the advertising header (flags, then the header of a list of 16-bit service
 * UUIDs). Bytes 5-30 are the command: its code byte, then each parameter in order, big-endian:
 * an int in 4 bytes, the long var1 in its low 4 bytes, a short in 2, a boolean in 1; zeros after.
 */
public final class Tool {
    private static final byte[] HEADER = {0x02, 0x01, 0x06, 0x1B, 0x03};

    private Tool() {
    }

    public static String blevbGetLibVersion() {
        return "stub-1.0";
    }

    public static byte[] blevbBinding(int type, long var1, int var2, boolean flag) {
        return encode(0x01, type, var1, var2, flag);
    }

    public static byte[] blevbLampOnOff(int type, long var1, int var2, boolean flag) {
        return encode(0x02, type, var1, var2, flag);
    }

    public static byte[] blevbAidOnOff(int type, long var1, int var2, boolean flag) {
        return encode(0x03, type, var1, var2, flag);
    }

    public static byte[] blevbDimming(int type, long var1, int var2, int var3, int var4) {
        return encode(0x04, type, var1, var2, var3, var4);
    }

    public static byte[] blevbDimmingNight(int type, long var1, int var2) {
        return encode(0x05, type, var1, var2);
    }

    public static byte[] blevbRgbAuto(int type, long var1, int var2, boolean flag) {
        return encode(0x06, type, var1, var2, flag);
    }

    public static byte[] blevbRgbSwitch(int type, long var1, int var2, int var3, int var4, int var5) {
        return encode(0x07, type, var1, var2, var3, var4, var5);
    }

    public static byte[] blevbFanSpeed(int type, long var1, int var2, short var3, short var4) {
        return encode(0x08, type, var1, var2, var3, var4);
    }

    public static byte[] blevbVentilation(int type, long var1, int var2, short var3) {
        return encode(0x09, type, var1, var2, var3);
    }

    public static byte[] blevbFanMode(int type, long var1, int var2, short var3) {
        return encode(0x0A, type, var1, var2, var3);
    }

    public static byte[] blevbWindDircOnOff(int type, long var1, int var2, boolean flag) {
        return encode(0x0B, type, var1, var2, flag);
    }

    public static byte[] blevbWarmOnOff(int type, long var1, int var2, int var3, boolean flag) {
        return encode(0x0C, type, var1, var2, var3, flag);
    }

    public static byte[] blevbSwingOnOff(int type, long var1, int var2, boolean flag) {
        return encode(0x0D, type, var1, var2, flag);
    }

    public static byte[] blevbTemperature(int type, long var1, int var2, short var3, short var4) {
        return encode(0x0E, type, var1, var2, var3, var4);
    }

    public static byte[] blevbTimingClose(int type, long var1, int var2, int var3) {
        return encode(0x0F, type, var1, var2, var3);
    }

    public static byte[] blevbRgbOnOff(int type, long var1, int var2, int var3) {
        return encode(0x10, type, var1, var2, var3);
    }

    public static byte[] blevbGenericOnOff(int type, long var1, int var2, boolean flag) {
        return encode(0x11, type, var1, var2, flag);
    }

    /** The packet: header, code byte, then each value at its type's width. */
    private static byte[] encode(int code, Object... values) {
        ByteBuffer packet = ByteBuffer.allocate(31).put(HEADER).put((byte) code);
        for (Object value : values) {
            if (value instanceof Long) {
                packet.putInt(((Long) value).intValue());
            } else if (value instanceof Integer) {
                packet.putInt((Integer) value);
            } else if (value instanceof Short) {
                packet.putShort((Short) value);
            } else {
                packet.put((byte) ((Boolean) value ? 1 : 0));
            }
        }
        return packet.array();
    }
}
