package com.seldero.xz.seldero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import wifilight.WifiLight;

/**
 * Drives the app as a user would under Robolectric: the host's Wi-Fi, the welcome flow, the
 * dialogs, and waiting for the light's replies, which come back on real socket threads.
 */
public class LightApp {

    /** The phone is on the light's network, as the host would report it. */
    public static void wifiConnected() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"LED-LIGHT\"");
        shadowOf(info).setNetworkId(1);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * Starts the light, then the app on a phone connected to it, as far as the screen that the
     * light's style names, once its data is loaded; null if the app opens none.
     */
    public static Activity open(WifiLight light) throws IOException {
        light.start();
        wifiConnected();
        Activity opened = welcome(WifiLight.HOST);
        waitFor(LightApp::loaded);
        return opened;
    }

    /** Runs the main thread's due work, and lets the clock and the light's threads move on, until done. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            SystemClock.sleep(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Lets the app finish what it is sending (its send threads and the replies they post to the
     * main thread), so nothing of one test reaches the next; then stops the light, if any.
     */
    public static void stop(WifiLight light) {
        waitFor(() -> shadowOf(Looper.getMainLooper()).isIdle() && !sending());
        if (light != null) {
            light.stop();
        }
    }

    private static boolean sending() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getClass().getName().endsWith("SendDataThread")) {
                return true;
            }
        }
        return false;
    }

    public static AlertDialog latestAlert() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String message(AlertDialog dialog) {
        return String.valueOf(((ShadowAlertDialog) Shadow.extract(dialog)).getMessage());
    }

    public static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts WelcomeActivity, waits out the splash, picks Wifi, types the address and presses OK;
     * returns the activity that the app opens then (null if none).
     */
    public static Activity welcome(String address) {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        click(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        AlertDialog ip = latestAlert();
        findEditText(ip.getWindow().getDecorView()).setText(address);
        click(ip, DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        Activity opened = (Activity) Robolectric.buildActivity(classOf(next), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return opened;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether the loading box is gone. */
    public static boolean loaded() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest == null || !latest.isShowing() || !(latest instanceof android.app.ProgressDialog);
    }

    /** Opens the drawer, taps an entry and lets the drawer close, as a user does. */
    public static void pickInDrawer(Activity activity, int entry) {
        DrawerLayout layout = activity.findViewById(R.id.drawer_layout);
        layout.openDrawer(GravityCompat.START);
        slide(layout);
        ListView drawer = activity.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getChildAt(entry), entry, entry);
        slide(layout);
    }

    /** Runs a second of frames; the drawer moves on each frame's draw (computeScroll). */
    private static void slide(DrawerLayout layout) {
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            layout.computeScroll();
        }
    }

    /**
     * Every text and control that a page shows has a size and lies whole on the screen, once the
     * page is scrolled to it where the page scrolls.
     */
    public static void assertOnScreen(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        boolean pager = view instanceof ViewPager;   // its pages beside the shown one lie off screen
        if (view instanceof ViewGroup && !pager) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                assertOnScreen(((ViewGroup) view).getChildAt(i));
            }
        }
        boolean shown = pager || (view instanceof TextView ? ((TextView) view).getText().length() > 0
                : view instanceof ImageView ? ((ImageView) view).getDrawable() != null || view.getBackground() != null
                : view instanceof SeekBar || view.isClickable());
        if (!shown) {
            return;
        }
        int top = 0;
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            top += v.getTop();
            if (v.getParent() instanceof ScrollView) {
                ((ScrollView) v.getParent()).scrollTo(0, top);
            }
        }
        Rect visible = new Rect();
        if (!view.getGlobalVisibleRect(visible) || visible.width() < view.getWidth() || visible.height() < view.getHeight()) {
            throw new AssertionError((view.getId() == View.NO_ID ? view.toString()
                    : view.getResources().getResourceEntryName(view.getId())) + " is not whole on the screen: " + visible);
        }
    }

    /** The texts a user sees in a view tree, one a line. */
    public static String screen(View view) {
        StringBuilder text = new StringBuilder();
        screen(view, text);
        return text.toString();
    }

    private static void screen(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                screen(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /**
     * A poor Wi-Fi link on the light's address to a light on port 8898: it passes each frame on
     * and writes the answer back in two pieces 0.1 s apart. The first try of each of the seven
     * frames after the connect frame fails: the first gets no answer at all, the others are closed
     * unanswered.
     */
    static class Link implements AutoCloseable {
        private final ServerSocket server = new ServerSocket();
        private final List<Socket> silent = new ArrayList<>();

        Link() throws IOException {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(WifiLight.HOST, 8899));
            new Thread(this::serve).start();
        }

        private void serve() {
            Set<String> tried = new HashSet<>();
            while (!server.isClosed()) {
                try {
                    Socket app = server.accept();
                    byte[] frame = app.getInputStream().readNBytes(14);
                    if (frame[1] != 0x07 && tried.size() < 7 && tried.add(Arrays.toString(frame))) {
                        if (silent.isEmpty()) silent.add(app); else app.close();
                        continue;
                    }
                    try (app; Socket to = new Socket(WifiLight.HOST, 8898)) {
                        to.getOutputStream().write(frame);
                        byte[] answer = to.getInputStream().readNBytes(14);
                        app.getOutputStream().write(answer, 0, 2);
                        Thread.sleep(100);
                        app.getOutputStream().write(answer, 2, 12);
                    }
                } catch (Exception e) {
                    // the link is closed, or the app has gone
                }
            }
        }

        @Override
        public void close() throws IOException {
            server.close();
            for (Socket s : silent) s.close();
        }
    }
}
