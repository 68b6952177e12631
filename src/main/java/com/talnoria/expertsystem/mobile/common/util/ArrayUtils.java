package com.talnoria.expertsystem.mobile.common.util;

import java.util.Arrays;

public class ArrayUtils {

    /**
     * Bytes from (inclusive) to (exclusive); positions past the end of data come back as 0.
     */
    public static byte[] copyOfRange(byte[] data, int from, int to) {
        return Arrays.copyOfRange(data, from, to);
    }
}
