/*
 * Runs the spin screen for a user with 100 points. One spin lowers each counter in the "spins"
 * preferences and turns the wheel. When the animation ends, the points of the segment the wheel
 * stops on are added to the shown balance and to the database. If any counter is at zero, the spin
 * is refused with a message on the button.
 */
package com.valbevio.earnwithspinwheel

import android.os.Looper
import android.view.View
import android.widget.Button
import com.google.android.gms.ads.AdView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SpinActivityTest {
    /** The host's media: without it, MediaPlayer.create gives no player under Robolectric. */
    @Before
    fun registerSound() {
        val sound = DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.sound_spin}")
        // MediaInfo gives the sound a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(sound, ShadowMediaPlayer.MediaInfo(3000, 0))
    }

    private fun spinScreen(): SpinActivity {
        storeUser(1, 100)
        val main = home(1)
        click(main, R.id.cardSpin)
        return opened(main, SpinActivity::class.java)
    }

    @Test
    fun spinAddsThePointsOfTheSegment() {
        val spin = spinScreen()
        assertNotNull(spin.findViewById<AdView>(R.id.adView))
        assertEquals("100", text(spin, R.id.txt_spin_balance))
        assertEquals("5", text(spin, R.id.txt_spin_left))
        val spins = prefs("spins")
        // Read before the spin because its starting value depends on the time of day.
        val hourly = spins.getInt("hourlylimit", 5)

        click(spin, R.id.btn_spin)
        assertEquals("4", text(spin, R.id.txt_spin_left))
        assertEquals(4, spins.getInt("left", -1))
        assertEquals(29, spins.getInt("dailylimit", -1))
        assertEquals(hourly - 1, spins.getInt("hourlylimit", -1))
        val button = spin.findViewById<Button>(R.id.btn_spin)
        assertFalse(button.isEnabled)

        // Advances the main looper three seconds so the wheel's rotation runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val angle = spin.findViewById<View>(R.id.layout_spin_spinner).rotation.toInt() % 360
        assertFalse(angle in 46..90)
        // Each 45-degree segment has a point value. Angle 135 gives 134 / 45 = 2, so 60 points;
        // angle 0 or 45 gives index 0, so 30; angle 359 gives 7, so 10.
        val won = intArrayOf(30, 10, 60, 40, 70, 20, 50, 10)[maxOf(angle - 1, 0) / 45]
        // Waits in real time, up to 100 steps of 50 ms, running main-looper tasks after each step,
        // until the button is enabled again.
        for (wait in 1..100) {
            if (button.isEnabled) break
            Thread.sleep(50)
            idle()
        }
        assertTrue(button.isEnabled)
        assertEquals("${100 + won}", text(spin, R.id.txt_spin_balance))
        assertEquals(100 + won, (read("users/1") as JSONObject).getInt("points"))

        click(spin, R.id.btn_spin_back)
        assertTrue(spin.isFinishing)
    }

    @Test
    fun noSpinLeftRefuses() {
        for ((limit, message) in listOf("left" to "No spins left", "dailylimit" to "Spin tomorrow", "hourlylimit" to "Spin after 30 minutes")) {
            val spin = spinScreen()
            // Clearing first leaves only the tested counter, set to 0, so that counter's own
            // message is the one shown.
            prefs("spins").edit().clear().putInt(limit, 0).commit()
            click(spin, R.id.btn_spin)
            assertEquals(message, text(spin, R.id.btn_spin))
            assertFalse(spin.findViewById<Button>(R.id.btn_spin).isEnabled)
            assertEquals("100", text(spin, R.id.txt_spin_balance))
        }
    }
}
