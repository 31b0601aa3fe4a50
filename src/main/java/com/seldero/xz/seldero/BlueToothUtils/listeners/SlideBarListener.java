/*
 * A single callback for when a slide bar is released.
 */
package com.seldero.xz.seldero.BlueToothUtils.listeners;

public interface SlideBarListener {
    void onRelease();
}
