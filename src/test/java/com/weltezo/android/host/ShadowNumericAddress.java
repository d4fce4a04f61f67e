package com.weltezo.android.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * What Android's libcore.net.InetAddressUtils does for android.net.InetAddresses.isNumericAddress: it
 * parses an IP address literal and nothing else. Robolectric's own shadow resolves the text as a host
 * name, so that "localhost" counts as an IP address there, and the OSS SDK then builds a path-style
 * request with a missing Host header (see robolectric.properties, which names this shadow).
 */
@Implements(className = "libcore.net.InetAddressUtils", isInAndroidSdk = false)
public class ShadowNumericAddress {

    @Implementation
    protected static InetAddress parseNumericAddressNoThrow(String address) {
        if (address == null || !(address.matches("\\d{1,3}(\\.\\d{1,3}){3}")
                || (address.contains(":") && address.matches("[0-9a-fA-F:.%]+")))) {
            return null;
        }
        try {
            // A literal: no name lookup takes place.
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
