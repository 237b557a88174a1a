// Stand-in for Firebase Realtime Database's ValueEventListener: told about the value at a location.
package com.google.firebase.database

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    fun onCancelled(error: DatabaseError)
}
