package com.seldero.xz.seldero.BlueToothUtils.entities;

/**
 * A mesh address with its name: a light, or a group of lights.
 */
public class Device {
    private int mDeviceId;
    private String mName;

    public Device(int deviceId, String name) {
        mDeviceId = deviceId;
        mName = name;
    }

    public int getDeviceId() {
        return mDeviceId;
    }

    public String getName() {
        return mName;
    }
}
