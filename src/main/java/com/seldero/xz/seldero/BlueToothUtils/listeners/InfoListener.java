package com.seldero.xz.seldero.BlueToothUtils.listeners;

/**
 * Listener to get the info of the device.
 */
public interface InfoListener {

    /**
     * Callback for the firmware version.
     * @param length Length of the bytes
     * @param minor Dot minor version
     * @param major Dot major version
     * @param succeeded Current operation status, true for success and false for failed.
     */
    void onFirmwareVersion(int length, int minor, int major, boolean succeeded);

    /**
     * Callback for the device info.
     * @param firmwareVersion Firmware version bytes.
     * @param hardwareVersion Hardware version bytes.
     * @param applicationVersion Application version bytes.
     * @param majorType Major type
     * @param deviceType Device type
     * @param minorType Minor type
     * @param succeeded Current operation status, true for success and false for failed.
     */
    void onDeviceInfoReceived(
            byte[] firmwareVersion,
            byte[] hardwareVersion,
            byte[] applicationVersion,
            int majorType,
            int deviceType,
            int minorType,
            boolean succeeded);

    /**
     * Callback for device config.
     * @param succeeded Current status true for success and false for failed status.
     */
    void onDeviceConfigReceived(boolean succeeded);
}
