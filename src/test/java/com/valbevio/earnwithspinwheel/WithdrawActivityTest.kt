/*
 * Opens the withdraw screen from the home menu for a user with a given balance and checks the
 * rules before a payout request is written under transactions. Below 3000 points the button is
 * off. At 3000 a request needs a valid phone and a payment method, and a submitted request takes
 * the whole balance.
 */
package com.valbevio.earnwithspinwheel

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import com.google.android.gms.ads.AdView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WithdrawActivityTest {
    private fun withdrawScreen(points: Int): WithdrawActivity {
        storeUser(1, points)
        val main = home(1)
        click(main, R.id.cardWithdraw)
        return opened(main, WithdrawActivity::class.java)
    }

    @Test
    fun underTheMinimumTheButtonIsOff() {
        val screen = withdrawScreen(2999)
        assertNotNull(screen.findViewById<AdView>(R.id.adView))
        assertEquals("2999", text(screen, R.id.txt_withdraw_balance))
        assertFalse(screen.findViewById<Button>(R.id.btn_withdraw).isEnabled)
        assertEquals(View.VISIBLE, visibility(screen, R.id.txt_withdraw_points_notif))
    }

    @Test
    fun withdrawWritesTheTransaction() {
        val screen = withdrawScreen(3000)
        // 3000 points are shown as 7.5 Rs., which is 400 points per rupee.
        assertEquals("You will get: 7.5 Rs.", text(screen, R.id.txt_withdraw_points_to_rs))
        val phone = screen.findViewById<EditText>(R.id.txt_withdraw_phone)
        phone.setText("12345")
        // A five-digit phone is refused with its notice, and nothing is written.
        click(screen, R.id.btn_withdraw)
        assertEquals(View.VISIBLE, visibility(screen, R.id.txt_withdraw_phone_notif))
        assertNull(read("transactions"))

        phone.setText("0123456789")
        click(screen, R.id.btn_withdraw)
        // With a valid phone but an empty PayPal id field, that field gets an error and still
        // nothing is written.
        assertNotNull(screen.findViewById<EditText>(R.id.txt_withdraw_paypal).error)
        assertNull(read("transactions"))

        screen.findViewById<RadioButton>(R.id.rad_withdraw_paytm).isChecked = true
        click(screen, R.id.btn_withdraw)
        // Choosing Paytm completes the request: transaction 1 holds all 3000 points, the phone and
        // an empty PayPal id, and the user's points drop to 0.
        val transaction = read("transactions/1") as JSONObject
        assertEquals(3000, transaction.getInt("points"))
        assertEquals("0123456789", transaction.getString("phone"))
        assertEquals("", transaction.getString("paypalid"))
        assertEquals("Paytm", transaction.getString("paymentMethod"))
        assertEquals(0, (read("users/1") as JSONObject).getInt("points"))
        assertEquals("0", text(screen, R.id.txt_withdraw_balance))
        assertEquals("Request submitted", text(screen, R.id.btn_withdraw))
        assertFalse(screen.findViewById<Button>(R.id.btn_withdraw).isEnabled)
        assertEquals(View.VISIBLE, visibility(screen, R.id.txt_withdraw_amount_added))
    }
}
