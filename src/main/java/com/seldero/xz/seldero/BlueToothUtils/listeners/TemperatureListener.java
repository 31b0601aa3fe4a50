/*
 * Callbacks to set the current and desired temperatures and to confirm the desired one.
 */
package com.seldero.xz.seldero.BlueToothUtils.listeners;

public interface TemperatureListener {
    void setCurrentTemperature(double temperature);
    void setDesiredTemperature(double temperature);
    void confirmDesiredTemperature();
}
