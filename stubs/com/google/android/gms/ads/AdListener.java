// Stand-in for the ad SDK (not the real library): told by AdView when an ad has loaded.
package com.google.android.gms.ads;

public abstract class AdListener {

    /** A load finished. */
    public void onAdLoaded() {
    }
}
