package com.seldero.xz.seldero.BlueToothUtils.ui;

/**
 * Colour wheel; LEDControlFragment only declares a field of this type.
 */
public class HSVCircle {
}
