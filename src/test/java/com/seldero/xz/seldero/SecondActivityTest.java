/*
 * Drives SecondActivity under Robolectric against a WifiLight, with one group of tests per drawer
 * page: home mode arrows and light button, manual levels, auto stages, thunder, lunar, version and
 * name, factory reset and quit, and then layout and drawing checks. Each test gets a new light and
 * activity from the @Before method, and the light is stopped afterwards. Helpers click views or
 * drawer entries and then idle the main looper. frames() counts how far the light's log grows, so
 * a test can wait for exactly the frames its action caused and inspect them. Assertions compare
 * screen text and bar positions with the int arrays the light returns from state().
 */
package com.seldero.xz.seldero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSeekBar;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import wifilight.WifiLight;

/** SecondActivity (style 1): each drawer page against the Wi-Fi light stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SecondActivityTest {
    /**
     * Indexed by state("Model")[2]; the order matters because the home arrows wrap from index 4
     * back to 0.
     */
    private static final String[] MODES = {"Auto", "Manual", "Demo", "Thunder", "Off"};
    /**
     * Channel bars in order: bar c matches ManualData[4 + c] on the manual page and AutoData<n>[5
     * + c] on the auto page.
     */
    private static final int[] BARS = {R.id.seekBar1, R.id.seekBar2, R.id.seekBar3, R.id.seekBar4,
            R.id.seekBar5, R.id.seekBar6, R.id.seekBar7};
    /**
     * Home page percentage labels in the same channel order, each showing ManualData[4 + c]
     * followed by "%".
     */
    private static final int[] LEDS = {R.id.led1, R.id.led2, R.id.led3, R.id.led4, R.id.led5, R.id.led6, R.id.led7};
    /**
     * Recreated for every test by openSecondActivity and stopped by stopLight.
     */
    private WifiLight light;
    private SecondActivity activity;

    /**
     * Runs before every test, so no test sees another test's light state or activity.
     */
    @Before
    public void openSecondActivity() throws Exception {
        light = new WifiLight(1, 8899);
        activity = (SecondActivity) LightApp.open(light);
    }

    @After
    public void stopLight() {
        // Stops the light opened in openSecondActivity, so the next test starts a light of its
        // own.
        LightApp.stop(light);
    }

    /**
     * Entries are drawer positions: 0 home, 1 manual, 2 auto, 3 thunder, 4 lunar, 5 version, 6
     * default setting, 7 quit. Idling afterwards runs the tasks the switch posted, so the page's
     * views exist before the caller looks them up.
     */
    private void open(int entry) {
        activity.selectItem(entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The lunar page asks the light for its lunar data as it opens. */
    private void openLunar() {
        // Waits for that one frame, so tests read the page only after the request has reached the
        // light.
        frames(1, () -> open(4));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SeekBar bar(int id) {
        return (SeekBar) activity.findViewById(id);
    }

    /** Runs a user's action and waits until the light has got as many more frames; returns them. */
    private List<String> frames(int count, Runnable action) {
        // The log size is read before the action, so the result holds only this action's frames.
        // For example, a log of 5 and a count of 2 waits until the size is at least 7 and returns
        // entries 5 and 6.
        int before = light.log().size();
        action.run();
        // The frames reach the light outside the main looper, so idling alone does not show them;
        // this waits on the log instead.
        LightApp.waitFor(() -> light.log().size() >= before + count);
        return light.log().subList(before, before + count);
    }

    /**
     * Idles after the click so posted UI updates and dialogs are in place before the caller
     * asserts.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags a bar to value and lifts the finger. */
    private void release(int id, int value) {
        SeekBar bar = bar(id);
        // setProgress only moves the thumb. The bar's registered listener is then called with
        // onStopTrackingTouch, as a real finger lift would, and in these tests that is what makes
        // the page send levels.
        bar.setProgress(value);
        ((ShadowSeekBar) Shadow.extract(bar)).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** Opens a time dialog with a click on id, sets the time and presses OK. */
    private void pickTime(int id, int hour, int minute) {
        // The click opens the dialog, and latestAlert returns it because it is the most recent one
        // shown.
        click(id);
        AlertDialog dialog = LightApp.latestAlert();
        TimePicker picker = dialog.findViewById(R.id.timePicker);
        picker.setHour(hour);
        picker.setMinute(minute);
        // Only the positive button commits the picked time; the tests that wrap this in frames()
        // expect it to send one frame.
        LightApp.click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Zero-pads both parts the way the pages show times: time(7, 5) gives "07:05".
     */
    private static String time(int hour, int minute) {
        return String.format("%02d:%02d", hour, minute);
    }

    /**
     * Parses the label "Stage 12" into 12.
     */
    private int shownStage() {
        return Integer.parseInt(text(R.id.textStage).replace("Stage ", ""));
    }

    /**
     * Re-reads the label after every click, stepping back with imageLast or forward with imageNext
     * until the shown stage equals the target.
     */
    private void goToStage(int stage) {
        while (shownStage() > stage) click(R.id.imageLast);
        while (shownStage() < stage) click(R.id.imageNext);
    }

    /**
     * Checks the auto page against the light's stored data for one stage: its label, its start,
     * its end, the day end time and all seven levels.
     */
    private void assertStageShown(int stage) {
        int[] auto = light.state("AutoData" + stage);
        // ThunderData[8] holds the stage count, and [9] and [10] hold the hour and minute at which
        // the day ends.
        int[] thunder = light.state("ThunderData");
        // A stage ends where the next one begins, except the last stage, which ends at the day end
        // time. With 3 stages and stage 3, next is null, so endTime must equal time(thunder[9],
        // thunder[10]).
        int[] next = stage < thunder[8] ? light.state("AutoData" + (stage + 1)) : null;
        assertEquals("Stage " + stage, text(R.id.textStage));
        // AutoData<n>[3] and [4] are the stage's start hour and minute.
        assertEquals(time(auto[3], auto[4]), text(R.id.beginTime));
        assertEquals(next != null ? time(next[3], next[4]) : time(thunder[9], thunder[10]), text(R.id.endTime));
        assertEquals(time(thunder[9], thunder[10]), text(R.id.textView8));
        for (int c = 0; c < 7; c++) {
            assertEquals(auto[5 + c], bar(BARS[c]).getProgress());
        }
    }

    // KRV_home

    @Test
    public void homeArrowSwitchesTheLightsModeAndHomeShowsIt() {
        // Home starts out showing the name of the mode the light reports.
        assertEquals(MODES[light.state("Model")[2]], text(R.id.textModel));
        List<String> sent = frames(1, () -> click(R.id.imageNext));
        // The frame itself is the assertion message, so a mismatch prints what was actually sent.
        assertTrue(sent.get(0), sent.get(0).startsWith("got ee 05 01 00"));
        assertEquals(1, light.state("Model")[2]);
        int[] manual = light.state("ManualData");
        assertEquals("Manual", text(R.id.textModel));
        // After the switch, the home labels show the manual levels.
        for (int c = 0; c < 7; c++) assertEquals(manual[4 + c] + "%", text(LEDS[c]));

        // The round trip through another page makes home rebuild, and it must still show Manual.
        open(1);
        open(0);
        assertEquals("Manual", text(R.id.textModel));
        assertEquals(manual[10] + "%", text(R.id.led7));
    }

    @Test
    public void homeArrowsWrapAroundBetweenAutoAndOff() {
        // Left from Auto (0) wraps to Off (4), and right from Off wraps back to Auto.
        frames(1, () -> click(R.id.imageLast));
        assertEquals(4, light.state("Model")[2]);
        assertEquals("Off", text(R.id.textModel));
        frames(1, () -> click(R.id.imageNext));
        assertEquals(0, light.state("Model")[2]);
        assertEquals("Auto", text(R.id.textModel));
    }

    @Test
    public void lightButtonTurnsTheLightOffThenBackOnInItsModeAndShowsWhich() {
        // The first press turns the light off, and Output[4], the first channel, drops to zero.
        List<String> off = frames(1, () -> shadowOf(activity).clickMenuItem(R.id.light_on));
        assertTrue(off.get(0), off.get(0).startsWith("got ee 06 00 00 00 00 00 00 00 00 00"));
        assertEquals(0, light.state("Output")[4]);
        // The round trip through another page happens before the menu icon is read.
        open(1);
        open(0);
        assertEquals(R.drawable.light_off_red, lightButtonIcon());
        List<String> on = frames(1, () -> shadowOf(activity).clickMenuItem(R.id.light_on));
        // Turning back on sends the current mode as its digit: with mode 0 the frame starts "got
        // ee 05 00".
        assertTrue(on.get(0), on.get(0).startsWith("got ee 05 0" + light.state("Model")[2]));
        assertEquals(R.drawable.light_off, lightButtonIcon());
    }

    @Test
    public void aFailedSendIsRetriedASecondLaterWithoutHoldingTheScreen() throws Exception {
        // With the light stopped, the send from the arrow click fails.
        light.stop();
        click(R.id.imageNext);
        Thread.sleep(300);   // the send fails at once, as nothing listens
        // Wall time is measured around 100 ms of looper time; over 800 ms would mean the retry's
        // delay ran on the main thread.
        long start = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue("the retry's wait holds the main thread", System.currentTimeMillis() - start < 800);
        // After the restart, the empty action only waits for the retried frame, which must be the
        // same mode switch.
        light.start();
        List<String> retried = frames(1, () -> { });
        assertTrue(retried.get(0), retried.get(0).startsWith("got ee 05 01 00"));
    }

    /**
     * Waits until the menu item is visible, then returns the resource id its icon drawable was
     * created from.
     */
    private int lightButtonIcon() {
        LightApp.waitFor(() -> shadowOf(activity).getOptionsMenu().findItem(R.id.light_on).isVisible());
        return shadowOf(shadowOf(activity).getOptionsMenu().findItem(R.id.light_on).getIcon()).getCreatedFromResId();
    }

    // KRV_Manual

    @Test
    public void manualShowsTheLightsLevelsAndSaveStoresTheEditedOnes() {
        open(1);
        int[] manual = light.state("ManualData");
        for (int c = 0; c < 7; c++) assertEquals(manual[4 + c], bar(BARS[c]).getProgress());
        assertEquals(manual[4] + "%", text(R.id.textView1));

        // Moving the bar without a release sends nothing; only the save click below is expected to
        // send a frame.
        bar(R.id.seekBar3).setProgress(77);
        frames(1, () -> click(R.id.btnsave));
        // seekBar3 is channel index 2, which is ManualData[4 + 2].
        assertEquals(77, light.state("ManualData")[6]);
        // Channels that were not edited keep their stored values.
        assertEquals(manual[4], light.state("ManualData")[4]);

        open(0);
        open(1);
        // Reopening reads the level back from the light, so the saved value shows.
        assertEquals(77, bar(R.id.seekBar3).getProgress());
        assertEquals("77%", text(R.id.textView3));
    }

    @Test
    public void manualBarReleaseSendsTheLiveLevels() {
        open(1);
        // A release sends all live levels: Output[4] is channel 1, and Output[10] is channel 7 at
        // whatever its bar shows.
        frames(1, () -> release(R.id.seekBar1, 55));
        int[] out = light.state("Output");
        assertEquals(55, out[4]);
        assertEquals(bar(R.id.seekBar7).getProgress(), out[10]);
        assertEquals("55%", text(R.id.textView1));

        open(0);
        open(1);
        // The live level is still on the bar after the page is reopened.
        assertEquals(55, bar(R.id.seekBar1).getProgress());
    }

    // KRV_Auto

    @Test
    public void autoShowsEachStageAsTheLightHoldsItAndArrowsStopAtTheEnds() {
        open(2);
        // The page opens on whichever stage it chooses, and that stage must already match the
        // light.
        assertStageShown(shownStage());
        goToStage(1);
        // Left at stage 1 stays at stage 1.
        click(R.id.imageLast);
        assertStageShown(1);
        for (int stage = 2; stage <= 3; stage++) {
            click(R.id.imageNext);
            assertStageShown(stage);
        }
        // The light starts with three stages, so right at stage 3 stays at stage 3.
        click(R.id.imageNext);
        assertStageShown(3);
    }

    @Test
    public void autoBarReleaseSendsTheLiveLevels() {
        open(2);
        frames(1, () -> release(R.id.seekBar2, 66));
        // seekBar2 is the second channel, which is Output[5].
        assertEquals(66, light.state("Output")[5]);
        assertEquals(bar(R.id.seekBar1).getProgress(), light.state("Output")[4]);
    }

    @Test
    public void autoSaveSendsTheStagesEditedLevelsAndStartTime() {
        open(2);
        goToStage(2);
        // seekBar4 is channel index 3, which is AutoData2[5 + 3] = auto[8] below.
        bar(R.id.seekBar4).setProgress(44);
        pickTime(R.id.beginTime, 11, 45);
        assertEquals("11:45", text(R.id.beginTime));
        frames(1, () -> click(R.id.button2));
        int[] auto = light.state("AutoData2");
        assertEquals(11, auto[3]);
        assertEquals(45, auto[4]);
        assertEquals(44, auto[8]);

        open(0);
        open(2);
        goToStage(2);
        assertStageShown(2);
    }

    @Test
    public void autoDefaultPutsTheStagesPresetAndSaveSendsIt() {
        open(2);
        goToStage(1);
        // button1 fills in the stage's preset on screen only; nothing is sent until button2 saves.
        click(R.id.button1);
        assertEquals(8, bar(R.id.seekBar3).getProgress());
        frames(1, () -> click(R.id.button2));
        int[] auto = light.state("AutoData1");
        // The stored preset for stage 1: start 07:00, channel 1 at 0, channel 3 at 8, channel 5 at
        // 5.
        assertEquals(7, auto[3]);
        assertEquals(0, auto[4]);
        assertEquals(0, auto[5]);
        assertEquals(8, auto[7]);
        assertEquals(5, auto[9]);

        open(0);
        open(2);
        goToStage(1);
        assertStageShown(1);
    }

    @Test
    public void autoAddStageRaisesTheCountAndTheNewStageCanBeShown() {
        open(2);
        // imageView2 asks to add a stage, and confirming sends one frame; the count goes from 3 to
        // 4.
        click(R.id.imageView2);
        frames(1, () -> LightApp.click(LightApp.latestAlert(), DialogInterface.BUTTON_POSITIVE));
        assertEquals(4, light.state("ThunderData")[8]);
        goToStage(4);
        assertStageShown(4);
        // The new stage is now the last one, so right stays on stage 4.
        click(R.id.imageNext);
        assertEquals(4, shownStage());
    }

    @Test
    public void autoDeleteStageLowersTheCountAndShiftsTheLaterStages() {
        int[] third = light.state("AutoData3");
        open(2);
        goToStage(2);
        // imageView3 asks to delete the shown stage. Confirming sends two frames, and the old
        // stage 3's start and first level move into slot 2.
        click(R.id.imageView3);
        frames(2, () -> LightApp.click(LightApp.latestAlert(), DialogInterface.BUTTON_POSITIVE));
        assertEquals(2, light.state("ThunderData")[8]);
        assertEquals(third[3], light.state("AutoData2")[3]);
        assertEquals(third[5], light.state("AutoData2")[5]);

        open(0);
        open(2);
        goToStage(2);
        assertStageShown(2);
        // Only two stages remain, so right from stage 2 stays on stage 2.
        click(R.id.imageNext);
        assertEquals(2, shownStage());
    }

    @Test
    public void autoSaveOnAnotherStageSendsThatStagesOwnStartTime() {
        int[] second = light.state("AutoData2");
        open(2);
        goToStage(1);
        // Sets and saves 06:00 on stage 1 before moving on.
        pickTime(R.id.beginTime, 6, 0);
        frames(1, () -> click(R.id.button2));
        assertEquals(6, light.state("AutoData1")[3]);
        click(R.id.imageNext);
        bar(R.id.seekBar1).setProgress(33);
        // Saving stage 2 must send stage 2's own start time, not the 06:00 picked on stage 1.
        frames(1, () -> click(R.id.button2));
        int[] auto = light.state("AutoData2");
        assertEquals(time(second[3], second[4]), time(auto[3], auto[4]));
        assertEquals(33, auto[5]);
    }

    @Test
    public void autoStageCountStaysWithinOneToTwenty() {
        open(2);
        // Adds 17 stages, one per count from 4 to 20, taking the count from 3 to 20.
        for (int count = 4; count <= 20; count++) {
            click(R.id.imageView2);
            frames(1, () -> LightApp.click(LightApp.latestAlert(), DialogInterface.BUTTON_POSITIVE));
        }
        assertEquals(20, light.state("ThunderData")[8]);
        // A 21st add shows a toast instead; there is no frames() wait here because the count stays
        // at 20.
        click(R.id.imageView2);
        LightApp.click(LightApp.latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Sorry,The Max Stage is 20", ShadowToast.getTextOfLatestToast());

        // Each pass goes to the last stage and deletes it; the first pass deletes stage 20 and
        // leaves 19, and 19 passes bring the count down to 1.
        for (int count = 19; count >= 1; count--) {
            goToStage(count + 1);
            click(R.id.imageView3);
            frames(1, () -> LightApp.click(LightApp.latestAlert(), DialogInterface.BUTTON_POSITIVE));
        }
        assertEquals(1, light.state("ThunderData")[8]);
        // Deleting the only stage is refused, yet saving still sends a frame for stage 1 and the
        // count stays 1.
        click(R.id.imageView3);
        LightApp.click(LightApp.latestAlert(), DialogInterface.BUTTON_POSITIVE);
        List<String> next = frames(1, () -> click(R.id.button2));
        assertTrue(next.get(0), next.get(0).startsWith("got ee 02 01"));
        assertEquals(1, light.state("ThunderData")[8]);
    }

    @Test
    public void autoDayEndTimeReachesTheLightAndEndsTheLastStage() {
        open(2);
        // textView8 holds the day end time, and picking it sends one frame.
        frames(1, () -> pickTime(R.id.textView8, 23, 15));
        int[] thunder = light.state("ThunderData");
        assertEquals(23, thunder[9]);
        assertEquals(15, thunder[10]);
        // Changing the day end time leaves the stage count at 3.
        assertEquals(3, thunder[8]);

        open(0);
        open(2);
        goToStage(3);
        assertStageShown(3);
        // The last stage's end shows the new day end time.
        assertEquals("23:15", text(R.id.endTime));
    }

    // KRV_Thunder

    @Test
    public void thunderSwitchReachesTheLightAndStaysAfterReopening() {
        int[] before = light.state("ThunderData");
        open(3);
        CompoundButton thunder = activity.findViewById(R.id.thunderSwitch);
        // The switch is checked exactly when ThunderData[2] is 1; the next assertion expects one
        // click to set it to 0.
        assertEquals(before[2] == 1, thunder.isChecked());
        frames(1, () -> thunder.performClick());
        assertEquals(0, light.state("ThunderData")[2]);
        // The switch frame leaves the stage count unchanged.
        assertEquals(before[8], light.state("ThunderData")[8]);

        open(0);
        open(3);
        assertFalse(((CompoundButton) activity.findViewById(R.id.thunderSwitch)).isChecked());
    }

    @Test
    public void thunderBeginAndEndTimesReachTheLightAndStayAfterReopening() {
        open(3);
        int[] thunder = light.state("ThunderData");
        // ThunderData[3] and [4] are the begin time, and [5] and [6] are the end time.
        assertEquals(time(thunder[3], thunder[4]), text(R.id.beginTime));
        assertEquals(time(thunder[5], thunder[6]), text(R.id.endTime));
        // The time dialogs open from the layouts, and each OK sends one frame.
        frames(1, () -> pickTime(R.id.beginTimeLayout, 6, 30));
        frames(1, () -> pickTime(R.id.endTimeLayout, 7, 5));
        thunder = light.state("ThunderData");
        assertEquals(time(6, 30), time(thunder[3], thunder[4]));
        assertEquals(time(7, 5), time(thunder[5], thunder[6]));

        open(0);
        open(3);
        assertEquals("06:30", text(R.id.beginTime));
        assertEquals("07:05", text(R.id.endTime));
    }

    // KRV_Lunar

    @Test
    public void lunarShowsTheLightsSettingsOnTheFirstVisit() {
        openLunar();
        int[] lunar = light.state("LunarData");
        assertEquals(lunar[2] == 1, ((CompoundButton) activity.findViewById(R.id.lunarSwitch)).isChecked());
        assertEquals(time(lunar[3], lunar[4]), text(R.id.beginTime));
        assertEquals(time(lunar[5], lunar[6]), text(R.id.endTime));
        assertEquals(lunar[7], bar(R.id.seekBar).getProgress());
        assertEquals(lunar[7] + "%", text(R.id.textSeekBar));
        // The year is split across two values weighted by 255: for 2025, lunar[8] = 7 and lunar[9]
        // = 240, since 7 * 255 + 240 = 2025.
        assertEquals((lunar[8] * 255 + lunar[9]) + "/" + lunar[10] + "/" + lunar[11], text(R.id.moonDate));
    }

    @Test
    public void lunarSwitchReachesTheLightAndStaysAfterReopening() {
        int[] lunar = light.state("LunarData");
        openLunar();
        frames(1, () -> ((CompoundButton) activity.findViewById(R.id.lunarSwitch)).performClick());
        assertEquals(0, light.state("LunarData")[2]);
        // Turning the switch off keeps the stored begin time.
        assertEquals(time(lunar[3], lunar[4]), time(light.state("LunarData")[3], light.state("LunarData")[4]));

        open(0);
        openLunar();
        assertFalse(((CompoundButton) activity.findViewById(R.id.lunarSwitch)).isChecked());
    }

    @Test
    public void lunarBeginAndEndTimesReachTheLightAndStayAfterReopening() {
        openLunar();
        frames(1, () -> pickTime(R.id.beginTimeLayout, 21, 0));
        frames(1, () -> pickTime(R.id.endTimeLayout, 5, 45));
        int[] lunar = light.state("LunarData");
        assertEquals(time(21, 0), time(lunar[3], lunar[4]));
        assertEquals(time(5, 45), time(lunar[5], lunar[6]));

        open(0);
        openLunar();
        assertEquals("21:00", text(R.id.beginTime));
        assertEquals("05:45", text(R.id.endTime));
    }

    @Test
    public void lunarMoonDateReachesTheLightAndStaysAfterReopening() {
        openLunar();
        click(R.id.moonDateLayout);
        AlertDialog dialog = LightApp.latestAlert();
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(2025, 6, 4);
        // DatePicker months count from 0, so 6 is July; the light stores 7 and the page shows
        // "2025/7/4".
        frames(1, () -> LightApp.click(dialog, DialogInterface.BUTTON_POSITIVE));
        int[] lunar = light.state("LunarData");
        assertEquals(2025, lunar[8] * 255 + lunar[9]);
        assertEquals(7, lunar[10]);
        assertEquals(4, lunar[11]);

        open(0);
        openLunar();
        assertEquals("2025/7/4", text(R.id.moonDate));
    }

    @Test
    public void lunarBrightnessReachesTheLightAndStaysAfterReopening() {
        openLunar();
        // Releasing the lunar bar sends the brightness straight away.
        frames(1, () -> release(R.id.seekBar, 80));
        assertEquals(80, light.state("LunarData")[7]);
        assertEquals("80%", text(R.id.textSeekBar));

        open(0);
        openLunar();
        assertEquals(80, bar(R.id.seekBar).getProgress());
    }

    // KRV_Version, KRV_DefaultSetting, quit

    @Test
    public void versionRenamesTheLightAndHomeShowsTheName() {
        open(5);
        click(R.id.lightName);
        AlertDialog dialog = LightApp.latestAlert();
        // The name field is found by searching the dialog's view tree.
        LightApp.findEditText(dialog.getWindow().getDecorView()).setText("Tank light");
        LightApp.click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Tank light", text(R.id.textName));

        // Goes home through the drawer, where the action bar title must carry the new name.
        LightApp.pickInDrawer(activity, 0);
        assertEquals("Tank light", activity.getActionBar().getTitle().toString());
        open(5);
        assertEquals("Tank light", text(R.id.textName));
    }

    @Test
    public void versionKeepsTheNameWhenTheNewOneIsEmpty() {
        open(5);
        String name = text(R.id.textName);
        click(R.id.lightName);
        // Confirming with the field left empty shows a toast and keeps the old name.
        LightApp.click(LightApp.latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("name can not be null", ShadowToast.getTextOfLatestToast());
        assertEquals(name, text(R.id.textName));
    }

    @Test
    public void versionShowsUpdateAndVersionToasts() {
        open(5);
        click(R.id.checkUpdate);
        assertEquals("It's been the latest version.", ShadowToast.getTextOfLatestToast());
        click(R.id.softVersion);
        assertEquals("Current version is V2.06E", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void defaultSettingCancelFromVersionAndFromItsOwnPageReturnsHomeWithoutSending() {
        // The log size is recorded first; neither cancel may add a frame.
        int before = light.log().size();
        open(5);
        click(R.id.defaultsetting);
        LightApp.click(LightApp.latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        // Cancelling the confirmation from the version page brings back home.
        assertEquals("Auto", text(R.id.textModel));

        // Entry 6 shows its confirmation at once instead of opening a page.
        open(6);
        AlertDialog dialog = LightApp.latestAlert();
        assertTrue(dialog.isShowing());
        assertEquals("This will delete all settings from your light and reset to factory default.", LightApp.message(dialog));
        LightApp.click(dialog, DialogInterface.BUTTON_NEGATIVE);
        // textModel is present only on home, so finding it proves the return.
        assertNotNull(activity.findViewById(R.id.textModel));
        assertEquals(before, light.log().size());
    }

    @Test
    public void quitAsksFirstAndCancelKeepsThePage() {
        // The default-setting dialog is dismissed before the quit entry is opened.
        open(6);
        LightApp.click(LightApp.latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        open(7);
        AlertDialog dialog = LightApp.latestAlert();
        assertEquals("Do you want to quit?", LightApp.message(dialog));
        LightApp.click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertNotNull(activity.findViewById(R.id.textModel));
    }

    @Test
    public void resetOnBothPagesSendsTheResetAndComesBackThroughTheWelcomeInTheFactoryState() {
        // Both reset paths are covered: entry 6 confirms directly, and entry 5 needs the
        // defaultsetting button first.
        for (int entry : new int[]{6, 5}) {
            // Switching to Manual first means that seeing Auto afterwards shows the reset took
            // effect.
            frames(1, () -> click(R.id.imageNext));
            assertEquals("Manual", text(R.id.textModel));
            open(entry);
            if (entry == 5) {
                click(R.id.defaultsetting);
            }
            List<String> sent = frames(1, () -> LightApp.click(LightApp.latestAlert(), DialogInterface.BUTTON_POSITIVE));
            assertTrue(sent.get(0), sent.get(0).startsWith("got ee 08 01"));
            assertEquals("Reset", ShadowToast.getTextOfLatestToast());   // the app goes on while the light resets
            // No activity is started at once; the Welcome screen follows only after the delay
            // below.
            assertNull(shadowOf(activity).getNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
            // The activity returned through the Welcome screen replaces the field, so the next
            // pass and stopLight work on it.
            activity = (SecondActivity) LightApp.welcome(WifiLight.HOST);
            LightApp.waitFor(LightApp::loaded);
            assertEquals("Auto", text(R.id.textModel));
        }
    }

    // On a phone's screen

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void everyPageShowsItsTextsAndControlsOnAPhoneScreen() {
        // Entries 0 to 5 are pages; 6 and 7 only open dialogs.
        for (int entry = 0; entry <= 5; entry++) {
            open(entry);
            LightApp.assertOnScreen(activity.findViewById(R.id.second_activity));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureOnlyButtonsShowTheirWordInTheirOwnColour() {
        // Collects every button that is only a picture: both arrows, the settings icon, the light
        // button in both states and the add and delete stage icons.
        List<Drawable> buttons = new ArrayList<>();
        buttons.add(((ImageView) activity.findViewById(R.id.imageLast)).getDrawable());
        buttons.add(((ImageView) activity.findViewById(R.id.imageNext)).getDrawable());
        buttons.add(activity.getDrawable(R.mipmap.action_settings));
        buttons.add(shadowOf(activity).getOptionsMenu().findItem(R.id.light_on).getIcon());
        frames(1, () -> shadowOf(activity).clickMenuItem(R.id.light_on));
        buttons.add(shadowOf(activity).getOptionsMenu().findItem(R.id.light_on).getIcon());
        open(2);
        buttons.add(((ImageView) activity.findViewById(R.id.imageView2)).getDrawable());
        buttons.add(((ImageView) activity.findViewById(R.id.imageView3)).getDrawable());
        // Seeded with the top-left colours of the two mode pictures, so no button may share a fill
        // with them either.
        List<Integer> fills = new ArrayList<>();   // the mode pictures they sat beside first
        fills.add(drawn(activity.getDrawable(R.drawable.ic_auto)).getPixel(0, 0));
        fills.add(drawn(activity.getDrawable(R.drawable.ic_manual)).getPixel(0, 0));
        for (int i = 0; i < buttons.size(); i++) {
            Bitmap button = drawn(buttons.get(i));
            // The top-left pixel is taken as the button's fill, and it must differ from every fill
            // already collected.
            int fill = button.getPixel(0, 0);
            assertFalse("button " + i + "'s colour is another's", fills.contains(fill));
            fills.add(fill);
            boolean word = false;
            for (int x = 0; x < button.getWidth(); x++) {
                for (int y = 0; y < button.getHeight(); y++) {
                    // A word counts as shown if any pixel's lightness differs from the fill by
                    // more than 120.
                    word |= Math.abs(lightness(button.getPixel(x, y)) - lightness(fill)) > 120;
                }
            }
            assertTrue("button " + i + " shows a word", word);
        }
    }

    private static Bitmap drawn(Drawable picture) {
        // Renders at the drawable's own size into a bitmap, so pixels can be read.
        Bitmap drawn = Bitmap.createBitmap(picture.getIntrinsicWidth(), picture.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        picture.setBounds(0, 0, drawn.getWidth(), drawn.getHeight());
        picture.draw(new Canvas(drawn));
        return drawn;
    }

    private static int lightness(int color) {
        // A weighted average of the channels: white gives 255, and pure red gives 255 * 299 / 1000
        // = 76.
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    }
}
