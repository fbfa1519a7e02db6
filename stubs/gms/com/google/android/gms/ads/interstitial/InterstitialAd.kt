/*
 * Stand-in for Google Mobile Ads' interstitial ad, which no registry here serves: see ../Ads.kt.
 */
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.TAG
import com.google.android.gms.ads.answerLater

class InterstitialAd private constructor() {

    fun show(activity: Activity) {
        Log.i(TAG, "interstitial shown")
    }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            Log.i(TAG, "interstitial loads")
            // Always succeeds here; the real SDK calls onAdFailedToLoad when it gets no ad.
            answerLater { callback.onAdLoaded(InterstitialAd()) }
        }
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(interstitialAd: InterstitialAd) {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}
