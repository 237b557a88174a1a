// Stand-in for Firebase Realtime Database's DatabaseError: the reason a listener was cancelled.
package com.google.firebase.database

class DatabaseError(val message: String)
