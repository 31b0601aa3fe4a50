package com.seldero.xz.seldero.BlueToothUtils.entities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A light and the ids of the groups it is in, as read from the mesh. The membership is this
 * object's own copy, so changing it changes nothing until it is sent back to the light.
 */
public class SingleDevice extends Device {
    private ArrayList<Integer> mGroupMembership;

    public SingleDevice(int deviceId, String name, List<Integer> groupMembership) {
        super(deviceId, name);
        mGroupMembership = new ArrayList<Integer>(groupMembership);
    }

    /**
     * The group ids, as a list the caller may change and pass to setDeviceGroups.
     */
    public List<Integer> getGroupMembership() {
        return mGroupMembership;
    }

    /**
     * The same group ids, read only.
     */
    public List<Integer> getGroupMembershipValues() {
        return Collections.unmodifiableList(mGroupMembership);
    }
}
