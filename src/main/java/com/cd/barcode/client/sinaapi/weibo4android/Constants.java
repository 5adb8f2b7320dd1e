package com.cd.barcode.client.sinaapi.weibo4android;

/**
 * 微博接口开发常量类
 */
public class Constants {
	// 新浪常量
	/** 微博地址 */
	public static final String WEI_BO_ADDRESS = "http://t.sina.com.cn/";
	/** XAuth验证方式 */
	public static final String X_AUTH_MODE = "client_auth";
	/** 上传方式 */
	public static final String UPLOAD_MODE = "pic";
}
