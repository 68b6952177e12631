package com.talnoria.expertsystem.mobile.common.util;

/**
 * Check code of the password gate.
 */
public class BL6Util {

    /**
     * Rule: code = ((randomKey XOR password) + keyVersion), kept to its low 32 bits and returned
     * in decimal. The password is the entered eight digits read as a number ("00001234" is 1234),
     * the same number the board stores in its password register, so the board recomputes the code
     * from its random key, its key version and each stored password and grants the access whose
     * password matches.
     */
    public static String getResult(long randomKey, long password, long keyVersion) {
        long code = ((randomKey ^ password) + keyVersion) & 0xFFFFFFFFL;
        return String.valueOf(code);
    }
}
