// Stand-in for Firebase Realtime Database's references, queries, snapshots and listeners over the in-memory tree.
package com.google.firebase.database

import com.google.android.gms.tasks.Task

open class Query internal constructor(
    internal val database: FirebaseDatabase,
    internal val path: List<String>,
    internal val orderBy: String?
) {
    internal val ref: DatabaseReference
        get() = DatabaseReference(database, path)

    fun orderByChild(key: String): Query = Query(database, path, key)

    /** Called once with the current value, then each time the value here changes. */
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listen(this, listener)
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = database.listenOnce(this, listener)

    fun removeEventListener(listener: ValueEventListener) = database.unlisten(path, listener)
}

class DatabaseReference internal constructor(database: FirebaseDatabase, path: List<String>) :
    Query(database, path, null) {

    val key: String?
        get() = path.lastOrNull()

    fun child(path: String): DatabaseReference = DatabaseReference(database, this.path + splitPath(path))

    /** A child with a new key; keys sort in creation order. */
    fun push(): DatabaseReference = child(database.nextPushKey())

    /** Writes the value here; null removes it. */
    fun setValue(value: Any?): Task<Void> = database.write(path, value)

    fun removeValue(): Task<Void> = database.write(path, null)
}

/** An unchanging copy of the value at one location. */
class DataSnapshot internal constructor(val ref: DatabaseReference, val value: Any?, private val orderBy: String?) {

    val key: String?
        get() = ref.key

    /** In key order, or by the ordering child's value (ties in key order) when it came from orderByChild. */
    val children: Iterable<DataSnapshot>
        get() {
            val map = value as? Map<*, *> ?: return emptyList()
            var keys = map.keys.map { it as String }
            if (orderBy != null) keys = keys.sortedWith(compareBy(childValueOrder) { nodeAt(map[it], splitPath(orderBy)) })
            return keys.map { DataSnapshot(ref.child(it), map[it], null) }
        }

    fun exists(): Boolean = value != null

    /** The value as Any, String, Long, Int, Double, Boolean, Map or a model class; null when nothing is here. */
    fun <T> getValue(valueType: Class<T>): T? {
        val node = value ?: return null
        @Suppress("UNCHECKED_CAST")
        return fromTree(node, valueType) as T?
            ?: throw IllegalArgumentException("Can't convert the value at /${ref.path.joinToString("/")} to ${valueType.name}")
    }

    private companion object {
        /** orderByChild's order: missing, false, true, numbers, strings, then maps. */
        val childValueOrder: Comparator<Any?> = compareBy(
            {
                when (it) {
                    null -> 0
                    false -> 1
                    true -> 2
                    is Number -> 3
                    is String -> 4
                    else -> 5
                }
            },
            { (it as? Number)?.toDouble() ?: it as? String }
        )
    }
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    fun onCancelled(error: DatabaseError)
}

class DatabaseError
