package com.google.android.gms.ads;

/**
 * Stand-in for an ad request; the stand-in AdView loads nothing for it.
 */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
