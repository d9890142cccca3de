package com.igexin.getuiext.data;

public class Consts {
	public static final String VERSION = "1.0.0";

	public static String APPID; // 应用ID，取自 manifest 的 meta-data
	public static String CID; // 推送客户端的 clientid
	public static int verifyCode; // 安装广播的验证码，服务启动时随机生成
}
