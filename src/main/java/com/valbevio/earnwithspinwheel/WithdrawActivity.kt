/*
 * Shows the withdrawal screen for MainActivity.user. It loads a banner and an interstitial ad,
 * fills in the points balance and the saved phone number, and enables the request only at
 * MIN_WITHDRAW_AMOUNT points or more. On a click it checks the phone length and, for the PayPal
 * method, a non-empty address. withdraw then records a Transaction for the full balance, sets the
 * points to zero in Firebase and locks the form. MainActivity.user must already be loaded, since
 * every step reads it.
 */
package com.valbevio.earnwithspinwheel

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import java.util.Random

class WithdrawActivity : AppCompatActivity() {
    lateinit var mAdView : AdView
    private lateinit var mInterstitialAd: InterstitialAd
    /**
     * At the rate used below, 3000 points are 7.5 Rs.
     */
    private val MIN_WITHDRAW_AMOUNT = 3000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_withdraw)

        // Set admob
        MobileAds.initialize(this) { }
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        mInterstitialAd.loadAd(AdRequest.Builder().build())

        // The load started just above is asynchronous, so isLoaded is usually still false at this
        // point; the listener set next shows the ad once it has loaded.
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.")
        }

        mInterstitialAd.adListener = object: AdListener() {
            // Shows the interstitial on roughly half of the loads, decided by a coin flip from
            // java.util.Random.
            override fun onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                if (Random().nextBoolean()) mInterstitialAd.show()
            }

            // Requests a new ad each time a load fails.
            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Code to be executed when an ad request fails.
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

        // Balance
        findViewById<TextView>(R.id.txt_withdraw_balance).text = MainActivity.user.points.toString()

        // Phone number
        if (MainActivity.user.phone != "0") {
            // "0" is the placeholder written at registration, so only a real number is prefilled.
            findViewById<EditText>(R.id.txt_withdraw_phone).setText(MainActivity.user.phone)
        }

        // Not enough points
        if (MainActivity.user.points < MIN_WITHDRAW_AMOUNT) {
            // Below the minimum the button is disabled and a notice explains why.
            findViewById<Button>(R.id.btn_withdraw).isEnabled = false
            findViewById<TextView>(R.id.txt_withdraw_points_notif).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.txt_withdraw_points_to_rs).visibility = View.VISIBLE
            // Each point is worth 0.0025 Rs, e.g. 4000 points give 10.0 Rs; the Float is
            // concatenated as is into the text.
            val amountToWithdraw = MainActivity.user.points * 0.0025f
            findViewById<TextView>(R.id.txt_withdraw_points_to_rs).text = "You will get: " + amountToWithdraw + " Rs."
        }

        // Withdraw
        findViewById<Button>(R.id.btn_withdraw).setOnClickListener(object : View.OnClickListener {
            // The points check is repeated here even though the button is disabled below the
            // minimum.
            override fun onClick(v: View?) {
                // Get form details
                val paypal = findViewById<EditText>(R.id.txt_withdraw_paypal).text.toString()

                // Check user's points
                if (MainActivity.user.points >= MIN_WITHDRAW_AMOUNT) {
                    // Validate phone number
                    val phone = findViewById<EditText>(R.id.txt_withdraw_phone).text.toString()

                    // The phone is accepted by its length alone, 10 or 11 characters.
                    if (phone.length == 10 || phone.length == 11) {
                        // PayPal, the method left when neither Gpay nor Paytm is checked, needs an address
                        if (paypal.isBlank() && !findViewById<RadioButton>(R.id.rad_withdraw_gpay).isChecked && !findViewById<RadioButton>(R.id.rad_withdraw_paytm).isChecked)
                            findViewById<EditText>(R.id.txt_withdraw_paypal).error = "Please enter your PayPal address"
                        else
                            withdraw()
                    } else {
                        // Show error msg
                        findViewById<TextView>(R.id.txt_withdraw_phone_notif).visibility = View.VISIBLE
                    }
                }
            }
        })
    }

    /**
     * Runs only after onClick's checks have passed.
     */
    fun withdraw() {
        val user = MainActivity.user
        // Get form details
        user.phone = findViewById<EditText>(R.id.txt_withdraw_phone).text.toString()
        // The PayPal field is read and stored even when Gpay or Paytm is selected.
        val paypalAddress = findViewById<EditText>(R.id.txt_withdraw_paypal).text.toString()

        // Insert to firebase
        var method = ""
        // Gpay takes precedence, then Paytm; with neither checked the method falls back to Paypal.
        if (findViewById<RadioButton>(R.id.rad_withdraw_gpay).isChecked) {
            method = "Gpay"
        } else if (findViewById<RadioButton>(R.id.rad_withdraw_paytm).isChecked) {
            method = "Paytm"
        } else {
            method = "Paypal"
        }
        // The transaction takes the full balance, so it must be built before user.points is set to
        // 0 below.
        val transaction = Transaction(user.points, user.phone, paypalAddress, method)
        transaction.write(MainActivity.user.id)

        // Update balance
        user.points = 0
        val database = Firebase.database
        val ref = database.reference
        // The whole user is saved, so the phone typed on the form is stored along with the zero
        // balance.
        user.writeToFirebase(ref)

        // Form validation passed
        findViewById<TextView>(R.id.txt_withdraw_balance).text = "0"
        findViewById<Button>(R.id.btn_withdraw).text = "Request submitted"
        // Disabling the button stops a second request from this screen, now that the balance is 0.
        findViewById<Button>(R.id.btn_withdraw).isEnabled = false

        // Hide notif
        findViewById<TextView>(R.id.txt_withdraw_points_notif).visibility = View.GONE
        // Both error notices are hidden because validation passed.
        findViewById<TextView>(R.id.txt_withdraw_phone_notif).visibility = View.GONE

        // Show confirm msg
        findViewById<TextView>(R.id.txt_withdraw_amount_added).visibility = View.VISIBLE
    }
}
