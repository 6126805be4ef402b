// Stand-in for the ad SDK (not the real library): initialisation, which has nothing to set up.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public interface InitializationListener {
        void done(String status);
    }

    public static void a(Context context, InitializationListener listener) {
        listener.done("ready");
    }
}
