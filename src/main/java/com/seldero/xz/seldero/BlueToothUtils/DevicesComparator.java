package com.seldero.xz.seldero.BlueToothUtils;

import com.seldero.xz.seldero.BlueToothUtils.entities.Device;

import java.util.Comparator;

/**
 * Orders devices by id, lowest first: the order DeviceController.getDevices returns them in, so a
 * position in a sorted list names the same light as in an unsorted one.
 */
public class DevicesComparator implements Comparator<Device> {
    @Override
    public int compare(Device lhs, Device rhs) {
        return Integer.compare(lhs.getDeviceId(), rhs.getDeviceId());
    }
}
