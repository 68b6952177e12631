/*
 * Distinct int codes 1 to 7 naming request kinds, such as login, registration, permissions, usage
 * stats and profile update.
 */
package com.talnoria.expertsystem.mobile.common.util.net;

public class HttpHandlerWhat {

	public static final int LOGIN = 1;
	public static final int REGIST = 2;
	public static final int PRE_REGIST = 3;
	public static final int USER_PERMISSION = 4;
	public static final int LOGIN_USER_PERMISSION = 5;
	public static final int USAGE_STATS = 6;
	
	/** 个人资料修改 */
	public static final int USER_UPDATE = 7;
	
}
