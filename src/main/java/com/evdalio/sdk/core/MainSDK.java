/*
 * Loads the unicorn_game_config.properties values through XCommUtil once, in init. It copies
 * sdk_url into Constant, and game_id, referer, ad_param and two integer flags into MasterAPI. The
 * channel and the raw map stay in statics for later reads. Before init the getters return null and
 * getJrttType throws.
 */
package com.evdalio.sdk.core;

import android.content.Context;

import com.evdalio.sdk.entity.ConfigParams;
import com.evdalio.sdk.logic.Constant;
import com.evdalio.sdk.master.IChannelAPI;
import com.evdalio.sdk.utils.XCommUtil;

import java.util.Map;

/**
 * @Description: SDK 入口, 在 Application 中初始化
 */
public class MainSDK {
    private static IChannelAPI sChannel;
    private static Map<String, String> sConfig;

    /**
     * Must run before MasterAPI or ParamsGenerate are used, because it fills BASE_URL, the game
     * params and the int flags they read.
     */
    public static void init(Context context, IChannelAPI channel, boolean isYSDK) {
        sChannel = channel;
        sConfig = XCommUtil.getAssetPropConfig(context, "unicorn_game_config.properties");
        Constant.BASE_URL = sConfig.get("sdk_url");
        // This is plain concatenation, so the password page sits under sdk_url only if that value
        // ends in a slash.
        Constant.GET_PASSWORD_PAGE = Constant.BASE_URL + "find_password.html";
        MasterAPI masterAPI = MasterAPI.getInstance();
        masterAPI.setGameParams(new ConfigParams(sConfig.get("game_id"), sConfig.get("referer"), sConfig.get("ad_param")));
        // A missing or non-numeric idcard_verify or native_status becomes 0 through parseInt.
        masterAPI.mIsIdcardVerify = parseInt(sConfig.get("idcard_verify"));
        masterAPI.setNativeStatus(parseInt(sConfig.get("native_status")));
    }

    private static int parseInt(String value) {
        try {
            // Integer.parseInt also throws NumberFormatException for null, so absent keys fall
            // through to the 0 below.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static Map<String, String> getGameConfig() {
        return sConfig;
    }

    public static Map<String, String> getSdkBaseConfig() {
        return sConfig;
    }

    /**
     * @return 1 头条, 2 快手, 3 广点通, 0 其他
     */
    public static int getJrttType() {
        // The checks run in order, so a value holding both jrtt and ks, such as jrtt_ks, yields 1,
        // and one like app_gdt yields 3.
        String channel = sConfig.get("sp_channel");
        if (channel == null) {
            return 0;
        } else if (channel.contains("jrtt")) {
            return 1;
        } else if (channel.contains("ks")) {
            return 2;
        } else if (channel.contains("gdt")) {
            return 3;
        }
        return 0;
    }

    public static IChannelAPI getChannel() {
        return sChannel;
    }
}
