package com.seldero.xz.seldero.BlueToothUtils.listeners;

import java.util.UUID;

/**
 * Listener for the association related events.
 */
public interface AssociationListener {
    /**
     * Device association status callback.
     * @param status Status true for success and false for failed status.
     * @param address Device address.
     */
    void  deviceAssociated(boolean status, String address);

    /**
     * Service id callback.
     * @param id Type of the service
     * @param payload Data associated with the service id.
     */
    void newUuid(UUID id, int payload, int levelType, int partId);

    /**
     * ASE backward compatibility - Appearance/adv data callback
     * @param networkpercent Network strenght percent.
     * @param data Manufactuere Specific data.
     * @param address Device address.
     */
    void newAppearance(int networkpercent, byte[] data, String address);

    /**
     * Progress callback during the association.
     * @param progress Association progress.
     * @param address Device address.
     */
    void associationProgress(int progress, String address);

}
