package com.seldero.xz.seldero.BlueToothUtils;

/**
 * Adapter of the device list; LEDControlFragment only declares a field of this type.
 */
public class DeviceAdapter {
}
