/*
 * Stand-in for Google Mobile Ads' rewarded ad, which no registry here serves: see ../Ads.kt. Its
 * show() hands the reward to the listener, as if the user had watched the ad to its end.
 */
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.RewardItem
import com.google.android.gms.ads.TAG
import com.google.android.gms.ads.answerLater

class RewardedAd private constructor() {

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        Log.i(TAG, "rewarded ad shown")
        answerLater { listener.onUserEarnedReward(RewardItem()) }
    }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            Log.i(TAG, "rewarded ad loads")
            answerLater { callback.onAdLoaded(RewardedAd()) }
        }
    }
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(rewardedAd: RewardedAd) {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}
