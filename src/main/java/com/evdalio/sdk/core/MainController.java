/*
 * Singleton whose logout forwards to the channel that MainSDK.init stored, so init must come
 * first.
 */
package com.evdalio.sdk.core;

public class MainController {
    private static MainController sInstance;

    public static synchronized MainController getInstance() {
        if (sInstance == null) {
            sInstance = new MainController();
        }
        return sInstance;
    }

    public void logout() {
        MainSDK.getChannel().logout();
    }
}
