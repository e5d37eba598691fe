package com.evdalio;

import android.app.Dialog;

import com.evdalio.h5_game.SysWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the app in Robolectric as Android would, against the server
 * stand-in, and prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        SysWebViewActivity game = Harness.startGame();
        System.out.println("== " + game.getClass().getSimpleName() + " (SDK at " + Harness.server().baseUrl() + ")");
        System.out.print(Harness.texts(game.getWindow().getDecorView()));
        Dialog dialog = Harness.dialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== on top: " + dialog.getClass().getSimpleName());
            System.out.print(Harness.texts(dialog.getWindow().getDecorView()));
        }
    }
}
