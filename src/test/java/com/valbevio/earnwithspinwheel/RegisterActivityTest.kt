/*
 * Registers users through the register screen and checks what reaches the database and the "user"
 * preferences. Each register call clears the stored id, so launching MainActivity opens
 * RegisterActivity; the helper then fills in email and referral and clicks the button. Ids follow
 * one another, and a matching referral code adds points to both the new user and the code's owner.
 */
package com.valbevio.earnwithspinwheel

import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {
    /** A new install: MainActivity finds no stored id and opens the register screen. */
    private fun register(email: String, referral: String = ""): RegisterActivity {
        prefs("user").edit().clear().commit()
        val screen = opened(launch(), RegisterActivity::class.java)
        screen.findViewById<EditText>(R.id.txt_register_email).setText(email)
        screen.findViewById<EditText>(R.id.txt_register_referral).setText(referral)
        click(screen, R.id.btn_register)
        return screen
    }

    /**
     * A user node comes back from the database as a JSONObject of its fields.
     */
    private fun user(id: Int) = read("users/$id") as JSONObject

    @Test
    fun registersUsersAndRewardsReferrals() {
        val first = register("one@example.com")
        assertTrue(first.isFinishing)
        assertEquals("", text(first, R.id.txt_register_notif))
        assertEquals(1, prefs("user").getInt("id", 0))
        val one = user(1)
        assertEquals("one@example.com", one.getString("email"))
        assertEquals("0", one.getString("phone"))
        assertEquals(8, one.getString("referral").length)
        assertEquals(0, one.getInt("points"))

        register("two@example.com")
        assertEquals(2, prefs("user").getInt("id", 0))
        // Registering with user 2's code gives 10 points to user 3 and to user 2, and leaves user
        // 1 at 0.
        register("three@example.com", user(2).getString("referral"))
        assertEquals(3, prefs("user").getInt("id", 0))
        assertEquals(10, user(3).getInt("points"))
        assertEquals(10, user(2).getInt("points"))
        assertEquals(0, user(1).getInt("points"))

        // User 4 is gone: the scan passes the gap.
        storeUser(5, 0, "GAPCODE5")
        // The lower-case code still finds GAPCODE5, and the new user takes id 6.
        register("six@example.com", "gapcode5")
        assertEquals(6, prefs("user").getInt("id", 0))
        assertEquals(10, user(5).getInt("points"))
    }

    @Test
    fun refusesBadAndTakenEmails() {
        for (bad in listOf("", "not-an-email")) {
            val screen = register(bad)
            assertEquals("Please enter a valid email (name@dom.com)", text(screen, R.id.txt_register_notif))
            assertFalse(screen.isFinishing)
        }
        assertNull(read("users"))

        register("one@example.com")
        // The same address in capitals is still refused. register() has cleared the id beforehand,
        // so neither an id nor a user 2 is stored.
        val again = register("ONE@example.com")
        assertEquals("Validation failed! Email already exists.", text(again, R.id.txt_register_notif))
        assertFalse(again.isFinishing)
        assertFalse(prefs("user").contains("id"))
        assertNull(read("users/2"))
    }
}
