/*
 * Stand-in for Google Mobile Ads (an ad service, not rebuilt here): the members that the app
 * calls. It serves no ad: nothing loads, nothing is shown and no listener is called.
 */
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

object MobileAds {
    fun initialize(context: Context, listener: () -> Unit) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

/** The banner: an empty view where the ad would be. */
class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(request: AdRequest) {}
    fun pause() {}
    fun resume() {}
    fun destroy() {}
}

class InterstitialAd(context: Context) {
    var adUnitId = ""
    var adListener: AdListener? = null
    val isLoaded = false

    fun loadAd(request: AdRequest) {}
    fun show() {}
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
    open fun onAdOpened() {}
    open fun onAdClicked() {}
    open fun onAdLeftApplication() {}
    open fun onAdClosed() {}
}

class LoadAdError
