// Stand-in for Firebase's Kotlin entry point (not served here): the object that the app reaches
// the database through, see com.google.firebase.database.ktx.database.
package com.google.firebase.ktx

object Firebase
