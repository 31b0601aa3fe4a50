package com.seldero.xz.seldero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import wifilight.WifiLight;

/**
 * The app's start on this machine (README): the Wi-Fi light stand-in on 127.0.0.1 and
 * WelcomeActivity under Robolectric, with the user's choices from -Dchoice (Wifi or Bluetooth),
 * -Dstyle (the light's style 0, 1 or 2; none: no light) and -Daddress; it prints each screen.
 * Not one of the tests: run it by name, mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String style = System.getProperty("style", "1");
        WifiLight light = style.equals("none") ? null : new WifiLight(Integer.parseInt(style), 8899);
        if (light != null) {
            light.start();
        }
        LightApp.wifiConnected();
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        show("WelcomeActivity", LightApp.screen(welcome.getWindow().getDecorView()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        AlertDialog choice = show(LightApp.latestAlert());
        boolean bluetooth = System.getProperty("choice", "Wifi").equalsIgnoreCase("Bluetooth");
        System.out.println("> " + (bluetooth ? "Bluetooth" : "Wifi"));
        LightApp.click(choice, bluetooth ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
        if (!bluetooth) {
            AlertDialog ip = show(LightApp.latestAlert());
            String address = System.getProperty("address", WifiLight.HOST);
            LightApp.findEditText(ip.getWindow().getDecorView()).setText(address);
            System.out.println("> typed " + address + ", OK");
            LightApp.click(ip, DialogInterface.BUTTON_POSITIVE);
        }
        Intent next = shadowOf(welcome).getNextStartedActivity();
        if (next == null) {
            show(LightApp.latestAlert());
        } else {
            Activity opened = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            LightApp.waitFor(LightApp::loaded);
            show(opened.getClass().getSimpleName() + " - " + opened.getActionBar().getTitle(),
                    LightApp.screen(opened.getWindow().getDecorView()));
        }
        if (light != null) {
            light.stop();
        }
    }

    private static void show(String title, String text) {
        System.out.println("==== " + title + " ====\n" + text);
    }

    private static AlertDialog show(AlertDialog dialog) {
        ShadowAlertDialog shadow = Shadow.extract(dialog);
        show("dialog: " + shadow.getTitle(), LightApp.screen(dialog.getWindow().getDecorView()));
        return dialog;
    }
}
