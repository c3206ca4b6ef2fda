// Stand-in for the Google Mobile Ads SDK (not served here; ads are a service). Only the members
// BannerManager calls; no ad is ever requested or loaded.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context) {
    }
}
