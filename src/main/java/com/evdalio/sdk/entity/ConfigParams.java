/*
 * Immutable holder for the three game values MainSDK.init reads from config. Any of them is null
 * when its key is absent, and ParamsGenerate reads gameId.
 */
package com.evdalio.sdk.entity;

/**
 * @Description: 游戏参数, 由 MainSDK.init 从配置读出
 */
public class ConfigParams {
    private String gameId;
    private String referer;
    private String ad_param;

    public ConfigParams(String gameId, String referer, String ad_param) {
        this.gameId = gameId;
        this.referer = referer;
        this.ad_param = ad_param;
    }

    public String getGameId() {
        return gameId;
    }

    public String getReferer() {
        return referer;
    }

    public String getAd_param() {
        return ad_param;
    }
}
