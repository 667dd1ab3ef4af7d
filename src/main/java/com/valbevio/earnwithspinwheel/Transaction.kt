/*
 * Holds a payout request and saves it in the Realtime Database under transactions/<id>, replacing
 * any record already at that id.
 */
package com.valbevio.earnwithspinwheel

import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

class Transaction(var points: Int, var phone: String, var paypalid: String, var paymentMethod: String) {
    fun write(id: Int) {
        val database = Firebase.database
        database.reference.child("transactions").child(id.toString()).setValue(this)

    }
}
