/*
 * Bootstraps the SDK when the app process starts. attachBaseContext installs MultiDex, initialises
 * JLibrary and records the outcome in Constant.JLibraryInit. onCreate then sets the platform's
 * hidden-API warning flag by reflection, reads the asset config to optionally start GDTAction, and
 * initialises MainSDK with a new UnicornChannelAPI. Last, it creates the WeChat API object and
 * registers a MainTabLayout listener that starts WeChat login.
 */
package com.evdalio.sdk;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.bun.miitmdid.core.JLibrary;
import com.qq.gdt.action.GDTAction;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.evdalio.sdk.HBView.MainTabLayout;
import com.evdalio.sdk.core.MainSDK;
import com.evdalio.sdk.logic.Constant;
import com.evdalio.sdk.master.OnLoginWxlinener;
import com.evdalio.sdk.utils.LogUtil;
import com.evdalio.sdk.utils.ToastUtils;
import com.evdalio.sdk.utils.XCommUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * @Description: 应用类
 */
public class UnicornApplication extends Application {
    /**
     * 微信appId
     */
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Created in onCreate; wxLogin dereferences it, so the listener must not fire before onCreate
     * has run.
     */
    private IWXAPI api;
    @Override
    public void onCreate() {
        super.onCreate();

        // Called before MainSDK.init, so the hidden-API warning flag is already set when the SDK
        // starts.
        closeAndroidPDialog();
        // initYSDK always returns false, so MainSDK.init receives false; its only other effect is
        // the optional GDTAction setup.
        boolean initYSDK=initYSDK();
        //初始化
        MainSDK.init(getApplicationContext(),new UnicornChannelAPI(),initYSDK);


        api = WXAPIFactory.createWXAPI(this, APP_ID, false);
        // Each time MainTabLayout reports success through this listener, a new WeChat
        // authorization request is sent.
        MainTabLayout.setItemOnClickInterface(new OnLoginWxlinener(){
            @Override
            public void succeed() {
                wxLogin();
            }
        });
    }

    /**
     * 微信登录
     */
    private void wxLogin() {
        // Without WeChat installed, only a short toast is shown and no request is sent.
        if (!api.isWXAppInstalled()) {
            ToastUtils.toastShort(getApplicationContext(),"没有安装微信");
        } else {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            api.sendReq(req);
        }
    }

    private boolean initYSDK(){
        boolean isYSDk=false;
        // sp_channel must be present in the properties file, because contains is called on its
        // value directly.
        Map<String,String> xMap =XCommUtil.getAssetPropConfig(getApplicationContext(), "unicorn_game_config.properties");
        String sp_channel=xMap.get("sp_channel");
        // Any channel name containing "gdt", such as "gdt_01", enables GDTAction with the action
        // set id and secret key from the same file.
        if (sp_channel.contains("gdt")){
            GDTAction.init(this, xMap.get ("GDT_ActionSetID"), xMap.get("GDT_AppSecretKey"));
        }
        return isYSDk;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs here, before classes held in secondary dex files such as JLibrary
        // can be loaded.
        MultiDex.install(this);
        // Any exception from JLibrary.InitEntry is caught and printed, and the flag records false
        // so other code can check it.
        try {
            JLibrary.InitEntry(base);
            Constant.JLibraryInit = true;
        } catch (Exception e) {
            e.printStackTrace();
            Constant.JLibraryInit = false;
        }
        LogUtil.i("SPSDK", "JLibrary Init: " + Constant.JLibraryInit);
    }

    private void closeAndroidPDialog(){
        try {
            // Loads PackageParser$Package and makes its String constructor accessible; on failure
            // the exception is only printed.
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // A separate try lets this run even if the first block failed; it fetches the current
            // ActivityThread and sets its mHiddenApiWarningShown field to true.
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
