package com.weltezo.android.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Android's numeric-address check (android.net.InetAddresses.isNumericAddress and the libcore parser under
 * it) as Android does it: only an IPv4 or IPv6 literal is numeric. Robolectric's own shadow resolves the
 * name, so there "localhost" counted as an IP address, and the OSS SDK then took the IP-endpoint path for the
 * server stand-in's host-name endpoint. Registered in robolectric.properties.
 */
@Implements(className = "libcore.net.InetAddressUtils", isInAndroidSdk = false, minSdk = 29)
public class ShadowNumericAddress {

    @Implementation
    protected static InetAddress parseNumericAddressNoThrow(String address) {
        if (address == null) {
            return null;
        }
        boolean v4 = address.matches("\\d{1,3}(\\.\\d{1,3}){3}");
        boolean v6 = address.indexOf(':') >= 0 && address.matches("[0-9A-Fa-f:.%\\w]+");
        if (!v4 && !v6) {
            return null;
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
