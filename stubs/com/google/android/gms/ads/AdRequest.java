// Stand-in for the ad SDK's AdRequest: an empty request, built as the SDK's callers build one.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
