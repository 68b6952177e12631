package com.talnoria.expertsystem.mobile.common;

/**
 * App-wide settings and the board registers of the password gate.
 */
public class Definition {

	/** Interface language, set at sign-in from the system locale. */
	public static boolean IS_CHINESE = false;
	public static boolean IS_HANT_CHINESE = false;
	/** "ZH", "TW" or "EN"; picks the language of the asset files. */
	public static String LANGUAGE_TAG = "EN";

	/*
	 * Password gate registers, four bytes each, right after the user password at A144 (the
	 * factory password is at A084). The read frames are address low byte, address high byte,
	 * length.
	 */
	/** A148: key version; its low four bits are the password version. */
	public static final byte[] COMMAND_GET_PASSWORD_VERSION = {(byte) 0x48, (byte) 0xA1, (byte) 0x04};
	/** A14C: customer number. */
	public static final byte[] COMMAND_GET_CUSTOMER_NUMBER = {(byte) 0x4C, (byte) 0xA1, (byte) 0x04};
	/** A150: random key, a new one for every check. */
	public static final byte[] COMMAND_GET_RANDOM_KEY = {(byte) 0x50, (byte) 0xA1, (byte) 0x04};
	/**
	 * A154: the check code (BL6Util.getResult) is written here as four bytes; the write reply is
	 * the granted access: 3 factory and user, 2 factory, 1 user, 0 none.
	 */
	public static final byte[] COMMAND_GET_PERMISSION = {(byte) 0x54, (byte) 0xA1};

	/** Read from A148; -1 until the board has answered. */
	public static long keyVersion = -1L;
	/** Low four bits of keyVersion; -1 until known. */
	public static long passwordVersion = -1L;
	/** Read from A14C; -1 until the board has answered. */
	public static long customerNumber = -1L;

	/**
	 * Boards of password version 0 have no random-key check: their passwords are read and
	 * compared on the phone.
	 */
	public static boolean isOldVersion() {
		return passwordVersion == 0L;
	}
}
