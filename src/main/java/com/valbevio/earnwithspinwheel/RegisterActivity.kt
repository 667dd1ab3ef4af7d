/*
 * Collects an email and a referral code and passes both to User.register along with this activity.
 * The referral code goes through unchecked. If the "user" preferences already hold an id, the
 * screen finishes at once. The email must match Patterns.EMAIL_ADDRESS, or a message is shown and
 * nothing is sent. Pressing back ends the whole process instead of returning to the menu.
 */
package com.valbevio.earnwithspinwheel

import android.content.Context
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.system.exitProcess

class RegisterActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        val pref = getSharedPreferences("user", Context.MODE_PRIVATE)
        // finish does not return early, so the listener below is still set on a screen that is
        // closing.
        if (pref.contains("id"))
            finish()
        findViewById<Button>(R.id.btn_register).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                register()
            }
        })
    }
    private fun register() {
        val entered_email = findViewById<EditText>(R.id.txt_register_email).text.toString()
        val entered_referral = findViewById<EditText>(R.id.txt_register_referral).text.toString()
        if (!validateInput(entered_email))
            return
        User.register(entered_email, entered_referral, this)
    }
    private fun validateInput(email: String): Boolean {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
            findViewById<TextView>(R.id.txt_register_notif).text = "Please enter a valid email (name@dom.com)"
            return false
        }
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // exitProcess(0) stops the app's process, so the user cannot reach the menu without
        // registering, and the menu would reopen this screen on resume anyway.
        exitProcess(0)
    }


}
