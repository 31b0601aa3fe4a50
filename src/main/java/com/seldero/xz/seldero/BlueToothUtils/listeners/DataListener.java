/*
 * Callbacks for a model's data arriving, group data arriving and a UI timeout.
 */
package com.seldero.xz.seldero.BlueToothUtils.listeners;

public interface DataListener {
    void dataReceived(int modelId, byte[] data);
    void UITimeout();
    void dataGroupReceived(int modelId);
}
