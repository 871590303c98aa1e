package com.galbera.yqsipcallkit.utils;

/**
 * What the device reports about its operating system.
 */
public class DeviceUtils {

    /**
     * True when the system's BuildEx class reports the "harmony" OS brand; plain Android has no
     * such class.
     */
    public static boolean isHarmonyOs() {
        try {
            Class<?> buildEx = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = buildEx.getMethod("getOsBrand").invoke(buildEx);
            return "harmony".equalsIgnoreCase(String.valueOf(osBrand));
        } catch (Throwable e) {
            return false;
        }
    }
}
