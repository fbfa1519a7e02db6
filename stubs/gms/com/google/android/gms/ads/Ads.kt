/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no registry here serves: only
 * the members that MainActivity calls. Loads answer a second later on the main thread, as the SDK's
 * callbacks do; it fetches and shows no ad, and logs each load and show under the tag "Ads".
 */
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.View

internal const val TAG = "Ads"

internal fun answerLater(answer: () -> Unit) {
    Handler(Looper.getMainLooper()).postDelayed(answer, 1000)
}

object MobileAds {
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        answerLater { listener.onInitializationComplete(InitializationStatus()) }
    }
}

class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

/** The banner: a blank view where the ad would be. */
class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {
        Log.i(TAG, "banner loads")
        answerLater { adListener?.onAdLoaded() }
    }

    fun resume() {}

    fun pause() {}

    fun destroy() {}
}

class RewardItem

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: RewardItem)
}
