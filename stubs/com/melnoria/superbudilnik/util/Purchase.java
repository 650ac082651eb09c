package com.melnoria.superbudilnik.util;

/**
 * Stand-in for a billing purchase; the stand-in inventory never holds one.
 */
public class Purchase {
    private String developerPayload;

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
