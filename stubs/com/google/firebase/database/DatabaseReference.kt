// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the in-memory tree that
// can be read, written and removed.
package com.google.firebase.database

import com.google.android.gms.tasks.Task

class DatabaseReference internal constructor(database: FirebaseDatabase, path: List<String>) :
    Query(database, path, null) {

    /** The last path segment, null at the root. */
    val key: String?
        get() = path.lastOrNull()

    val parent: DatabaseReference?
        get() = if (path.isEmpty()) null else DatabaseReference(database, path.dropLast(1))

    fun child(path: String): DatabaseReference = DatabaseReference(database, this.path + splitPath(path))

    /** A child with a new unique key; keys sort in creation order. */
    fun push(): DatabaseReference = child(database.nextPushKey())

    /** Writes the value here; null removes it. */
    fun setValue(value: Any?): Task<Void> = database.write(path, value)

    fun removeValue(): Task<Void> = database.write(path, null)
}
