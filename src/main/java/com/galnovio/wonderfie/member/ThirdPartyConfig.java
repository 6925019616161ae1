/*
 * Holds third-party login settings read from ConfigManager by section and key. Every field is a
 * static final set during class initialization, so the values are read once, on first use of the
 * class, and stay fixed for the rest of the process.
 */
package com.galnovio.wonderfie.member;

import com.galnovio.wonderfie.image.ConfigManager;

public class ThirdPartyConfig {
	// 登录方式
	public static final String loginType = ConfigManager.getInstance().getString("Member", "loginType");
	// 新浪
	public static final String sinaAppKey = ConfigManager.getInstance().getString("Sina", "appKey");
	public static final String sinaAppUrl = ConfigManager.getInstance().getString("Sina", "appUrl");
	// QQ
	public static final String qqAppId = ConfigManager.getInstance().getString("QQ", "appId");
	// 微信
	public static final String wechatAppKey = ConfigManager.getInstance().getString("Wechat", "appKey");
	public static final String wechatAppSecret = ConfigManager.getInstance().getString("Wechat", "appSecret");
	// 推特
	public static final String twitterAppKey = ConfigManager.getInstance().getString("Twitter", "appKey");
	public static final String twitterAppSecret = ConfigManager.getInstance().getString("Twitter", "appSecret");
	// Instagram
	public static final String instagramAppKey = ConfigManager.getInstance().getString("Instagram", "appKey");
	public static final String instagramAppUrl = ConfigManager.getInstance().getString("Instagram", "appUrl");
}
