/*
 * Keeps one user record (id, email, phone, referral code, points) and moves it to and from the
 * Firebase Realtime Database under users/<id>. Registration goes through the companion: register
 * puts the candidate email and typed referral code into shared companion fields, then
 * performRegistration reads the whole users node once and scans it as a JSON array. The scan
 * drawing referral codes until one is unused and writes the new user, plus any credited referrer,
 * back. getFromFirebase instead keeps a live listener that refreshes the fields and calls back
 * into MainActivity on each change. The companion fields must be set before performRegistration
 * runs, because its listener reads them.
 */
package com.valbevio.earnwithspinwheel

import android.content.Context
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import org.json.JSONArray
import org.json.JSONObject

/**
 * A user identified by the primary-constructor id; the other fields hold placeholders until they
 * are set or loaded.
 */
class User(_id: Int) {
    // variables
    var id = -1
    var email = ""
    /**
     * Registration stores "0" here for a user without a phone, and WithdrawActivity treats "0" as
     * empty.
     */
    var phone = ""
    var referral = ""
    var points = 0

    // Constructors
    init {
        id = _id
    }

    /**
     * This constructor leaves phone at its default empty string, so callers set it afterwards.
     */
    constructor(id: Int, email: String, referral: String, points: Int): this(id) {
        this.id = id
        this.email = email
        this.referral = referral
        this.points = points
    }

    // Firebase
    fun writeToFirebase(ref: DatabaseReference) {
        // setValue(this) serializes the public properties, giving the keys (id, email, phone,
        // referral, points) that the readers below look up.
        ref
            .child("users")
            .child(id.toString())
            .setValue(this)
    }

    fun getFromFirebase(ref: DatabaseReference, activity: MainActivity) {
        // This listener stays registered, so onDataChange fires now and again after every later
        // change anywhere under ref. Each time it overwrites these fields and calls
        // onUserDetailReceived.
        ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Get user value
                val snap = dataSnapshot
                    .child("users")
                    .child(id.toString())
                // The node's value is turned into a string and parsed as JSON; getString and
                // getInt throw if a stored user lacks one of these keys.
                val json = snap.value.toString()
                val obj = JSONObject(json)
                email = obj.getString("email")
                phone = obj.getString("phone")
                referral = obj.getString("referral")
                points = obj.getInt("points")
                activity.onUserDetailReceived()
            }

            override fun onCancelled(error: DatabaseError) {
                Snackbar.make(activity.findViewById(R.id.layout_menu), error.message, Snackbar.LENGTH_LONG).show()
            }
        })
    }

    companion object {
        var result = false
        lateinit var all: String
        lateinit var inputReferral: String
        lateinit var testingEmail: String
        lateinit var testingReferral: String

        fun performRegistration(ref: DatabaseReference, activity: RegisterActivity) {
            // The users node is read only once per registration attempt.
            ref.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // Get user value
                    val snap = dataSnapshot
                        .child("users")
                    // Firebase returns consecutive integer keys as a list, so this string parses
                    // as a JSONArray. With no users yet the value is null, the parse below throws,
                    // the scan is skipped and the new user gets id 0 + 1 = 1.
                    all = snap.value.toString()
                    val referrer = User(-1)
                    var lastId = 0
                    var referralExists = false
                    var emailAvailable = true

                    // The whole scan repeats whenever the freshly drawn referral code collides
                    // with a stored one.
                    do {
                        referralExists = false
                        // Generate new referral code
                        val charPool = "ABCDEFGHIJKLMNOPQRSUVWXYZ0123456789".toCharArray()
                        // Eight characters, each drawn uniformly from charPool.
                        testingReferral = (1..8)
                            .map { kotlin.random.Random.nextInt(0, charPool.size) }
                            .map(charPool::get)
                            .joinToString("")

                        val jArray = try {
                            JSONArray(all)
                        } catch (e: Exception) {
                            emailAvailable = true
                            break
                        }

                        // Scan users from index 1
                        var i = 1
                        // Index 0 is skipped because ids start at 1, which leaves slot 0 of the
                        // list empty.
                        while (jArray.get(i) != null) {
                            // A deleted user leaves a null entry: go on to the next one
                            if (jArray.isNull(i)) { i++; continue }
                            val userObject = jArray.getJSONObject(i)

                            // The emails are compared case-insensitively. A match stops the scan,
                            // and since referralExists stays false, the do-while ends too.
                            if (userObject.getString("email").toUpperCase() == testingEmail.toUpperCase()) {
                                // email verification failed
                                emailAvailable = false
                                break
                            }

                            if (userObject.getString("referral") == testingReferral) {
                                // Generated referral code already in use
                                referralExists = true
                                break
                            }

                            // Only the typed code is upper-cased, and generated codes are already
                            // uppercase; the last matching user becomes the referrer.
                            if (userObject.getString("referral") == inputReferral.toUpperCase()) {
                                referrer.id = userObject.getInt("id")
                                referrer.email = userObject.getString("email")
                                referrer.phone = userObject.getString("phone")
                                referrer.referral = userObject.getString("referral")
                                referrer.points = userObject.getInt("points")
                            }

                            // lastId ends as the id of the last user scanned, e.g. users 1 to 5
                            // give lastId 5 and a new id of 6.
                            lastId = userObject.getInt("id")

                            i++
                            try {
                                jArray.get(i)
                            } catch (e: Exception) {
                                break
                            }
                        }
                    } while (referralExists)

                    if (emailAvailable) {
                        lastId += 1

                        // Save to preferences
                        activity.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putInt("id", lastId).apply()

                        // Save to firebase
                        val newUser = User(lastId, testingEmail, testingReferral, 0)
                        newUser.phone = "0"

                        // referrer.id stays -1 unless the scan found the typed code.
                        if (referrer.id != -1) {
                            // User invited by another user
                            newUser.points += 10
                            // Both users gain 10 points, and the referrer is saved with the points
                            // read during the scan plus 10.
                            referrer.points += 10
                            referrer.writeToFirebase(ref)
                        }

                        newUser.writeToFirebase(ref)

                        // Exit
                        activity.finish()
                    } else {
                        // Validation error
                        val txtRegisterNotif = activity.findViewById<TextView>(R.id.txt_register_notif)
                        txtRegisterNotif.text = "Validation failed! Email already exists."
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                    activity.findViewById<TextView>(R.id.txt_register_notif).text = error.message
                }
            })
        }

        /**
         * The fields must be assigned before performRegistration, whose listener reads them when
         * the data arrives.
         */
        fun register(email: String, referral: String, activity: RegisterActivity) {
            testingEmail = email
            inputReferral = referral
            val database = Firebase.database
            val ref = database.reference
            User.performRegistration(ref, activity)
        }
    }
}
