// Stand-in for Firebase Realtime Database's Query: a location in the in-memory tree, optionally
// ordered by a child value, that listeners can watch.
package com.google.firebase.database

open class Query internal constructor(
    internal val database: FirebaseDatabase,
    internal val path: List<String>,
    internal val orderBy: String?
) {
    val ref: DatabaseReference
        get() = DatabaseReference(database, path)

    fun orderByChild(key: String): Query = Query(database, path, key)

    /** Called once with the current value, then each time the value here really changes. */
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listen(path, orderBy, listener, once = false)
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        database.listen(path, orderBy, listener, once = true)
    }

    fun removeEventListener(listener: ValueEventListener) {
        database.unlisten(path, listener)
    }
}
