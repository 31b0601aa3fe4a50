/*
 * Each test starts a fresh WifiLight of style 0, listening on 8899, and opens the app to it
 * through LightApp.open, which leaves a MainActivity with its data loaded. Tests switch drawer
 * pages with open(), act on views and dialogs, and wrap each action that must reach the light in
 * sent(), which waits until the light's log has grown by a given count. Checks compare what the
 * views show with light.state(key) arrays, where levels() takes seven channel values from a fixed
 * offset. Depth rows are read from the app's asset JSON. @After waits for pending sends before
 * stopping the light.
 */
package com.seldero.xz.seldero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.seldero.xz.seldero.part_1_fragment.Fragment_Auto;
import com.seldero.xz.seldero.part_1_fragment.Fragment_Home;
import com.seldero.xz.seldero.part_1_fragment.Fragment_Lunar;
import com.seldero.xz.seldero.part_1_fragment.Fragment_Manual;
import com.seldero.xz.seldero.part_1_fragment.Fragment_Thunder;
import com.seldero.xz.seldero.part_1_fragment.Fragment_Version;
import com.seldero.xz.seldero.util.CommonUtils;
import com.seldero.xz.seldero.util.VerticalSeekBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import wifilight.WifiLight;

/**
 * MainActivity (style 0) as the app opens it, each drawer page against the Wi-Fi light stand-in:
 * what a page shows is what the light holds, and what a user changes reaches the light.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Home page LED labels in channel order; shown() parses each as a number.
     */
    private static final int[] LEDS = {R.id.led1, R.id.led2, R.id.led3, R.id.led4, R.id.led5, R.id.led6, R.id.led7};
    /**
     * The seven channel bars on the Manual and Auto pages, read through progress().
     */
    private static final int[] BARS = {R.id.seekBar1, R.id.seekBar2, R.id.seekBar3, R.id.seekBar4, R.id.seekBar5,
            R.id.seekBar6, R.id.seekBar7};
    /**
     * Percent labels beside the channel bars; shown() drops the "%" before parsing.
     */
    private static final int[] LABELS = {R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4,
            R.id.textView5, R.id.textView6, R.id.textView7};
    /**
     * Second label row on the Manual and Auto pages, filled when a depth row is chosen.
     */
    private static final int[] DEPTH_LABELS = {R.id.textView11, R.id.textView12, R.id.textView13, R.id.textView14,
            R.id.textView15, R.id.textView16, R.id.textView17};
    /** The depth table's keys in the order of the frame's seven channels. */
    private static final String[] CHANNELS = {"v400", "v425", "v450", "v470", "v500", "v7000", "v4000"};

    /**
     * A new light for each test; the app reaches it at WifiLight.HOST.
     */
    private WifiLight light;
    private MainActivity activity;

    /**
     * LightApp.open waits until the loading dialog is gone, so every test starts on Home with the
     * light's data shown.
     */
    @Before
    public void openMainActivity() throws Exception {
        light = new WifiLight(0, 8899);
        Activity opened = LightApp.open(light);
        assertTrue("style 0 opens MainActivity", opened instanceof MainActivity);
        activity = (MainActivity) opened;
    }

    /**
     * LightApp.stop first waits until the main looper is idle and no send thread is alive, so no
     * frame from this test reaches the next one's light.
     */
    @After
    public void stopLight() {
        LightApp.stop(light);
    }

    /**
     * AutoData rows hold the start hour and minute at 3 and 4 and the levels from 5; ManualData
     * levels start at 4, and Model[2] is the mode number.
     */
    @Test
    public void homeShowsTheRunningStageAndArrowsSwitchTheLightsMode() {
        assertTrue(page() instanceof Fragment_Home);
        assertEquals("Auto", text(R.id.textModel));
        int[] auto = light.state("AutoData" + stageShown());
        assertEquals(hhmm(auto[3], auto[4]), text(R.id.beginTime));
        assertArrayEquals(levels(auto, 5), shown(LEDS));

        sent(1, () -> view(R.id.imageNext).performClick());
        assertEquals("Manual", text(R.id.textModel));
        assertEquals(1, light.state("Model")[2]);
        assertArrayEquals(levels(light.state("ManualData"), 4), shown(LEDS));

        // Two steps back from Manual pass Auto and then wrap round to Off (mode 4), so the arrows
        // move through a ring.
        sent(1, () -> view(R.id.imageLast).performClick());
        sent(1, () -> view(R.id.imageLast).performClick());
        assertEquals("Off", text(R.id.textModel));
        assertEquals(4, light.state("Model")[2]);

        ViewPager modes = view(R.id.viewPager);   // swiped on to the next picture: Auto again
        sent(1, () -> modes.setCurrentItem(modes.getCurrentItem() + 1, true));
        assertEquals("Auto", text(R.id.textModel));
        assertEquals(0, light.state("Model")[2]);
    }

    @Test
    public void homeBeforeTheFirstStageShowsTheStageRunningSinceTheEveningBefore() {
        TimeZone zone = TimeZone.getDefault();
        // Minute of the UTC day, 0 to 1439.
        int minute = (int) (System.currentTimeMillis() / 60000 % 1440);
        // Minutes to add to UTC to reach 01:00. Example: at 10:00 UTC, minute is 600, and (60 -
        // 600) % 1440 is -540, which becomes 900.
        int toOneAm = ((60 - minute) % 1440 + 1440) % 1440;   // the phone's clock at 01:00
        // Offsets above 12 hours are taken the other way, so 900 becomes -540, that is UTC-9, and
        // the phone reads 01:00.
        TimeZone.setDefault(new SimpleTimeZone((toOneAm > 720 ? toOneAm - 1440 : toOneAm) * 60000, "phone"));
        // The zone only needs to hold while the page loads; finally restores it even if open
        // fails.
        try {
            open(0);
        } finally {
            TimeZone.setDefault(zone);
        }
        // ThunderData[8] is the stage count, so the last stage is the one expected before the
        // first stage starts.
        int last = light.state("ThunderData")[8];
        assertEquals("Stage " + last, text(R.id.textStage));
        int[] auto = light.state("AutoData" + last);
        assertEquals(hhmm(auto[3], auto[4]), text(R.id.beginTime));
    }

    @Test
    public void homeDepthButtonsAndBarShowAndSendTheChosenDepthsRow() throws Exception {
        // From the opening depth of 0, the plus button gives 1 m. The bar is released at 17, and
        // the minus button then gives 16.
        sent(1, () -> view(R.id.btn_depth_ac).performClick());
        assertHomeDepth(1);
        sent(1, () -> release(view(R.id.btn_seekbar), 17));
        assertHomeDepth(17);
        sent(1, () -> view(R.id.btn_depth_de).performClick());
        assertHomeDepth(16);
    }

    @Test
    public void lightButtonTurnsTheLightOffThenBackOnInItsMode() {
        // Manual is chosen first so the check below can see the light return to mode 1 rather than
        // to Auto.
        sent(1, () -> view(R.id.imageNext).performClick());
        // The first press turns the light off: all seven output levels become 0.
        sent(1, () -> shadowOf(activity).clickMenuItem(R.id.light_on));
        assertArrayEquals(new int[7], levels(light.state("Output"), 4));
        // The second press must send a frame starting with the given prefix and leave the light in
        // Manual again.
        sent(1, () -> shadowOf(activity).clickMenuItem(R.id.light_on));
        assertTrue(lastFrame().startsWith("got ee 05 01 "));
        assertEquals(1, light.state("Model")[2]);
    }

    @Test
    public void quitAsksFirstAndCancelKeepsThePage() {
        // Drawer entry 6 asks before quitting; Cancel closes the dialog and leaves Home in place.
        open(6);
        AlertDialog ask = LightApp.latestAlert();
        assertEquals("Do you want to quit?", LightApp.message(ask));
        LightApp.click(ask, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ask.isShowing());
        assertTrue(page() instanceof Fragment_Home);
    }

    @Test
    public void manualShowsTheLightsLevelsSendsABarOnReleaseAndSaves() {
        // The Manual page fills both its labels and its bars from ManualData.
        assertTrue(open(1) instanceof Fragment_Manual);
        int[] manual = levels(light.state("ManualData"), 4);
        assertArrayEquals(manual, shown(LABELS));
        assertArrayEquals(manual, progress(BARS));

        // Releasing bar 3 at 77 sends the page's seven levels as the light's Output, with channel
        // 3 changed.
        sent(1, () -> release(view(R.id.seekBar3), 77));
        manual[2] = 77;
        assertEquals("77%", text(R.id.textView3));
        assertArrayEquals(manual, levels(light.state("Output"), 4));

        // Save copies the current levels into ManualData on the light.
        sent(1, () -> view(R.id.btnsave).performClick());
        assertArrayEquals(manual, levels(light.state("ManualData"), 4));

        view(R.id.goAuto).performClick();   // the depth picture at its own width
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, view(R.id.imageView1).getLayoutParams().width);
    }

    @Test
    public void manualAndAutoDepthAndPowerControlsShowAndSendTheChosenDepthsRow() throws Exception {
        // The same checks run on the Manual page (1) and the Auto page (2).
        for (int entry : new int[]{1, 2}) {
            open(entry);
            sent(1, () -> release(view(R.id.verticalSeekBar2), 100));
            assertEquals("100%", text(R.id.manual_power_val));
            assertDepthLevels(30, 100);   // depth bar at 0: 30 m
            // Depth is 30 minus the depth bar's progress: minus goes from 30 to 29, and releasing
            // at 12 gives 30 - 12 = 18.
            sent(1, () -> view(R.id.manual_depth_de).performClick());
            assertEquals("29M", text(R.id.manual_depth_val));
            assertDepthLevels(29, 100);
            sent(1, () -> release(view(R.id.verticalSeekBar1), 12));
            assertEquals("18M", text(R.id.manual_depth_val));
            assertDepthLevels(18, 100);
            sent(1, () -> view(R.id.manual_depth_ac).performClick());
            // Depth plus gives 19 m and power minus gives 99%, so each level of row 19 is scaled
            // by 0.99 and truncated.
            sent(1, () -> view(R.id.manual_power_de).performClick());
            assertEquals("19M", text(R.id.manual_depth_val));
            assertEquals("99%", text(R.id.manual_power_val));
            assertDepthLevels(19, 99);
            sent(1, () -> view(R.id.manual_power_ac).performClick());
            assertDepthLevels(19, 100);
        }
    }

    @Test
    public void verticalBarSendsOnATouchReleaseNotOnSetProgress() throws Exception {
        // This checks that setProgress alone sends nothing and leaves both value labels empty;
        // only a touch released on the bar sends.
        open(1);
        VerticalSeekBar power = view(R.id.verticalSeekBar2);
        VerticalSeekBar depth = view(R.id.verticalSeekBar1);
        assertTrue(power.getHeight() > 0 && depth.getHeight() > 0);
        int before = light.log().size();
        power.setProgress(100);
        depth.setProgress(10);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(R.id.manual_power_val));
        assertEquals("", text(R.id.manual_depth_val));

        sent(1, () -> touch(power, 0));   // released at the top: the bar's max
        // Exactly one frame is sent, for the power bar only; the two setProgress calls added none.
        assertEquals(before + 1, light.log().size());
        assertEquals("100%", text(R.id.manual_power_val));
        sent(1, () -> touch(depth, 0));
        // Lifted at the top, the depth bar reaches its maximum of 30, which is 0 m.
        assertEquals(30, depth.getProgress());
        assertEquals("0M", text(R.id.manual_depth_val));
        assertDepthLevels(0, 100);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void verticalBarDraggedInsideTheScrollingPageSendsOnRelease() {
        // On a 360x640dp screen the Manual page scrolls. It is scrolled so the power bar is in
        // view, and the events go through the activity, so the page's ScrollView sees the drag
        // first.
        open(1);
        VerticalSeekBar power = view(R.id.verticalSeekBar2);
        ((ScrollView) page().getView()).scrollTo(0, power.getTop());
        int[] at = new int[2];
        power.getLocationInWindow(at);
        float x = at[0] + power.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down at the bar's middle, a move up to a quarter of its height, then up at its top. The
        // release must still reach the bar and set 100%.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, at[1] + power.getHeight() / 2f, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, at[1] + power.getHeight() / 4f, 0));
        sent(1, () -> activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, at[1], 0)));
        assertEquals("100%", text(R.id.manual_power_val));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void everyPageShowsItsTextsAndControlsOnAPhoneScreen() {
        // Drawer entries 0 to 5 are the pages; entry 6 is quit.
        for (int entry = 0; entry <= 5; entry++) {
            open(entry);
            LightApp.assertOnScreen(view(R.id.content_frame));
        }
    }

    @Test
    public void autoBrowsesStagesAndSavesEditedAndDefaultLevels() {
        assertTrue(open(2) instanceof Fragment_Auto);
        // k is the stage Auto opens on. j is its neighbour: the next stage unless k is the last
        // one. With 3 stages and k = 3, j is 2 via imageLast.
        int k = stageShown();
        assertAutoStageShown(k);
        int stages = light.state("ThunderData")[8];
        int j = k < stages ? k + 1 : k - 1;
        view(k < stages ? R.id.imageNext : R.id.imageLast).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(j, stageShown());
        assertAutoStageShown(j);

        // Releasing one bar sends all seven bars' values as the light's Output.
        sent(1, () -> release(view(R.id.seekBar5), 66));
        assertEquals("66%", text(R.id.textView5));
        assertArrayEquals(progress(BARS), levels(light.state("Output"), 4));
        // The new start is only shown here; it reaches the light with Save.
        pickTime(R.id.beginTime, 9, 40);
        assertEquals("09:40", text(R.id.beginTime));
        sent(1, () -> view(R.id.button2).performClick());
        int[] saved = light.state("AutoData" + j);
        // Saved AutoData holds the stage number at 2, then the start hour and minute.
        assertArrayEquals(new int[]{j, 9, 40}, Arrays.copyOfRange(saved, 2, 5));
        assertArrayEquals(progress(BARS), levels(saved, 5));

        view(R.id.button1).performClick();   // Default: this stage's preset
        String[] begin = text(R.id.beginTime).split(":");
        // Default then Save must store the preset exactly as the labels, bars and start time show
        // it.
        sent(1, () -> view(R.id.button2).performClick());
        saved = light.state("AutoData" + j);
        assertArrayEquals(new int[]{Integer.parseInt(begin[0]), Integer.parseInt(begin[1])},
                Arrays.copyOfRange(saved, 3, 5));
        assertArrayEquals(shown(LABELS), levels(saved, 5));
        assertArrayEquals(progress(BARS), levels(saved, 5));

        pickTime(R.id.beginTime, 9, 40);   // then another stage is saved: with its own start
        int[] other = light.state("AutoData" + k);
        view(j > k ? R.id.imageLast : R.id.imageNext).performClick();
        sent(1, () -> view(R.id.button2).performClick());
        // Saving stage k must keep k's stored start, not the time edited on stage j.
        assertArrayEquals(Arrays.copyOfRange(other, 3, 5), Arrays.copyOfRange(light.state("AutoData" + k), 3, 5));
    }

    @Test
    public void autoOpensWithNoStageCountStoredYet() {
        // The Bit9 entry is removed from the app's ThunderData preferences before the Auto page is
        // opened.
        activity.getSharedPreferences("ThunderData", Context.MODE_PRIVATE).edit().remove("Bit9").commit();
        assertTrue(open(2) instanceof Fragment_Auto);
        assertTrue(view(R.id.viewPager).isShown());
    }

    @Test
    public void autoSetsTheDayEndAndAddsAndDeletesStages() {
        open(2);
        // The day end is picked on textView8. ThunderData holds the stage count (3 here) at 8 and
        // the end hour and minute at 9 and 10.
        sent(1, () -> pickTime(R.id.textView8, 23, 15));
        assertEquals("23:15", text(R.id.textView8));
        int[] thunder = light.state("ThunderData");
        assertArrayEquals(new int[]{3, 23, 15}, Arrays.copyOfRange(thunder, 8, 11));

        sent(1, () -> confirm(R.id.imageView2, "add one stage?"));
        assertEquals(4, light.state("ThunderData")[8]);
        // Four presses of next stop at the new last stage, so the Auto arrows do not wrap.
        browse(R.id.imageNext, 4);
        assertEquals(4, stageShown());
        // A new stage starts at 00:00 and ends at the day end, since it is the last stage.
        assertEquals("00:00", text(R.id.beginTime));
        assertEquals("23:15", text(R.id.endTime));

        browse(R.id.imageLast, 2);
        assertEquals(2, stageShown());
        int[] third = light.state("AutoData3");
        int[] fourth = light.state("AutoData4");
        // Deleting stage 2 takes three frames. Stages 3 and 4 move down to 2 and 3, with their
        // times and levels (indices 3 to 11) unchanged.
        sent(3, () -> confirm(R.id.imageView3, "delete this stage?"));
        assertEquals(3, light.state("ThunderData")[8]);
        assertArrayEquals(Arrays.copyOfRange(third, 3, 12), Arrays.copyOfRange(light.state("AutoData2"), 3, 12));
        assertArrayEquals(Arrays.copyOfRange(fourth, 3, 12), Arrays.copyOfRange(light.state("AutoData3"), 3, 12));
        browse(R.id.imageNext, 4);
        assertEquals(3, stageShown());
        assertAutoStageShown(3);
    }

    @Test
    public void thunderShowsTheLightsSettingsAndSendsSwitchAndTimes() {
        assertTrue(open(3) instanceof Fragment_Thunder);
        // ThunderData holds the switch at 2, the begin time at 3 and 4, and the end time at 5 and
        // 6.
        int[] thunder = light.state("ThunderData");
        Switch on = view(R.id.thunderSwitch);
        assertEquals(thunder[2] == 1, on.isChecked());
        assertEquals(hhmm(thunder[3], thunder[4]), text(R.id.beginTime));
        assertEquals(hhmm(thunder[5], thunder[6]), text(R.id.endTime));

        sent(1, on::performClick);
        assertEquals(thunder[2] == 1 ? 0 : 1, light.state("ThunderData")[2]);
        sent(1, () -> pickTime(R.id.beginTimeLayout, 6, 5));
        sent(1, () -> pickTime(R.id.endTimeLayout, 16, 45));
        assertEquals("06:05", text(R.id.beginTime));
        assertEquals("16:45", text(R.id.endTime));
        int[] now = light.state("ThunderData");
        assertArrayEquals(new int[]{thunder[2] == 1 ? 0 : 1, 6, 5, 16, 45}, Arrays.copyOfRange(now, 2, 7));
        // Fields from 7 on, the stage count and the day end among them, must not change.
        assertArrayEquals(Arrays.copyOfRange(thunder, 7, 11), Arrays.copyOfRange(now, 7, 11));
    }

    @Test
    public void lunarShowsTheLightsSettingsAndSendsEachChange() {
        assertTrue(sent(1, () -> open(4)) instanceof Fragment_Lunar);   // it asks the light first
        int[] lunar = light.state("LunarData");
        Switch on = view(R.id.lunarSwitch);
        assertEquals(lunar[2] == 1, on.isChecked());
        assertEquals(hhmm(lunar[3], lunar[4]), text(R.id.beginTime));
        assertEquals(hhmm(lunar[5], lunar[6]), text(R.id.endTime));
        // The year is stored as two values with base 255: 2025 is 7 and 240, and 7 * 255 + 240 =
        // 2025.
        assertEquals((lunar[8] * 255 + lunar[9]) + "/" + lunar[10] + "/" + lunar[11], text(R.id.moonDate));
        assertEquals(lunar[7] + "%", text(R.id.textSeekBar));

        sent(1, on::performClick);
        sent(1, () -> pickTime(R.id.beginTimeLayout, 19, 45));
        sent(1, () -> {
            view(R.id.moonDateLayout).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = LightApp.latestAlert();
            ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(2025, 5, 1);
            LightApp.click(dialog, DialogInterface.BUTTON_POSITIVE);
        });
        sent(1, () -> release(view(R.id.seekBar), 80));
        assertEquals("19:45", text(R.id.beginTime));
        assertEquals("2025/06/01", text(R.id.moonDate));
        assertEquals("80%", text(R.id.textSeekBar));
        int[] now = light.state("LunarData");
        // LunarData after the changes: the switch is flipped, the begin time is new, the end time
        // is unchanged, the level at 7 is 80, and then come the year pair, the month and the day.
        assertArrayEquals(new int[]{lunar[2] == 1 ? 0 : 1, 19, 45, lunar[5], lunar[6], 80,
                2025 / 255, 2025 % 255, 6, 1}, Arrays.copyOfRange(now, 2, 12));
    }

    @Test
    public void versionRenamesTheLightShowsVersionsAndCancelOfDefaultGoesHome() {
        assertTrue(open(5) instanceof Fragment_Version);
        assertEquals(CommonUtils.getLightName(activity), text(R.id.textName));
        view(R.id.lightName).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog rename = LightApp.latestAlert();
        // Renaming stores the name where CommonUtils.getLightName reads it, so it survives
        // reopening the page.
        LightApp.findEditText(rename.getWindow().getDecorView()).setText("Reef tank");
        LightApp.click(rename, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Reef tank", text(R.id.textName));
        assertEquals("Reef tank", CommonUtils.getLightName(activity));
        open(5);
        assertEquals("Reef tank", text(R.id.textName));
        // Going Home through the drawer shows the light's name as the action bar title.
        LightApp.pickInDrawer(activity, 0);
        assertEquals(CommonUtils.getLightName(activity), activity.getActionBar().getTitle().toString());
        open(5);

        view(R.id.checkUpdate).performClick();
        assertEquals("It's been the latest version.", ShadowToast.getTextOfLatestToast());
        view(R.id.softVersion).performClick();
        assertEquals("Current version is V2.06E", ShadowToast.getTextOfLatestToast());

        // Cancelling the reset dialog returns to Home without resetting.
        view(R.id.defaultsetting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog reset = LightApp.latestAlert();
        assertTrue(LightApp.message(reset).startsWith("This will delete all settings"));
        LightApp.click(reset, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(page() instanceof Fragment_Home);
    }

    // --- helpers ---

    private Fragment open(int entry) {
        // Idling commits the page's fragment transaction before page() looks in content_frame.
        activity.selectItem(entry);
        shadowOf(Looper.getMainLooper()).idle();
        return page();
    }

    private Fragment page() {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Does a user's action and waits until the light has got that many more frames. */
    private Fragment sent(int frames, Runnable action) {
        // At least the given number of new frames is required, so extra frames do not fail the
        // wait. The returned page lets open() be wrapped, as the Lunar test does.
        int before = light.log().size();
        action.run();
        shadowOf(Looper.getMainLooper()).idle();
        LightApp.waitFor(() -> light.log().size() >= before + frames);
        return page();
    }

    private String lastFrame() {
        List<String> log = light.log();
        // This throws if the light has logged nothing.
        return log.get(log.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // Unchecked cast to the caller's type; a wrong type fails where the result is used.
        return (T) activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int stageShown() {
        // Reads N from a "Stage N" label.
        return Integer.parseInt(text(R.id.textStage).replace("Stage ", ""));
    }

    private int[] shown(int[] ids) {
        int[] values = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // A label with text other than digits and "%" throws NumberFormatException.
            values[i] = Integer.parseInt(text(ids[i]).replace("%", ""));
        }
        return values;
    }

    private int[] progress(int[] ids) {
        int[] values = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = ((SeekBar) view(ids[i])).getProgress();
        }
        return values;
    }

    private static int[] levels(int[] answer, int from) {
        // Seven channel values from index `from`: with 5, indices 5 to 11.
        return Arrays.copyOfRange(answer, from, from + 7);
    }

    private static String hhmm(int hour, int minute) {
        return String.format("%02d:%02d", hour, minute);
    }

    /** The depth table's row for a depth in metres, each level scaled by power %, read from the asset file. */
    private static int[] row(int depth, int power) throws Exception {
        // The asset array is indexed by depth in metres.
        JSONObject row = new JSONArray(new String(Files.readAllBytes(Paths.get("src/main/assets/lightdata.json")),
                StandardCharsets.UTF_8)).getJSONObject(depth);
        int[] values = new int[CHANNELS.length];
        for (int i = 0; i < CHANNELS.length; i++) {
            // The level is truncated after scaling, so 87.5 at 99% becomes 86.625 and then 86.
            values[i] = (int) (row.getDouble(CHANNELS[i]) * power / 100);
        }
        return values;
    }

    private void assertHomeDepth(int depth) throws Exception {
        // On Home the depth bar's progress equals the depth, unlike the inverted depth bar on
        // Manual and Auto.
        assertEquals(depth + "m", text(R.id.btn_depth_data));
        assertEquals(depth, ((SeekBar) view(R.id.btn_seekbar)).getProgress());
        assertArrayEquals(row(depth, 100), shown(LEDS));
        assertArrayEquals(row(depth, 100), levels(light.state("Output"), 4));
    }

    /** The Manual/Auto page shows the row in both label rows and the bars, and the light got it. */
    private void assertDepthLevels(int depth, int power) throws Exception {
        int[] row = row(depth, power);
        assertArrayEquals(row, shown(DEPTH_LABELS));
        assertArrayEquals(row, shown(LABELS));
        assertArrayEquals(row, progress(BARS));
        assertArrayEquals(row, levels(light.state("Output"), 4));
    }

    private void assertAutoStageShown(int k) {
        int[] auto = light.state("AutoData" + k);
        int[] thunder = light.state("ThunderData");
        // A stage ends where the next one starts; the last stage ends at the day end in
        // ThunderData[9..10].
        int[] next = k == thunder[8] ? Arrays.copyOfRange(thunder, 9, 11)
                : Arrays.copyOfRange(light.state("AutoData" + (k + 1)), 3, 5);
        assertEquals(hhmm(auto[3], auto[4]), text(R.id.beginTime));
        assertEquals(hhmm(next[0], next[1]), text(R.id.endTime));
        // textView8 always shows the day end, whatever stage is shown.
        assertEquals(hhmm(thunder[9], thunder[10]), text(R.id.textView8));
        assertArrayEquals(levels(auto, 5), shown(LABELS));
        assertArrayEquals(levels(auto, 5), progress(BARS));
    }

    /** Moves a bar as a drag would and lets it go: its listener's onStopTrackingTouch. */
    private void release(View bar, int progress) {
        ((SeekBar) bar).setProgress(progress);
        // VerticalSeekBar keeps its own listener type in the field mListener, so it is read by
        // reflection. A plain SeekBar's listener comes from the Robolectric shadow.
        if (bar instanceof VerticalSeekBar) {
            ((VerticalSeekBar.OnSeekBarChangeListener) ReflectionHelpers.getField(bar, "mListener"))
                    .onStopTrackingTouch((VerticalSeekBar) bar);
        } else {
            shadowOf((SeekBar) bar).getOnSeekBarChangeListener().onStopTrackingTouch((SeekBar) bar);
        }
    }

    /** A finger put down on the bar's middle and lifted at height y. */
    private static void touch(View bar, float y) {
        long t = SystemClock.uptimeMillis();
        // Both events use x = 1 inside the bar. The release 100 ms later is at height y.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 1, y, 0));
    }

    private void pickTime(int id, int hour, int minute) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = LightApp.latestAlert();
        // The time is set on the dialog's picker and then confirmed with OK, which also idles the
        // main looper.
        TimePicker picker = dialog.findViewById(R.id.timePicker);
        picker.setHour(hour);
        picker.setMinute(minute);
        LightApp.click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private void confirm(int id, String question) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = LightApp.latestAlert();
        // The dialog's question is checked before OK is pressed.
        assertEquals(question, LightApp.message(dialog));
        LightApp.click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private void browse(int arrow, int times) {
        for (int i = 0; i < times; i++) {
            view(arrow).performClick();
            // Idling after each press lets each arrow's update finish before the next press.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
