package com.seldero.xz.seldero.BlueToothUtils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * Holds a group row's off, on and timer radio buttons. A click on the buttons goes to each
 * button's own listener; a click on the group itself goes to the listener LEDControlFragment sets,
 * which cycles off, on and timer.
 */
public class SwitchGroup extends RadioGroup {
    public SwitchGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
