/*
 * Holds three process-wide int values, ww, cw and Halogen, in public static fields; the static
 * getters and setters read and write them directly, and each value is 0 until set.
 */
package com.seldero.xz.seldero.util;

public class ThirdDataUtils {
    public static int ww,cw,Halogen;

    public static int getWw() {
        return ww;
    }

    public static void setWw(int ww) {
        ThirdDataUtils.ww = ww;
    }

    public static int getCw() {
        return cw;
    }

    public static void setCw(int cw) {
        ThirdDataUtils.cw = cw;
    }

    public static int getHalogen() {
        return Halogen;
    }

    public static void setHalogen(int halogen) {
        Halogen = halogen;
    }
}
