/*
 * Builds the request body for one action as a JSON object. Common fields come from MasterAPI, the
 * MainSDK config, the device and stored preferences, followed by the caller's own entries.
 * MainSDK.init must have run first, because getGameParams and getGameConfig are dereferenced
 * without a null check.
 */
package com.evdalio.sdk.entity;

import android.content.Context;
import android.text.TextUtils;

import com.evdalio.sdk.core.MainSDK;
import com.evdalio.sdk.core.MasterAPI;
import com.evdalio.sdk.utils.AESEncryptor;
import com.evdalio.sdk.utils.XDeviceManager;
import com.evdalio.sdk.utils.XPreferenceUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 请求参数生成: action, 公共参数 (游戏 id, 渠道, 设备 id, 已登录的用户名和 token)
 * 和 put 的参数组成 JSON, encrypt 为 1 时 AES 加密
 */
public class ParamsGenerate {
    /**
     * Key and IV handed to AESEncryptor.encrypt when encrypt is 1.
     */
    public static final String ENCRYPT_KEY = "Ev1vR3phD6gM8u03";

    private static final String IV = "1234567890123456";

    private Context mContext;

    /**
     * A LinkedHashMap keeps put order for the copy loop, and a repeated key keeps its last value.
     */
    private Map<String, Object> mParams = new LinkedHashMap<>();

    public ParamsGenerate(Context context) {
        this.mContext = context;
    }

    public void put(String key, Object value) {
        mParams.put(key, value);
    }

    public String getHttpParams(String action, int encrypt) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("action", action);
            jo.put("game_id", MasterAPI.getInstance().getGameParams().getGameId());
            jo.put("channel", MainSDK.getGameConfig().get("sp_channel"));
            jo.put("device_id", XDeviceManager.getInstance().getImei(mContext));
            String username = MasterAPI.getInstance().getUsername();
            // username and token are added only when non-empty, so a request made while logged out
            // carries neither.
            if (!TextUtils.isEmpty(username)) {
                jo.put("username", username);
            }
            String token = XPreferenceUtil.getPreference(mContext, "token", "");
            if (!TextUtils.isEmpty(token)) {
                jo.put("token", token);
            }
            // Caller entries go in last and JSONObject.put overwrites, so put("username", x)
            // replaces the stored username, and a null value removes that key.
            for (Map.Entry<String, Object> entry : mParams.entrySet()) {
                jo.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String json = jo.toString();
        // Only exactly 1 encrypts; any other value returns the plain JSON.
        if (encrypt == 1) {
            return AESEncryptor.encrypt(ENCRYPT_KEY, IV, json);
        }
        return json;
    }

    public String getPrefixURL(String base) {
        // Example: base host/login with game id 7 gives host/login?game_id=7, so base must not
        // already hold a query.
        return base + "?game_id=" + MasterAPI.getInstance().getGameParams().getGameId();
    }
}
