/*
 * Acts as the DeviceController for the Bluetooth fragments: group names live in preferences, and
 * lights and their membership come from the MeshNetwork singleton. Every mesh answer is re-posted
 * to mHandler, so preference writes and fragment callbacks run on the main thread. A membership
 * change needs setSelectedDeviceId first, then setDeviceGroups, whose listener waits in
 * mGroupListener until groupsAnswered fires. The UI timeout is one Runnable that startUITimeOut
 * rearms and stopUITimeOut cancels.
 */
package com.seldero.xz.seldero;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.csr.mesh.MeshLight;
import com.csr.mesh.MeshNetwork;
import com.seldero.xz.seldero.BlueToothUtils.DeviceController;
import com.seldero.xz.seldero.BlueToothUtils.DevicesComparator;
import com.seldero.xz.seldero.BlueToothUtils.entities.Device;
import com.seldero.xz.seldero.BlueToothUtils.entities.SingleDevice;
import com.seldero.xz.seldero.BlueToothUtils.listeners.DataListener;
import com.seldero.xz.seldero.BlueToothUtils.listeners.GroupListener;
import com.seldero.xz.seldero.BlueToothUtils.ui.LEDControlFragment;
import com.seldero.xz.seldero.BlueToothUtils.ui.SendDataFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Bluetooth screen: the group rows (LEDControlFragment) above the send box (SendDataFragment).
 * The user's groups are kept in the "BlueToothGroups" preferences, group id as key and name as
 * value; the lights and their membership come from the mesh. The lights' answers are handled on
 * the main thread: a data answer is stored as hex in "BlueToothReturn"/"value", a membership
 * answer goes to the group listener and to LEDControlFragment.
 */
public class BlueToothActivity extends Activity implements DeviceController {
    private static String TAG = "BlueToothActivity";
    // device type of the lights in getDevices
    private static final int DEVICES_LIGHT = 20;
    /**
     * Delay from startUITimeOut to DataListener.UITimeout; the timeout test waits 14999 ms and
     * then 1 ms against exactly this value.
     */
    private static final long UI_TIMEOUT_MS = 15000;

    /**
     * Bound to the main looper, so posted answers and the timeout run on the UI thread whichever
     * thread posts them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SharedPreferences mGroups;
    /**
     * Stays 0 until setSelectedDeviceId runs; setDeviceGroups and setAttentionEnabled both address
     * this light.
     */
    private int mSelectedDeviceId;
    /**
     * Set by setDeviceGroups and read by groupsAnswered; only the listener of the latest call is
     * kept.
     */
    private GroupListener mGroupListener;

    private final MeshNetwork.Listener mMeshListener = new MeshNetwork.Listener() {
        @Override
        public void dataAnswered(final int lightId, final byte[] data) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    StringBuilder hex = new StringBuilder();
                    for (byte b : data) {
                        // Masking makes the byte unsigned, so each one becomes two lowercase
                        // digits: byte -1 gives "ff" and byte 10 gives "0a".
                        hex.append(String.format("%02x", b & 0xFF));
                    }
                    Log.d(TAG, "light " + lightId + " answered " + hex);
                    SharedPreferences sharedPref = getSharedPreferences("BlueToothReturn", Context.MODE_PRIVATE);
                    // commit writes at once, and each answer replaces the last, so only the latest
                    // answer is kept under "value".
                    sharedPref.edit().putString("value", hex.toString()).commit();
                }
            });
        }

        @Override
        public void groupsAnswered(final int lightId) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Membership answers always report success, with no extra info.
                    mGroupListener.groupsUpdated(lightId, true, null);
                    // Found by LEDControlFragment's tag, so that fragment must be attached when
                    // the answer arrives.
                    getDataListener().dataGroupReceived(lightId);
                }
            });
        }
    };

    private final Runnable mUITimeout = new Runnable() {
        @Override
        public void run() {
            getDataListener().UITimeout();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);
        mGroups = getSharedPreferences("BlueToothGroups", Context.MODE_PRIVATE);
        // The mesh is shared by the whole process, so this replaces any listener set earlier.
        MeshNetwork.get().setListener(mMeshListener);
        // On recreation the fragment manager restores both fragments itself; adding them again
        // would stack duplicates.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.ledControlContainer, new LEDControlFragment(), LEDControlFragment.TAG)
                    .add(R.id.sendDataContainer, new SendDataFragment(), SendDataFragment.TAG)
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending answers and the timeout first, so none reaches the fragments after
        // destruction, then stops the mesh from calling this activity.
        mHandler.removeCallbacksAndMessages(null);
        MeshNetwork.get().setListener(null);
        super.onDestroy();
    }

    private DataListener getDataListener() {
        return (DataListener) getFragmentManager().findFragmentByTag(LEDControlFragment.TAG);
    }

    @Override
    public List<Device> getDevices(int type) {
        List<Device> devices = new ArrayList<Device>();
        // Any other type yields an empty list.
        if (type == DEVICES_LIGHT) {
            for (MeshLight light : MeshNetwork.get().getLights()) {
                devices.add(new SingleDevice(light.getId(), light.getName(), light.getGroups()));
            }
            Collections.sort(devices, new DevicesComparator());
        }
        return devices;
    }

    @Override
    public List<Device> getGroups() {
        List<Device> groups = new ArrayList<Device>();
        groups.add(new Device(0, "All"));
        // Keys are decimal group ids; a key that is not a number makes parseInt throw.
        for (Map.Entry<String, ?> group : mGroups.getAll().entrySet()) {
            groups.add(new Device(Integer.parseInt(group.getKey()), (String) group.getValue()));
        }
        // Ids from addLightGroup start at 1, so the default group 0 sorts first.
        Collections.sort(groups, new DevicesComparator());
        return groups;
    }

    @Override
    public Device addLightGroup(String name) {
        int groupId = 1;
        // Finds the lowest unused id: with ids 1 and 3 taken, the loop stops at 2.
        while (mGroups.contains(String.valueOf(groupId))) {
            groupId++;
        }
        mGroups.edit().putString(String.valueOf(groupId), name).commit();
        return new Device(groupId, name);
    }

    @Override
    public void setDeviceName(int deviceId, String name) {
        // putString also creates the entry, so an unknown id becomes a new group.
        mGroups.edit().putString(String.valueOf(deviceId), name).commit();
    }

    @Override
    public void setSelectedDeviceId(int deviceId) {
        mSelectedDeviceId = deviceId;
    }

    @Override
    public void setDeviceGroups(List<Integer> groups, GroupListener listener) {
        mGroupListener = listener;
        MeshNetwork.get().getLight(mSelectedDeviceId).setGroups(groups);
    }

    @Override
    public void setAttentionEnabled(boolean enabled) {
        MeshNetwork.get().getLight(mSelectedDeviceId).setAttention(enabled);
    }

    @Override
    public void startUITimeOut() {
        // Removing first keeps at most one timeout pending and restarts the full 15 s on every
        // call.
        mHandler.removeCallbacks(mUITimeout);
        mHandler.postDelayed(mUITimeout, UI_TIMEOUT_MS);
    }

    @Override
    public void stopUITimeOut() {
        mHandler.removeCallbacks(mUITimeout);
    }
}
