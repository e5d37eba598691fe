/*
 * Holds the SDK's mutable global settings, which start empty, plus fixed tag strings for the
 * account pages.
 */
package com.evdalio.sdk.logic;

/**
 * @Description: SDK 常量, BASE_URL 及页面地址由 MainSDK.init 按配置设置
 */
public class Constant {
    public static String BASE_URL = "";
    /**
     * 长连接路径; 登录后 WEBSOCKET_URL 为服务器给的 ws_host 加此路径
     */
    public static final String WEBSOCKET_PATH = "/ws";
    /**
     * Starts as the bare path and keeps that value until a host is put in front of it.
     */
    public static String WEBSOCKET_URL = WEBSOCKET_PATH;
    public static String GET_PASSWORD_PAGE = "";
    /**
     * Plain static flag with no synchronization; it starts false.
     */
    public static boolean JLibraryInit = false;

    /**
     * Fixed page tags with distinct values, compared by their text.
     */
    public static final String LOGIN = "login";
    public static final String REGISTER = "register";
    public static final String PHONE_LOGIN = "phone_login";
    public static final String GET_PASSWORD = "get_password";
    public static final String REAL_NAME_AUTHENTICATION = "real_name";
    public static final String CHANGE_PASSWORD = "change_password";
    public static final String BINDING_PHONE = "binding_phone";
}
