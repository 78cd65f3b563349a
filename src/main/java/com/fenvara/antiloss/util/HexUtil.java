package com.fenvara.antiloss.util;

public class HexUtil {
    private final static byte[] HEX_DIGITS = "0123456789ABCDEF".getBytes();
    /**
     * 将字节数组转换为十六进制的字符串
     */
    public static String toHex(byte[] arrBuffer) {
        // Two uppercase digits per byte, high nibble first, e.g. {0x0A, (byte)0xF5} gives "0AF5".
        // The mask after the shift drops sign extension.
        byte[] hexBytes = new byte[arrBuffer.length * 2];
        for (int i = 0; i < arrBuffer.length; i++) {
            hexBytes[i * 2] = HEX_DIGITS[(arrBuffer[i] >> 4) & 0x0f];
            hexBytes[i * 2 + 1] = HEX_DIGITS[arrBuffer[i] & 0x0f];
        }
        return new String(hexBytes);
    }
    /**
     * 将十六进制的字符串转换为字节数组，含非法字符时返回null
     */
    public static byte[] fromHex(String hexString) {
        // Digits of either case are accepted, so toHex's output reads back. Null, empty text or any
        // other character gives null, and an odd trailing character is ignored. "a5" gives 165,
        // stored as -91.
        byte[] bytes = null;
        if (hexString != null && !"".equals(hexString)) {
            int len = hexString.length() / 2;
            char[] hexChars = hexString.toLowerCase().toCharArray();
            byte[] result = new byte[len];
            for (int i = 0; i < len; i++) {
                int pos = i * 2;
                int highDigit = "0123456789abcdef".indexOf(hexChars[pos]);
                int high = highDigit << 4;
                int low = "0123456789abcdef".indexOf(hexChars[pos + 1]);
                if (highDigit == -1 || low == -1) {
                    return bytes;
                }
                result[i] = (byte) (high | low);
            }
            bytes = result;
        }
        return bytes;
    }
}
