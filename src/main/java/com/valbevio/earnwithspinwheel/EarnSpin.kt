package com.valbevio.earnwithspinwheel

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import java.util.Random

/**
 * Screen opened from the video card in MainActivity. It shows a banner and may show an
 * interstitial.
 */
class EarnSpin : AppCompatActivity() {
    private lateinit var mInterstitialAd: InterstitialAd
    lateinit var mAdView : AdView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_earn_spin)

        // The SDK starts here, and the banner request below goes out without waiting for the init
        // callback.
        MobileAds.initialize(this) {}
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest);

        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.")
        }
        mInterstitialAd.adListener = object: AdListener() {
            // Each finished load shows the ad only when nextBoolean is true, which happens on
            // about half of the loads.
            override fun onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                if( Random().nextBoolean())
                    mInterstitialAd.show()
            }

            // Each failure starts a new request straight away, with no delay or retry count.
            override fun onAdFailedToLoad(adError: LoadAdError) {
                mInterstitialAd.loadAd(AdRequest.Builder().build())
            }

            override fun onAdOpened() {
                // Code to be executed when the ad is displayed.
            }

            override fun onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            override fun onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }

            override fun onAdClosed() {
                // Code to be executed when the interstitial ad is closed.
            }
        }

    }

    override fun onDestroy() {
        mAdView.destroy()
        super.onDestroy()
    }
}
