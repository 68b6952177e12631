/*
 * Holds a BLE version tag, a key prefix and TRY_STEP, a mutable static shared process-wide that
 * starts at 0.
 */
package com.talnoria.expertsystem.mobile.data;

public class BluetoothVersionControl {

    // 5.0版本
    public static final String VERSION_5 = "BLE5";

    // 标签前缀
    public static final String SP_KEY_PREFIX_MAC_BLE_VERSION = "BLE_VERSION_";

    public static int TRY_STEP = 0;
}
