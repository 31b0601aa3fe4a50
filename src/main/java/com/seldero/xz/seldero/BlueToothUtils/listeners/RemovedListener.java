package com.seldero.xz.seldero.BlueToothUtils.listeners;

/**
 * Listener to notify the device removal.
 */
public interface RemovedListener {
    /**
     * Callback when device is removed
     * @param deviceId Device id
     * @param status Current status, true for success and false for failed.
     */
    void onDeviceRemoved(int deviceId, boolean status);
}
