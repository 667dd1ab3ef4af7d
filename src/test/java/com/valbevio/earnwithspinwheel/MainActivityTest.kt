/*
 * Drives MainActivity as a user would: each test stores a user in the database, puts its id into
 * the "user" preferences and launches the app. It then clicks menu cards and checks views, started
 * intents, the clipboard and the "spins" preferences. Every click runs the pending main-looper
 * tasks before the next check.
 */
package com.valbevio.earnwithspinwheel

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startFromLauncher() {
        val first = launch()
        // With no stored id the launch opens the register screen; nextStartedActivity consumes
        // each intent it returns, so the null that follows shows that only one screen was started.
        assertEquals(RegisterActivity::class.java.name, shadowOf(first).nextStartedActivity.component?.className)
        assertNull(shadowOf(first).nextStartedActivity)

        storeUser(1, 0, "ABCD1234")
        val main = home(1)
        assertEquals(View.GONE, visibility(main, R.id.layout_menu_downloading))
        assertEquals("ABCD1234", text(main, R.id.txt_menu_refer_code))
        assertNotNull(main.findViewById<AdView>(R.id.adView))
    }

    @Test
    fun oldSpinDateResetsCounters() {
        storeUser(1, 0)
        val spins = prefs("spins")
        // A date string that is not today's, in the same day-month-year form as the check below,
        // with every counter at zero.
        spins.edit().putString("date", "1-0-100").putInt("left", 0).putInt("dailylimit", 0).commit()
        home(1)
        val now = Date()
        assertEquals("${now.date}-${now.month}-${now.year}", spins.getString("date", null))
        assertEquals(5, spins.getInt("left", -1))
        assertEquals(30, spins.getInt("dailylimit", -1))
        // The expected hourly limit depends on the clock: 3 only from 00:00 through 00:30,
        // otherwise 5. At 00:15 it is 3, and at 00:45 or 14:10 it is 5.
        assertEquals(if (now.minutes > 30 || now.hours > 0) 5 else 3, spins.getInt("hourlylimit", -1))

        // A second launch on the same day keeps the stored counters instead of resetting them.
        spins.edit().putInt("left", 2).commit()
        home(1)
        assertEquals(2, spins.getInt("left", -1))
    }

    @Test
    fun referCopiesTheCode() {
        storeUser(1, 0, "ABCD1234")
        val main = home(1)
        click(main, R.id.cardRefer)
        assertEquals(View.VISIBLE, visibility(main, R.id.layout_menu_refer))
        click(main, R.id.btn_menu_refer_copy)
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("ABCD1234", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Copied!", text(main, R.id.btn_menu_refer_copy))
        assertFalse(main.findViewById<Button>(R.id.btn_menu_refer_copy).isEnabled)
        click(main, R.id.btn_menu_refer_close)
        assertEquals(View.GONE, visibility(main, R.id.layout_menu_refer))
    }

    @Test
    fun helpOpensAndCloses() {
        storeUser(1, 0)
        val main = home(1)
        click(main, R.id.cardHelp)
        assertEquals(View.VISIBLE, visibility(main, R.id.layout_menu_help))
        click(main, R.id.btn_menu_help_close)
        assertEquals(View.GONE, visibility(main, R.id.layout_menu_help))
    }

    @Test
    fun policyOpensTheAddress() {
        storeUser(1, 0)
        val main = home(1)
        click(main, R.id.cardPolicy)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://policy.example/privacy-policy.html", intent.dataString)
    }

    @Test
    fun videoCardOpensEarnSpinAndSometimesGivesASpin() {
        storeUser(1, 0)
        val main = home(1)
        val spins = prefs("spins")
        val left = spins.getInt("left", -1)
        var clicks = 0
        // The reward is not given on every click, so the card is clicked until the spins left
        // change, at most 200 times; once they change, the short-circuit ends the loop before
        // clicks is counted.
        while (spins.getInt("left", -1) == left && clicks++ < 200)
            click(main, R.id.cardVideo)
        assertEquals(left + 1, spins.getInt("left", -1))
        val shown = ArrayList<View>()
        main.window.decorView.findViewsWithText(shown, "You got 5 more spins!", View.FIND_VIEWS_WITH_TEXT)
        assertFalse(shown.isEmpty())
        assertNotNull(opened(main, EarnSpin::class.java).findViewById<AdView>(R.id.adView))
    }
}
