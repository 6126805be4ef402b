// Stand-in for the ad SDK (not the real library): the outcome of initialisation, with no details.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
