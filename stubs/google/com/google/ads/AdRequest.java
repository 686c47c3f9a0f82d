// Stand-in for the legacy AdMob SDK (AdRequest): keeps the test devices it is given.
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
    public static final String TEST_EMULATOR = "TEST_EMULATOR";

    public enum ErrorCode { INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR }

    public final Set<String> testDevices = new HashSet<>();

    public AdRequest addTestDevice(String device) {
        testDevices.add(device);
        return this;
    }
}
