/*
 * String constants holding relative request paths for the server's actions, grouped by login,
 * registration, captcha, user profile, usage logging and chat. Most constants ending in V2 hold
 * paths under the v2/ prefix, the privacy pages sit under jsp/, and the rest are unprefixed. Each
 * value is only a path, so a base URL must be joined to it before a request is made.
 */
package com.talnoria.expertsystem.mobile.common.util.net;

public class HttpWebAction {

	/**
	 * In these paths the segment before '!' names the action and the part after it selects a
	 * method on that action, as in user!check.
	 */
	public static final String ACTION_LOGIN_V2 = "v2/login.action";
	public static final String ACTION_REGIST_v2 = "v2/register.action";
	
	/** 获取当前版本信息 */
	public static final String ACTION_GET_VERSION_MSG_V2 = "v2/user!versionMsg.action";
	
	/** 获取用户个人信息 */
	public static final String ACTION_USER_INFO_V2 = "v2/user.action";
	
	/** 用户校验 */
	public static final String ACTION_USER_CHECK_V2 = "v2/user!check.action";
	
	/** 获取隐私条款中文 */
	public static final String ACTION_GET_PRIVACY_ZH = "jsp/privacy.html";
	
	/** 获取隐私条款英文 */
	public static final String ACTION_GET_PRIVACY_EN = "jsp/privacy_en.html";
	
	/** 验证码校验 */
	public static final String CHECK_CAPTCHA_V2 = "v2/captcha!captchaCheck.action";
	
	/** 登录后激活用户 */
	public static final String ACTION_ACTIVE_INTERGRATED_V2 = "v2/activeIntegrated.action";
	
	/** 使用统计 */
	public static final String ACTION_USEAGE_STATS = "usageLog.action";
	/**
	 * The unprefixed and v2/ usage log paths both exist, so a caller picks the server version by
	 * picking the constant.
	 */
	public static final String ACTION_USEAGE_STATS_V2 = "v2/usageLog.action";
	
	/** 聊天,文本信息 */
	public static final String ACTION_CHAT_UPLOAD_TEXT_V2 = "v2/chatUpload!textMessage.action";
	/** 聊天,文件信息 */
	public static final String ACTION_CHAT_UPLOAD_FILE_V2 = "v2/chatUpload!fileMessage.action";
	
	/** 转发消息 */
	public static final String ACTION_CHAT_FORWARD_V2 = "v2/chatUpload!forwardMessage.action";
	
	//************聊天******************
	/** 用户状态查询(多个) */
	public static final String ACTION_ONLINE_USER_MIX_V2 = "v2/chat!userMix.action";
	
	/** 查询是否有未读的联系人 */
	public static final String ACTION_ONLINE_UNREAD_V2 = "v2/chat!UnRead.action";
	/** 获取联系人 */
	public static final String ACTION_ONLINE_GET_CONTACTS_V2 = "v2/chat!obtainContacts.action";
	/** 更新联系人 */
	public static final String ACTION_ONLINE_UP_CONTACTS_V2 = "v2/chat!updateContacts.action";
	/** 根据用户ID或手机号搜索联系人 */
	public static final String ACTION_ONLINE_USER_SEARCH_V2 = "v2/chat!userSearch.action";
	
	
	//预注册
	public static final String ACTION_REGIST_CHECK = "registCheck.action";
	/**
	 * Points at the checkTest method of the same registCheck action used on the line above.
	 */
	public static final String ACTION_QUERY_USER_INFO = "registCheck!checkTest.action";
	//注册
	public static final String ACTION_REGIST = "regist.action";
	//删除用户
	public static final String ACTION_DELETE_USER = "regist!cancel.action";
	//激活用户
	public static final String ACTION_ACTIVATE =  "active.action";
	//使能系更新
	public static final String ACTION_ENABLE_QUERY =  "enableQuery.action";
	//版本更新
	public static final String ACTION_VERSION_QUERY = "versionQuery.action";
	
	//验证码
	public static final String ACTION_CAPTCHA_V2 = "v2/captcha.action";

	//登录验证码
	public static final String ACTION_LOGIN_CAPTCHA_V2 = "v2/captcha!login.action";
	
	//修改密码
	public static final String ACTION_CHANGE_PWD_V2 = "v2/user!changePassword.action";
	
	//修改手机号
	public static final String ACTION_CHANGE_PHONE_V2 = "v2/user!change.action";

	//忘记密码
	public static final String ACTION_FORGET_PWD_V2 = "v2/user!forgetPassword.action";
	
	//修改密码验证码
	public static final String ACTION_CHANGE_PWD_CAPTCHA_V2 = "v2/captcha!password.action";
	
	//注销账号
	public static final String ACTION_CANCEL_ACCOUNT_V2 = "/v2/user!cancel.action";
}
