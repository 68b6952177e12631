package com.talnoria.expertsystem.mobile.common.util;

/**
 * Names of drive faults.
 */
public class DriverErrorCodeUtil {

    /**
     * A drive record holds code 127 + n for fault DF n, with 127 itself standing for DF22, as in
     * the drive fault files; names lists the DF1, DF2, ... names in order. A numeric code with a
     * name gives that name. Anything else, such as 255 (an empty record) or a description already
     * looked up, is returned unchanged.
     */
    public static String getCode(String code, String[] names) {
        int number;
        try {
            number = Integer.parseInt(code.trim());
        } catch (NumberFormatException e) {
            return code;
        }
        int df = number == 127 ? 22 : number - 127;
        if (df >= 1 && df <= names.length) {
            return names[df - 1];
        }
        return code;
    }
}
