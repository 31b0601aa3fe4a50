/*
 * Differs from Fragment_Version only in homePage, which builds a fresh KRV_home on each call.
 */
package com.seldero.xz.seldero.fragment;

import android.app.Fragment;

import com.seldero.xz.seldero.part_1_fragment.Fragment_Version;

// Verson 页面：与Fragment_Version相同，取消时回到KRV_home
public class KRV_Version extends Fragment_Version {

    @Override
    protected Fragment homePage() {
        return new KRV_home();
    }
}
