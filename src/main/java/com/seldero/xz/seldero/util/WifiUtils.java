/*
 * Wraps the WifiManager of the application context. getConnectedInfo refreshes the cached
 * mWifiInfo, while getConnectedSSID reads the cache as it stands, so getConnectedInfo or
 * getConnectedID must run first.
 */
package com.seldero.xz.seldero.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * 查询和控制手机的Wifi连接
 */
public class WifiUtils {
    private WifiManager mWifiManager;
    private WifiInfo mWifiInfo;

    public WifiUtils(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Wifi的状态，WifiManager.WIFI_STATE_ENABLED即3为已打开
     */
    public int WifiCheckState() {
        return mWifiManager.getWifiState();
    }

    /**
     * 读取当前连接的信息，供getConnectedSSID和getConnectedID使用
     */
    public WifiInfo getConnectedInfo() {
        mWifiInfo = mWifiManager.getConnectionInfo();
        return mWifiInfo;
    }

    /**
     * 当前连接的网络名，未连接时为null
     */
    public String getConnectedSSID() {
        // Null before the first refresh, or when the connection has no network id (-1).
        if (mWifiInfo == null || mWifiInfo.getNetworkId() == -1) {
            return null;
        }
        // Android returns the name in double quotes when it decodes as UTF-8.
        return mWifiInfo.getSSID();
    }

    public int getConnectedID() {
        return getConnectedInfo().getNetworkId();
    }

    public void disConnectWifi(int netId) {
        mWifiManager.disableNetwork(netId);
        // Disables that network so it is not rejoined automatically, then drops the current link.
        mWifiManager.disconnect();
    }
}
