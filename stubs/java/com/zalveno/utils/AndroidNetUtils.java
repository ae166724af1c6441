// Stands in for the device's native MAC reader (a firmware JNI library): reads the MAC through the platform (java.net.NetworkInterface).
package com.zalveno.utils;

import java.net.NetworkInterface;
import java.util.Collections;

import lib.core.protocol.util.NetworkUtils;

public class AndroidNetUtils {
    /**
     * The wired interface's MAC (eth0), else that of the first interface that has one, as
     * aa:bb:cc:dd:ee:ff; "" when there is none.
     */
    public String getMacFromJNI() {
        String mac = NetworkUtils.getMacAddress("eth0");
        if (!mac.isEmpty()) {
            return mac;
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                mac = NetworkUtils.getMacAddress(ni.getName());
                if (!ni.isLoopback() && !mac.isEmpty()) {
                    return mac;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
