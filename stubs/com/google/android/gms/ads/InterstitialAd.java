// Stand-in for the Google Mobile Ads SDK's interstitial: fills no ad, keeps what it was asked.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public String adUnitId;
    public AdRequest lastRequest;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public void setAdListener(AdListener adListener) {}

    public void loadAd(AdRequest adRequest) { this.lastRequest = adRequest; }

    public boolean isLoaded() { return false; }

    public void show() {}
}
