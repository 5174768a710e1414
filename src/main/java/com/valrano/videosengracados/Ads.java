/*
 * Keeps one interstitial ad in static fields and shows it on every second showInterstitial call,
 * once it has loaded. startInterstitial must run before the other methods, because they use
 * mInterstitialAd. Closing a shown ad queues the next load and then calls Utils.playVideoNow.
 */
package com.valrano.videosengracados;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class Ads {
    public static InterstitialAd mInterstitialAd;
    private static int countRequest = 0;

    public static void startInterstitial(Context context){
        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId(context.getString(R.string.banner_ad_interstitial_unit_id));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
                Utils.playVideoNow(); // play video
            }
        });
        requestNewInterstitial();
    }

    public static void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * The counter is static, so every caller shares it. Calls 1 and 3 return false without showing
     * anything; call 2 shows the ad if it is loaded and returns true.
     */
    public static boolean showInterstitial() {
        boolean request = false;
        countRequest = countRequest+1;

        if ((countRequest % 2) == 0) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
                request = true;
            }
        }
        return request;
    }
}
