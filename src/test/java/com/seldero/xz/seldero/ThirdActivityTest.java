package com.seldero.xz.seldero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.seldero.xz.seldero.util.CommonUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

import wifilight.WifiLight;

@RunWith(RobolectricTestRunner.class)
public class ThirdActivityTest {
    private WifiLight light;

    @After
    public void stopLight() {
        LightApp.stop(light);
    }

    private static String bytes(int[] state) {
        StringBuilder text = new StringBuilder();
        for (int b : state) {
            text.append(text.length() == 0 ? "" : ",").append(b);
        }
        return text.toString();
    }

    @Test
    public void showsWhatTheLightHoldsAndItsLightButtonTurnsItOff() throws Exception {
        light = new WifiLight(2, 8899);
        Activity third = LightApp.open(light);
        assertTrue(third instanceof ThirdActivity);
        assertShowsWhatTheLightHolds(third);

        int before = light.log().size();
        third.onOptionsItemSelected(new RoboMenuItem(R.id.light_on));
        LightApp.waitFor(() -> light.log().size() > before);
        assertTrue(light.log().get(before).startsWith("got ee 06 00 00 00 00 00 00 00 00 00 00 00 a0"));
    }

    private void assertShowsWhatTheLightHolds(Activity third) {
        String[] lines = ((TextView) third.findViewById(R.id.thirdData)).getText().toString().split("\n");
        assertEquals("Current mode: " + bytes(light.state("Current_Mode")), lines[0]);
        for (int i = 1; i <= 15; i++) {
            assertEquals("Diamond " + i + ": " + bytes(light.state("Diamond_" + i)), lines[i]);
        }
    }

    @Test
    public void aPoorLinkStillShowsWhatTheLightHolds() throws Exception {
        light = new WifiLight(2, 8898);
        try (LightApp.Link link = new LightApp.Link()) {
            assertShowsWhatTheLightHolds(LightApp.open(light));
        }
    }

    @Test
    public void noLightShowsTheErrorPromptAfterRetriesThatLeaveTheScreenFree() throws Exception {
        LightApp.wifiConnected();
        CommonUtils.setServer_IP(org.robolectric.RuntimeEnvironment.getApplication(), WifiLight.HOST);
        Robolectric.buildActivity(ThirdActivity.class).setup();
        Thread.sleep(300);   // the send fails at once, as nothing listens
        long start = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue("the retry's wait holds the main thread", System.currentTimeMillis() - start < 800);
        LightApp.waitFor(() -> "Getting data error,Please check your wifi?".equals(LightApp.message(LightApp.latestAlert())));
        assertTrue(CommonUtils.getdataError(org.robolectric.RuntimeEnvironment.getApplication()));
    }
}
