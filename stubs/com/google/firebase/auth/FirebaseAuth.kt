// Stand-in for Firebase Authentication: sign-in is not rebuilt; the app's start and tests sign in
// with signIn, and the signed-in user is kept per running Application.
package com.google.firebase.auth

import android.app.ActivityThread
import android.app.Application

class FirebaseAuth private constructor(private val app: Application?) {

    /** Null until signed in. */
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signIn(uid: String, phoneNumber: String) {
        currentUser = FirebaseUser(uid, phoneNumber)
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private var instance: FirebaseAuth? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseAuth {
            val app = ActivityThread.currentApplication()
            val current = instance
            if (current != null && current.app === app) return current
            return FirebaseAuth(app).also { instance = it }
        }
    }
}
