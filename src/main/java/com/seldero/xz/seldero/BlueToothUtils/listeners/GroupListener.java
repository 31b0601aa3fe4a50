package com.seldero.xz.seldero.BlueToothUtils.listeners;

/**
 * Listener for the group model.
 */
public interface GroupListener {
    /**
     * Callback when group updated.
     * @param groupId Group Id
     * @param succeeded Current status true or false.
     * @param info Any message.
     */
    void groupsUpdated(int groupId, boolean succeeded, String info);
}
