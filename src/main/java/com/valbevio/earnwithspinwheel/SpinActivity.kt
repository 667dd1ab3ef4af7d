/*
 * Runs a spin-the-wheel screen that adds points to the shared MainActivity.user and shows banner
 * and interstitial ads. onCreate shows the balance and the spins left, loads the ads and wires the
 * buttons through setListeners. Each spin picks a random landing angle and takes one from three
 * counters in the "spins" SharedPreferences. It then turns the wheel for 3 seconds, and a worker
 * thread maps the final angle to a reward, writes the user to Firebase and re-enables the button
 * on the UI thread.
 */
package com.valbevio.earnwithspinwheel

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import java.util.Date
import java.util.Random

class SpinActivity : AppCompatActivity() {

    private lateinit var mInterstitialAd: InterstitialAd
    lateinit var mAdView : AdView
    /**
     * Holds the "spins" preferences: the "left", "dailylimit" and "hourlylimit" counters (defaults
     * 5, 30 and 5), plus an hour and minute stamp saved during a spin.
     */
    lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_spin)

        findViewById<TextView>(R.id.txt_spin_balance).text = MainActivity.user.points.toString()

        //init admob sdk
        MobileAds.initialize(this) {}
        mAdView = findViewById(R.id.adView)
        val adRequest =  AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        //check spins available
        prefs = getSharedPreferences("spins", Context.MODE_PRIVATE)
        // Shows 5 until the first spin stores a value under "left".
        findViewById<TextView>(R.id.txt_spin_left).text = prefs.getInt("left", 5).toString()
        setListeners()

        //interstitial ad setup and load
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        mInterstitialAd.loadAd(AdRequest.Builder().build())

        // The request was only just made, so this branch shows the ad only if it has already
        // loaded; otherwise onAdLoaded below decides.
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.")
        }

        mInterstitialAd.adListener = object :AdListener (){
            override fun onAdLoaded() {
                // A fresh coin flip decides, so the ad is shown after about half of successful
                // loads.
                if(Random().nextBoolean())
                    mInterstitialAd.show()
            }

            // Each failure sends a new request, so a failing ad unit keeps retrying while this
            // listener is attached.
            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Code to be executed when an ad request fails.
                mInterstitialAd.loadAd(AdRequest.Builder().build())
            }

            override fun onAdOpened() {
                // Code to be executed when the ad is displayed.
            }

            override fun onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }

            override fun onAdClosed() {
                // Code to be executed when the interstitial ad is closed.
            }

            override fun onAdClicked() {
            }
        }
    }

    private fun setListeners() {
        findViewById<Button>(R.id.btn_spin).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // A spin runs only when all three counters are positive; the else branch tells the
                // user which one ran out.
                if(prefs.getInt("left", 5) > 0 && prefs.getInt("dailylimit", 30) > 0 && prefs.getInt("hourlylimit", 5) > 0){
                    var degree = Random().nextInt(360)
                    // avoid landing on the 46..90 segment
                    while ((findViewById<ConstraintLayout>(R.id.layout_spin_spinner).rotation + degree) % 360 in 46 .. 90)
                        degree = Random().nextInt(360)
                    // rotationBy adds five full turns (1800) plus degree, so the wheel comes to
                    // rest at (rotation + degree) % 360, the value the loop tested; for example,
                    // rotation 100 and degree 300 stop at 40.
                    findViewById<ConstraintLayout>(R.id.layout_spin_spinner).animate().rotationBy(1800f + degree).setDuration(3000)
                    val btn = findViewById<Button>(R.id.btn_spin)
                    // The button stays disabled until the worker thread finishes, so a second spin
                    // can't start during the animation.
                    btn.isEnabled = false
                    // Saves the balance as it stands before this spin's reward is added.
                    getSharedPreferences("user", Context.MODE_PRIVATE).edit().putInt("points", MainActivity.user.points).apply()

                    // The count is read back from the label, which holds the last value stored
                    // under "left".
                    var left  = findViewById<TextView>(R.id.txt_spin_left).text.toString().toInt()
                    var daily = prefs.getInt("dailylimit", 30) - 1
                    var hourly = prefs.getInt("hourlylimit", 5) - 1

                    // When the hourly counter drops to 2, the current hour and minute are stored
                    // next to it.
                    if(hourly == 2){
                        prefs.edit().putInt("hourlylimitmins", Date().minutes).apply()
                        prefs.edit().putInt("hourlylimithours", Date().hours).apply()
                    }

                    left -= 1
                    prefs.edit().putInt("left", left).putInt("dailylimit", daily).putInt("hourlylimit", hourly).apply()

                    findViewById<TextView>(R.id.txt_spin_left).text = left.toString()

                    val player = MediaPlayer.create(this@SpinActivity, R.raw.sound_spin)
                    player.start()

                    // The 3000 ms sleep matches the animation's length, so the rotation read below
                    // is the wheel's resting angle.
                    Thread{
                        Thread.sleep(3000)
                        player.stop()
                        player.release()
                        // Maps the resting angle to points in 45-degree bands; for example, 40
                        // gives 30 and 200 gives 70, while 316 to 359 fall to else and give 10.
                        MainActivity.user.points += when(findViewById<ConstraintLayout>(R.id.layout_spin_spinner).rotation % 360){
                            in 0 .. 45 -> 30
                            in 91 .. 135 -> 60
                            in 136 .. 180 -> 40
                            in 181 .. 225 -> 70
                            in 226 ..270 -> 20
                            in 271 ..315 -> 50
                            else -> 10
                        }

                        MainActivity.user.writeToFirebase(Firebase.database.reference)
                        // View updates must run on the UI thread, which also re-enables the button
                        // for the next spin.
                        runOnUiThread {
                            findViewById<TextView>(R.id.txt_spin_balance).text = MainActivity.user.points.toString()
                            findViewById<Button>(R.id.btn_spin).isEnabled = true
                        }
                    }.start()
                }
                else{
                    // The daily limit is checked first, then the hourly one, so the label names
                    // the first used-up counter in that order.
                    if(prefs.getInt("dailylimit", 30) <= 0)
                        findViewById<Button>(R.id.btn_spin).text = "Spin tomorrow"
                    else if(prefs.getInt("hourlylimit", 5) <= 0)
                        findViewById<Button>(R.id.btn_spin).text = "Spin after 30 minutes"
                    else
                        findViewById<Button>(R.id.btn_spin).text = "No spins left"
                    // Once it is disabled here, the button is not enabled again in this activity.
                    findViewById<Button>(R.id.btn_spin).isEnabled = false
                }
            }
        })

        findViewById<ImageView>(R.id.btn_spin_back).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
    }
}
