// Stand-in for Firebase Authentication: no real sign-in; signIn sets the user, kept per running Application.
package com.google.firebase.auth

import android.app.ActivityThread
import android.app.Application

class FirebaseAuth private constructor(private val app: Application) {

    /** Null until signed in. */
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signIn(uid: String, phoneNumber: String) {
        currentUser = FirebaseUser(uid, phoneNumber)
    }

    companion object {
        private var instance: FirebaseAuth? = null

        @Synchronized
        fun getInstance(): FirebaseAuth {
            val app = ActivityThread.currentApplication()
            if (instance?.app !== app) instance = FirebaseAuth(app)
            return instance!!
        }
    }
}

class FirebaseUser internal constructor(val uid: String, val phoneNumber: String)
