package com.seldero.xz.seldero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.seldero.xz.seldero.util.CommonUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import wifilight.WifiLight;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private WifiLight light;

    @After
    public void stopLight() {
        LightApp.stop(light);
    }

    private Activity startWith(int style) throws Exception {
        light = new WifiLight(style, 8899);
        return LightApp.open(light);
    }

    @Test
    public void style1OpensSecondActivityWhoseHomeShowsTheLight() throws Exception {
        Activity opened = startWith(1);
        assertTrue(opened instanceof SecondActivity);
        assertEquals(WifiLight.HOST, CommonUtils.getServer_IP(opened));

        assertEquals("Auto", ((TextView) opened.findViewById(R.id.textModel)).getText().toString());
        String stage = ((TextView) opened.findViewById(R.id.textStage)).getText().toString();
        int[] auto = light.state("AutoData" + stage.replace("Stage ", ""));
        assertEquals(auto[5] + "%", ((TextView) opened.findViewById(R.id.led1)).getText().toString());
        assertEquals(auto[11] + "%", ((TextView) opened.findViewById(R.id.led7)).getText().toString());
        assertEquals(String.format("%02d:%02d", auto[3], auto[4]),
                ((TextView) opened.findViewById(R.id.beginTime)).getText().toString());
    }

    @Test
    public void eachStyleOpensItsOwnScreen() throws Exception {
        assertTrue(startWith(0) instanceof MainActivity);
        LightApp.stop(light);
        assertTrue(startWith(2) instanceof ThirdActivity);
    }

    @Test
    public void backDuringTheSplashClosesItWithoutAskingAfterwards() {
        WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        splash.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(splash.isFinishing());
        assertNull(LightApp.latestAlert());
    }

    @Test
    public void noLightListeningAsksToConnectTheDevice() {
        LightApp.wifiConnected();
        assertNull(LightApp.welcome(WifiLight.HOST));
        assertEquals("Please connect the device first!", LightApp.message(LightApp.latestAlert()));
    }

    @Test
    public void wifiOffAsksToConnectTheDeviceWithoutSending() throws Exception {
        light = new WifiLight(1, 8899);
        light.start();
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        assertNull(LightApp.welcome(WifiLight.HOST));
        assertEquals("Please connect the device first!", LightApp.message(LightApp.latestAlert()));
        assertTrue(light.log().isEmpty());
    }

    @Test
    public void aPoorLinkStillLoadsAllOfTheLightsData() throws Exception {
        light = new WifiLight(1, 8898);
        try (LightApp.Link link = new LightApp.Link()) {
            assertTrue(LightApp.open(light) instanceof SecondActivity);
        }
        for (String name : new String[]{"LightInfo", "Model", "ThunderData", "ManualData",
                "AutoData1", "AutoData2", "AutoData3", "LunarData"}) {
            SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
            int[] bytes = new int[14];
            for (int i = 0; i < 14; i++) {
                bytes[i] = saved.getInt("Bit" + (i + 1), -1);
            }
            assertArrayEquals(name, light.state(name), bytes);
        }
    }
}
