/*
 * Inflates every layout id that R.layout declares, with a started WelcomeActivity as the context
 * and no parent. A null result fails with that layout's field name.
 */
package com.seldero.xz.seldero;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.LayoutInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        Activity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Each public static int field of R.layout holds one layout id, and getInt(null) reads
        // that static value.
        for (Field layout : R.layout.class.getFields()) {
            assertNotNull(layout.getName(), LayoutInflater.from(activity).inflate(layout.getInt(null), null));
        }
    }
}
