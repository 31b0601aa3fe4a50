package com.seldero.xz.seldero.BlueToothUtils.listeners;

/**
 * Single-method listener, notified once device association has begun.
 */
public interface AssociationStartedListener {
    /**
     * Callback when device association is started.
     */
    void associationStarted();
}
