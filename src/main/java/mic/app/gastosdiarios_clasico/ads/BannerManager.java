package mic.app.gastosdiarios_clasico.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import mic.app.gastosdiarios_clasico.R;

/**
 * Puts an AdMob banner into R.id.layoutBanner, which becomes visible only once an ad has loaded.
 * Here the ads SDK is a stand-in (stubs/) that never loads an ad, so the banner frame stays hidden.
 */
public class BannerManager {

    private final Activity activity;
    private AdView adView;

    public BannerManager(Activity activity) {
        this.activity = activity;
    }

    public void initializeAdMob() {
        MobileAds.initialize(activity);
    }

    public void setBanner(int adUnitRes) {
        ViewGroup frame = activity.findViewById(R.id.layoutBanner);
        adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(activity.getString(adUnitRes));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                frame.setVisibility(View.VISIBLE);
            }
        });
        frame.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void setPause() {
        adView.pause();
    }

    public void setResume() {
        adView.resume();
    }

    public void setDestroy() {
        adView.destroy();
    }
}
