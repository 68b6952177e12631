package com.talnoria.expertsystem.mobile.common.util;

/**
 * Text of the board's 2x16 character display.
 */
public class CodeUtils {

    /**
     * One character per byte. Printable ASCII (0x20 to 0x7D) shows as itself; the display's own
     * codes 0x7E and 0x7F are the arrows right and left and 0xDF is the degree sign. A 0x00 byte
     * and any other code show as a blank, so every byte keeps its column.
     */
    public static String bytes2String(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length);
        for (byte b : data) {
            int code = b & 0xFF;
            if (code >= 0x20 && code <= 0x7D) {
                sb.append((char) code);
            } else if (code == 0x7E) {
                sb.append('\u2192');
            } else if (code == 0x7F) {
                sb.append('\u2190');
            } else if (code == 0xDF) {
                sb.append('\u00B0');
            } else {
                sb.append(' ');
            }
        }
        return sb.toString();
    }
}
