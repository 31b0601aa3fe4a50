package com.seldero.xz.seldero.BlueToothUtils;

import com.seldero.xz.seldero.BlueToothUtils.entities.Device;
import com.seldero.xz.seldero.BlueToothUtils.listeners.GroupListener;

import java.util.List;

/**
 * What the Bluetooth fragments ask of their host activity.
 */
public interface DeviceController {
    /**
     * The devices of a type (20: the lights), each a SingleDevice, in DevicesComparator order.
     */
    List<Device> getDevices(int type);

    /**
     * The groups: the default group 0 first, then the user's groups by id.
     */
    List<Device> getGroups();

    /**
     * Adds a group with the next free id and returns it.
     */
    Device addLightGroup(String name);

    /**
     * Renames the group with this id.
     */
    void setDeviceName(int deviceId, String name);

    /**
     * The light that setDeviceGroups and setAttentionEnabled act on.
     */
    void setSelectedDeviceId(int deviceId);

    /**
     * Sends the selected light its new group membership; the answer goes to listener.groupsUpdated,
     * then to DataListener.dataGroupReceived.
     */
    void setDeviceGroups(List<Integer> groups, GroupListener listener);

    /**
     * Switches attention on or off on the selected light.
     */
    void setAttentionEnabled(boolean enabled);

    /**
     * Starts the wait for an answer; with none in time, DataListener.UITimeout runs on the main
     * thread.
     */
    void startUITimeOut();

    /**
     * Ends the wait started by startUITimeOut.
     */
    void stopUITimeOut();
}
