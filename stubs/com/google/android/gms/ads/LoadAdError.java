// Stand-in for the ad SDK's LoadAdError, the type of a failed load's callback argument.
package com.google.android.gms.ads;

public class LoadAdError {
}
