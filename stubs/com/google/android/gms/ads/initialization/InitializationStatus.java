// Stand-in for the ad SDK's InitializationStatus, the argument type of the initialization callback.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
