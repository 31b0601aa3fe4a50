/*
 * Drives the Bluetooth screen through the welcome dialog as a user would and checks stored groups,
 * row controls, the frames each light logs, the answer box and the timeout. Every test starts with
 * all lights out of every group and with System.out captured in out. mesh() drains that buffer, so
 * a bare mesh() call throws away setup output before the step under check. Mesh answers are posted
 * to the main looper, so any step that waits on a light calls idle() or idleFor() before
 * asserting.
 */
package com.seldero.xz.seldero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.csr.mesh.MeshNetwork;
import com.seldero.xz.seldero.BlueToothUtils.entities.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Bluetooth screen as a user drives it. The lights are the mesh stand-in's (lights.txt: 101 Tank
 * left, 102 Tank right, 103 Sump); what reaches them is read from the log they print on System.out.
 * Defaults of a new row: begin 07:30, end 14:30, level 50.
 */
@RunWith(RobolectricTestRunner.class)
public class BlueToothActivityTest {
    /**
     * Receives everything printed during a test; the lights' log lines are read from it.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream systemOut;
    private ActivityController<BlueToothActivity> controller;
    private BlueToothActivity activity;

    /** The mesh outlives each test, as it is one per process: every light leaves its groups first. */
    @Before
    public void leaveGroupsAndListen() {
        // A throwaway screen used only as a DeviceController; it is destroyed after the loop,
        // which clears its handler and mesh listener.
        ActivityController<BlueToothActivity> controller = Robolectric.buildActivity(BlueToothActivity.class).setup();
        for (Device light : controller.get().getDevices(20)) {
            // With no groups, each light is sent an empty list, which undoes memberships left by
            // earlier tests.
            membership(controller.get(), light.getDeviceId());
        }
        controller.destroy();
        systemOut = System.out;
        // Capture starts after the cleanup, so its messages never reach mesh(); autoflush puts
        // each line in out immediately.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restoreOut() {
        System.setOut(systemOut);
    }

    @Test
    public void bluetoothOnTheWelcomeDialogListsTheGroups() {
        // Stored out of id order; the expected order Tank, Sump shows that rows follow ids.
        groups().edit().putString("2", "Sump").putString("1", "Tank").commit();
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        open(welcome);
        // Starting the Bluetooth screen finishes the welcome.
        assertTrue(welcome.isFinishing());
        assertEquals(Arrays.asList("Tank", "Sump"), names());
    }

    @Test
    public void addedAndRenamedGroupsAreThereAfterARestart() {
        groups().edit().putString("1", "Tank").commit();
        open();
        activity.findViewById(R.id.BTgroupAdd).performClick();
        AlertDialog add = LightApp.latestAlert();
        // OK stays disabled while no name is typed.
        assertFalse(add.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // Saved as id 2, the lowest free id after Tank's 1.
        type(add, "Sump");
        ((TextView) row(1).findViewById(R.id.groupName)).performLongClick();
        // The long click on row 1's name opened the rename dialog, which now names group 2 Reef.
        type(LightApp.latestAlert(), "Reef");
        assertEquals(Arrays.asList("Tank", "Reef"), names());
        // The rename overwrites the same key rather than adding a new one.
        assertEquals("Reef", groups().getString("2", null));

        // A fresh screen reads the names back from preferences.
        open();
        assertEquals(Arrays.asList("Tank", "Reef"), names());
    }

    @Test
    public void pickingLightsSendsThemTheGroupAndClosesTheProgressBox() {
        open();
        activity.findViewById(R.id.BTgroupAdd).performClick();
        type(LightApp.latestAlert(), "Tank");
        row(0).findViewById(R.id.btnSettingGroup).performClick();
        AlertDialog picker = LightApp.latestAlert();
        // Lights appear in id order: 101, 102, 103.
        assertEquals(Arrays.asList("Tank left", "Tank right", "Sump"), items(picker));
        shadowOf(picker).clickOnItem(0);
        // The tap shows a progress box while the light's answer is pending.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Runs the posted membership answer, which closes the box.
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // 103 joins, then a second tap on 101 takes it out again.
        shadowOf(picker).clickOnItem(2);
        idle();
        shadowOf(picker).clickOnItem(0);
        idle();
        // Each change wraps the groups message in attention on and attention off.
        assertEquals(Arrays.asList("101 (Tank left): attention on", "101 (Tank left): groups [1]",
                "101 (Tank left): attention off", "103 (Sump): attention on", "103 (Sump): groups [1]",
                "103 (Sump): attention off", "101 (Tank left): attention on", "101 (Tank left): groups []",
                "101 (Tank left): attention off"), mesh());
        row(0).findViewById(R.id.btnSettingGroup).performClick();
        idle();
        // Ticks are read back from the lights: only Sump, at position 2, is still in group 1.
        SparseBooleanArray ticked = LightApp.latestAlert().getListView().getCheckedItemPositions();
        assertEquals(Arrays.asList(false, false, true), Arrays.asList(ticked.get(0), ticked.get(1), ticked.get(2)));
    }

    @Test
    public void offOnAndTimerSendTheirFrameToTheGroupsLightsOnly() {
        groups().edit().putString("1", "Tank").putString("2", "Sump").commit();
        open();
        // 101 is in group 1, 102 in groups 1 and 2, and 103 in none.
        membership(activity, 101, 1);
        membership(activity, 102, 1, 2);
        // Discards the membership messages.
        mesh();
        row(1).findViewById(R.id.groupSwitch_on).performClick();
        // The frame goes to group 2, and only its member logs it.
        assertEquals(Arrays.asList("102 (Tank right): data to group 2: ff010000320000a0"), mesh());
        row(0).findViewById(R.id.groupSwitch_timer).performClick();
        row(0).findViewById(R.id.groupSwitch_off).performClick();
        // Timer, then off: each frame reaches both members of group 1 and never reaches 103.
        assertEquals(Arrays.asList("101 (Tank left): data to group 1: ff01071e320e1ea0",
                "102 (Tank right): data to group 1: ff01071e320e1ea0",
                "101 (Tank left): data to group 1: ff01071e000e1ea0",
                "102 (Tank right): data to group 1: ff01071e000e1ea0"), mesh());
    }

    @Test
    public void theLevelBarSendsTheLevelOnRelease() {
        groups().edit().putString("1", "Tank").commit();
        open();
        membership(activity, 103, 1);
        row(0).findViewById(R.id.groupSwitch_on).performClick();
        mesh();
        View bar = row(0).findViewById(R.id.groupSeekbar2);
        // The right end gives the top level, and the left end gives level 0.
        touch(bar, bar.getWidth());
        touch(bar, 0); // the bar's 0..9 are clamped to 10: level 0
        assertEquals(Arrays.asList("103 (Sump): data to group 1: ff010000640000a0",
                "103 (Sump): data to group 1: ff010000000000a0"), mesh());
    }

    @Test
    public void afterTheScreenIsRecreatedEachRowShowsAndSendsItsOwnLevel() {
        groups().edit().putString("1", "Tank").putString("2", "Sump").commit();
        open();
        membership(activity, 101, 1);
        touch(row(0).findViewById(R.id.groupSeekbar2), 0);   // Tank: level 0; Sump keeps 50
        // Recreation goes through saved state; idle() lets the restored rows settle.
        activity = controller.recreate().get();
        idle();
        // Bar progress runs 10 above the level: Tank's 0 reads 10 and Sump's untouched 50 reads
        // 60.
        assertEquals(10, ((SeekBar) row(0).findViewById(R.id.groupSeekbar2)).getProgress());
        assertEquals(60, ((SeekBar) row(1).findViewById(R.id.groupSeekbar2)).getProgress());
        mesh();
        row(0).findViewById(R.id.groupSwitch_on).performClick();
        // The frame carries the restored level 0, the same frame that level 0 gives in the
        // level-bar test.
        assertEquals(Arrays.asList("101 (Tank left): data to group 1: ff010000000000a0"), mesh());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theLevelIsWrittenWholeOnTheBarsThumbOffAndOn() {
        // The fixed screen size and native graphics mode set above make draw() produce real pixels
        // to inspect.
        groups().edit().putString("1", "Tank").commit();
        open();
        SeekBar bar = row(0).findViewById(R.id.groupSeekbar2);
        // Read at level 0 while the row is still off.
        int off = thumbColourWithTheLevelOnIt(bar, 0);
        // Mid-bar, this only checks that the number stays whole on the thumb.
        thumbColourWithTheLevelOnIt(bar, bar.getWidth() / 2);
        row(0).findViewById(R.id.groupSwitch_on).performClick();
        // Switched on and at full level, the thumb must be coloured differently from the off one.
        assertTrue(off != thumbColourWithTheLevelOnIt(bar, bar.getWidth()));
    }

    /** Taps the bar at x, checks that the white level number lies whole on the thumb; returns the thumb's colour. */
    private static int thumbColourWithTheLevelOnIt(SeekBar bar, int x) {
        touch(bar, x);
        Bitmap drawn = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(drawn));
        Rect thumb = new Rect(bar.getThumb().getBounds());
        // Thumb bounds are in the drawable's own space; SeekBar draws the thumb shifted by left
        // padding minus thumb offset, and by top padding.
        thumb.offset(bar.getPaddingLeft() - bar.getThumbOffset(), bar.getPaddingTop());
        assertTrue(thumb + " on the bar", thumb.left >= 0 && thumb.right <= bar.getWidth());
        int white = 0;
        for (int px = 0; px < drawn.getWidth(); px++) {
            for (int py = 0; py < drawn.getHeight(); py++) {
                // Any pure white pixel counts as part of the number and must lie inside the thumb.
                if (drawn.getPixel(px, py) == Color.WHITE) {
                    white++;
                    assertTrue(px + "," + py + " of the level is off the thumb " + thumb, thumb.contains(px, py));
                }
            }
        }
        // More than 100 white pixels are required, so a number that is never drawn fails instead
        // of passing with nothing to check.
        assertTrue(white > 100);
        // A pixel just inside the thumb's top-left corner gives its fill colour.
        return drawn.getPixel(thumb.left + 1, thumb.top + 1);
    }

    @Test
    public void beginAndEndTimeAreKeptAndSentInTimerMode() {
        groups().edit().putString("1", "Tank").commit();
        open();
        membership(activity, 102, 1);
        mesh();
        pickTime(R.id.benginTimeLogo, 8, 15);
        assertEquals(Arrays.asList(), mesh()); // off: kept, not sent
        // Switching to timer sends the first frame; an end time picked while in timer mode sends
        // another at once.
        row(0).findViewById(R.id.groupSwitch_timer).performClick();
        pickTime(R.id.endTimeLogo, 20, 45);
        // Off still sends a frame, unlike a time picked while off.
        row(0).findViewById(R.id.groupSwitch_off).performClick();
        assertEquals(Arrays.asList("102 (Tank right): data to group 1: ff01080f320e1ea0",
                "102 (Tank right): data to group 1: ff01080f32142da0",
                "102 (Tank right): data to group 1: ff01080f00142da0"), mesh());
        // Times are shown as two-digit hours and minutes.
        assertEquals("08:15", ((TextView) row(0).findViewById(R.id.beginTime)).getText().toString());
        assertEquals("20:45", ((TextView) row(0).findViewById(R.id.endTime)).getText().toString());
    }

    @Test
    public void sendThenRefreshShowsTheLightsAnswer() {
        open();
        activity.findViewById(R.id.returndatarefresh).performClick();
        TextView answer = activity.findViewById(R.id.showreturntext);
        // Nothing is stored before the first send, so refresh shows an empty answer.
        assertEquals("", answer.getText().toString());
        // The send box goes to group 0, so all three lights log it.
        activity.findViewById(R.id.SendDataBtn).performClick();
        // Runs the posted dataAnswered, which stores the answer as hex.
        idle();
        activity.findViewById(R.id.returndatarefresh).performClick();
        assertEquals(Arrays.asList("101 (Tank left): data to group 0: ff010b000a0c00a0",
                "102 (Tank right): data to group 0: ff010b000a0c00a0",
                "103 (Sump): data to group 0: ff010b000a0c00a0"), mesh());
        // Refresh shows the stored hex text.
        assertEquals("0067ff010b000a0c00a0", answer.getText().toString());
    }

    @Test
    public void withoutAnAnswerTheWaitTimesOutOnTheMainThread() {
        groups().edit().putString("1", "Tank").commit();
        open();
        row(0).findViewById(R.id.btnSettingGroup).performClick();
        AlertDialog picker = LightApp.latestAlert();
        shadowOf(picker).clickOnItem(0);
        // With the listener in place the answer arrives, so a full 15000 ms pass with no timeout
        // toast.
        idleFor(15000);
        assertNull(ShadowToast.getLatestToast());

        // The answers get lost; the wait runs from the tap (showing the progress box moves the clock).
        MeshNetwork.get().setListener(null);
        long asked = SystemClock.uptimeMillis();
        shadowOf(picker).clickOnItem(1);
        // Moves the clock to 14999 ms after the tap, 1 ms short of UI_TIMEOUT_MS.
        idleFor(asked + 14999 - SystemClock.uptimeMillis());
        assertNull(ShadowToast.getLatestToast());
        // The box is still up just before the deadline.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The last millisecond fires the timeout: the toast shows and the box closes.
        idleFor(1);
        assertEquals("The operation has timed out", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private void open() {
        open(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
    }

    /** Waits out the splash, picks Bluetooth and opens the screen the welcome starts. */
    private void open(Activity welcome) {
        idleFor(2500);
        // The positive button picks Bluetooth on the welcome dialog.
        LightApp.click(LightApp.latestAlert(), DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(BlueToothActivity.class.getName(), next.getComponent().getClassName());
        // Built from the welcome's own intent, as the app would start the screen.
        controller = Robolectric.buildActivity(BlueToothActivity.class, next).setup();
        activity = controller.get();
        // Lets fragment setup and any posted work finish before the test touches the rows.
        idle();
    }

    /** Puts a light in these groups through the app's own DeviceController, and lets it answer. */
    private static void membership(BlueToothActivity controller, int lightId, Integer... groups) {
        controller.setSelectedDeviceId(lightId);
        // The listener does nothing; an empty groups array sends an empty list, which takes the
        // light out of every group.
        controller.setDeviceGroups(new ArrayList<Integer>(Arrays.asList(groups)), (id, ok, info) -> { });
        // Runs the posted groupsAnswered, so the membership is in place before the next step.
        idle();
    }

    private static SharedPreferences groups() {
        // The same file that BlueToothActivity keeps its groups in.
        return RuntimeEnvironment.getApplication().getSharedPreferences("BlueToothGroups", Context.MODE_PRIVATE);
    }

    private ViewGroup rows() {
        return activity.findViewById(R.id.contain_groupLayout);
    }

    /**
     * Row order follows group ids, so row 0 holds the lowest user id.
     */
    private View row(int index) {
        return rows().getChildAt(index);
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < rows().getChildCount(); i++) {
            names.add(((TextView) row(i).findViewById(R.id.groupName)).getText().toString());
        }
        return names;
    }

    private static void type(AlertDialog dialog, String text) {
        LightApp.findEditText(dialog.getWindow().getDecorView()).setText(text);
        LightApp.click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            items.add(String.valueOf(dialog.getListView().getItemAtPosition(i)));
        }
        return items;
    }

    private void pickTime(int logo, int hour, int minute) {
        row(0).findViewById(logo).performClick();
        AlertDialog dialog = LightApp.latestAlert();
        TimePicker picker = dialog.findViewById(R.id.timePicker);
        picker.setHour(hour);
        picker.setMinute(minute);
        LightApp.click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** A tap on a bar at x: the bar takes that position and is released there. */
    private static void touch(View bar, float x) {
        long now = SystemClock.uptimeMillis();
        // y 1 lies inside the bar; DOWN then UP at the same x makes a tap with no drag.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
    }

    /** What the lights logged since the last call, without the "mesh light " prefix. */
    private List<String> mesh() {
        List<String> lines = new ArrayList<String>();
        for (String line : out.toString().split("\n")) {
            // Other printed lines are ignored.
            if (line.startsWith("mesh light ")) {
                lines.add(line.substring("mesh light ".length()));
            }
        }
        // Reset so the next call returns only newer lines.
        out.reset();
        return lines;
    }

    private static void idle() {
        // Runs everything already due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock by millis and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
