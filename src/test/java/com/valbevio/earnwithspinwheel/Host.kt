package com.valbevio.earnwithspinwheel

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Helpers for the tests: the app as its host (Robolectric) runs it.

val app: Application
    get() = RuntimeEnvironment.getApplication()

fun prefs(name: String): SharedPreferences = app.getSharedPreferences(name, Context.MODE_PRIVATE)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Writes a user through the app's own User class. */
fun storeUser(id: Int, points: Int, referral: String = "REFCODE$id") {
    val user = User(id, "user$id@example.com", referral, points)
    user.phone = "0"
    user.writeToFirebase(Firebase.database.reference)
}

/** Starts the app from its launcher intent, as Android does. */
fun launch(): MainActivity {
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, intent.component?.className)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

/** The home menu of the stored user [id]. */
fun home(id: Int): MainActivity {
    prefs("user").edit().putInt("id", id).commit()
    return launch()
}

/** Brings up the screen that [from] started, checking that it is a [type]. */
fun <T : Activity> opened(from: Activity, type: Class<T>): T {
    val intent = shadowOf(from).nextStartedActivity
    assertEquals(type.name, intent.component?.className)
    return Robolectric.buildActivity(type, intent).setup().get()
}

fun click(activity: AppCompatActivity, id: Int) {
    activity.findViewById<View>(id).performClick()
    idle()
}

fun text(activity: AppCompatActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

fun visibility(activity: AppCompatActivity, id: Int) = activity.findViewById<View>(id).visibility

/** What the database holds at [path]. */
fun read(path: String): Any? {
    var value: Any? = null
    Firebase.database.reference.child(path).addValueEventListener(object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            value = snapshot.value
        }

        override fun onCancelled(error: DatabaseError) {
        }
    })
    idle()
    return value
}
