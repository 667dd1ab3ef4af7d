/*
 * Hosts the app's main menu: it shows a banner and an interstitial ad, sends unregistered users to
 * RegisterActivity, and for a saved user id loads the user from Firebase into the shared companion
 * field user. onCreate also resets the daily and hourly spin counters kept in the "spins"
 * preferences. onResume reloads the user each time the menu comes back and shows a loading overlay
 * that onUserDetailReceived hides. Menu cards open the spin, withdraw and video screens or show
 * the refer and help overlays, and the refer overlay copies user.referral to the clipboard.
 */
package com.valbevio.earnwithspinwheel

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import java.util.Random

class MainActivity : AppCompatActivity() {
    private lateinit var dbRef: DatabaseReference
    private lateinit var mInterstitialAd: InterstitialAd
    lateinit var mAdView : AdView
    /**
     * True only between onCreate launching RegisterActivity and the next onResume, which reads it
     * to skip a second launch and then clears it.
     */
    private var registerStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        MobileAds.initialize(this) {}
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        // The interstitial loads asynchronously, so the isLoaded check right after loadAd shows it
        // only if a load has already finished; otherwise the listener below decides.
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.")
        }
        mInterstitialAd.adListener = object: AdListener() {
            // Each finished load has a 50% chance of showing the ad, decided by
            // Random().nextBoolean().
            override fun onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                if( Random().nextBoolean())
                    mInterstitialAd.show()
            }

            // Every failed load issues another request at once, with no delay in between.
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

        // dbRef has to be set here, since onResume runs after onCreate and passes it to
        // getFromFirebase.
        dbRef = Firebase.database.reference

        setMenuListeners()
        // The "user" preferences hold the registered id, and its absence means the user has not
        // registered yet.
        val sharedPref = getSharedPreferences("user", Context.MODE_PRIVATE)
        if (!sharedPref.contains("id")) {
            val intent = Intent(this, RegisterActivity::class.java)
            startActivity(intent)
            registerStarted = true
        } else {
            // user is the companion field, so other screens read this same instance.
            user = User(sharedPref.getInt("id", 0))
            user.getFromFirebase(dbRef, this)

            val pref_spins = getSharedPreferences("spins", Context.MODE_PRIVATE)
            // The saved date is stored as "day-month-year" and split into three strings; with no
            // saved date the default "01-01-1990" yields 1, 1 and 1990 after toInt.
            val saved_date = pref_spins.getString("date", "01-01-1990").toString().split("-")
            // These use java.util.Date's deprecated getters, where month counts from 0 and year
            // counts years since 1900; the same values are written back, so saved and current
            // fields compare on the same scale.
            val curr_day = java.util.Date().date
            val curr_month = java.util.Date().month
            val curr_year = java.util.Date().year
            val curr_hour = java.util.Date().hours
            val curr_min = java.util.Date().minutes
            // Fields are compared one at a time. If the saved day is below today's, the counters
            // reset: saved "4-2-124" on day 5 gives 5 spins left, a daily limit of 30, an hourly
            // limit of 3 and zeroed hourly marks, and today's date is stored. Month and year are
            // checked only when the day is not smaller.
            if (saved_date[0].toInt() < curr_day) {
                pref_spins.edit().putInt("left", 5).putString("date", "$curr_day-$curr_month-$curr_year").putInt("dailylimit", 30).putInt("hourlylimit", 3).putInt("hourlylimitmins", 0).putInt("hourlylimithours", 0).apply()
            } else if (saved_date[1].toInt() < curr_month) {
                pref_spins.edit().putInt("left", 5).putString("date", "$curr_day-$curr_month-$curr_year").putInt("dailylimit", 30).putInt("hourlylimit", 3).putInt("hourlylimitmins", 0).putInt("hourlylimithours", 0).apply()
            } else if (saved_date[2].toInt() < curr_year) {
                pref_spins.edit().putInt("left", 5).putString("date", "$curr_day-$curr_month-$curr_year").putInt("dailylimit", 30).putInt("hourlylimit", 3).putInt("hourlylimitmins", 0).putInt("hourlylimithours", 0).apply()
            }
            // After a reset both marks are 0, so any minute past 30 (at 10:45, 45 > 0 + 30) or any
            // hour past 0 raises hourlylimit to 5; in this class only the reset writes the marks.
            if (curr_min > pref_spins.getInt("hourlylimitmins", 0) + 30)
                pref_spins.edit().putInt("hourlylimit", 5).apply()
            else if (curr_hour > pref_spins.getInt("hourlylimithours", 0))
                pref_spins.edit().putInt("hourlylimit", 5).apply()
        }
    }
    override fun onDestroy() {
        // The banner is looked up again by id and destroyed before super.onDestroy.
        findViewById<AdView>(R.id.adView)?.destroy()
        super.onDestroy()
    }
    /**
     * onResume also runs right after onCreate, so on a normal launch the user is fetched twice. It
     * runs again on every return from another screen, and then resumes the banner. Right after
     * onCreate has opened the register screen, it doesn't open a second one.
     */
    override fun onResume() {
        super.onResume()
        mAdView.resume()
        val sharedPref = getSharedPreferences("user", Context.MODE_PRIVATE)
        if (!sharedPref.contains("id")) {
            val intent = Intent(this, RegisterActivity::class.java)
            if (!registerStarted) startActivity(intent)
            registerStarted = false
        } else {
            // The overlay stays visible until onUserDetailReceived hides it.
            val loading = findViewById<ConstraintLayout>(R.id.layout_menu_downloading)
            loading.visibility = View.VISIBLE
            user = User(sharedPref.getInt("id", 0))
            user.getFromFirebase(dbRef, this)
        }
    }

    /**
     * Returns a uniform integer from start to end inclusive. For rand(1, 50), Math.random() * 50
     * gives 0 up to 49.99, toInt gives 0..49, and adding 1 gives 1..50.
     */
    fun rand(start: Int, end: Int): Int {
        require(start <= end) { "Illegal Argument" }
        return (Math.random() * (end - start + 1)).toInt() + start
    }

    private fun setMenuListeners() {
        findViewById<ConstraintLayout>(R.id.cardVideo).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(this@MainActivity, EarnSpin::class.java)
                startActivity(intent)
                // Twelve of the fifty values (4, 8, ..., 48) are multiples of 4, so the bonus
                // comes on 24% of clicks. It adds 1 to "left", starting from 3 if the key is
                // absent, and commit writes synchronously.
                if(rand(1, 50) % 4 == 0) {
                    val shared = getSharedPreferences("spins", Context.MODE_PRIVATE)
                    shared.edit().putInt("left", shared.getInt("left", 3) + 1).commit()
                    Snackbar.make(findViewById<ConstraintLayout>(R.id.layout_menu), "You got 5 more spins!", Snackbar.LENGTH_SHORT).show()
                }
            }
        })
        findViewById<ConstraintLayout>(R.id.cardSpin).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(this@MainActivity, SpinActivity::class.java)
                startActivity(intent)
                // The banner is paused while the spin screen is open; onResume resumes it.
                findViewById<AdView>(R.id.adView)?.pause()
            }
        })
        findViewById<ConstraintLayout>(R.id.cardWithdraw).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(this@MainActivity, WithdrawActivity::class.java)
                startActivity(intent)
                findViewById<AdView>(R.id.adView)?.pause()
            }
        })
        // The refer and help cards only show overlays inside this layout, and their close buttons
        // below set them back to GONE.
        findViewById<ConstraintLayout>(R.id.cardRefer).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val menu_refer = findViewById<ConstraintLayout>(R.id.layout_menu_refer)
                menu_refer.visibility = View.VISIBLE
            }
        })
        findViewById<ConstraintLayout>(R.id.cardHelp).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val menu_help = findViewById<ConstraintLayout>(R.id.layout_menu_help)
                menu_help.visibility = View.VISIBLE
            }
        })

        findViewById<ConstraintLayout>(R.id.cardPolicy).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // ACTION_VIEW hands the policy page to whichever app handles web links.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy-policy.html"))
                startActivity(intent)
            }
        })

        // Action: Close button in help menu
        findViewById<Button>(R.id.btn_menu_help_close).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val close_menu_help = findViewById<ConstraintLayout>(R.id.layout_menu_help)
                close_menu_help.visibility = View.GONE
            }
        })
        // Action: Close button in refer menu
        findViewById<Button>(R.id.btn_menu_refer_close).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val close_menu_refer = findViewById<ConstraintLayout>(R.id.layout_menu_refer)
                close_menu_refer.visibility = View.GONE
            }
        })
        //Actions: Copy Button in Reffer Layout
        findViewById<Button>(R.id.btn_menu_refer_copy).setOnClickListener(object : View.OnClickListener{
            // After one copy the button shows "Copied!" and stays disabled for the life of this
            // activity.
            override fun onClick(v: View?) {
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip: ClipData = ClipData.newPlainText("refcode",user.referral)
                cm.setPrimaryClip(clip)
                findViewById<Button>(R.id.btn_menu_refer_copy).text = "Copied!"
                findViewById<Button>(R.id.btn_menu_refer_copy).isEnabled = false
            }
        })
    }
    /**
     * Hides the loading overlay shown by onResume and puts user.referral into the refer overlay's
     * text, so user must already hold the fetched data.
     */
    fun onUserDetailReceived() {
        findViewById<ConstraintLayout>(R.id.layout_menu_downloading).visibility = View.GONE
        findViewById<TextView>(R.id.txt_menu_refer_code).text = user.referral
    }

    companion object {
        /**
         * This field is shared across activities. It is lateinit, so reading it before onCreate or
         * onResume assigns it throws UninitializedPropertyAccessException.
         */
        lateinit var user: User
    }
}
