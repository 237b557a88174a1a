// Stand-in for Firebase Realtime Database: one in-memory tree per running Application; listeners run on the main thread.
package com.google.firebase.database

import android.app.ActivityThread
import android.app.Application
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.lang.reflect.Modifier
import java.util.TreeMap

class FirebaseDatabase private constructor(private val app: Application) {

    /** A value listener and the value it was last given. */
    private class Registration(val query: Query, val listener: ValueEventListener) {
        var delivered = false
        var last: Any? = null
    }

    private val handler = Handler(Looper.getMainLooper())

    /** A sorted map of key to node (map or leaf), or null when empty. */
    private var root: Any? = null
    private val registrations = ArrayList<Registration>()
    private var lastPushKey = 0L

    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    /** Applies the write at once; listeners and the returned task hear of it later on the main thread. */
    @Synchronized
    internal fun write(path: List<String>, value: Any?): Task<Void> {
        root = replaceAt(root, path, toTree(value))
        val affected = registrations.filter { related(it.query.path, path) }
        val source = TaskCompletionSource<Void>()
        handler.post {
            affected.forEach(::deliver)
            source.setResult(null)
        }
        return source.task
    }

    @Synchronized
    internal fun listen(query: Query, listener: ValueEventListener) {
        val registration = Registration(query, listener)
        registrations.add(registration)
        handler.post { deliver(registration) }
    }

    internal fun listenOnce(query: Query, listener: ValueEventListener) {
        handler.post { listener.onDataChange(snapshotOf(query)) }
    }

    @Synchronized
    internal fun unlisten(path: List<String>, listener: ValueEventListener) {
        registrations.removeAll { it.listener === listener && it.query.path == path }
    }

    /** Keys made of the time and a counter, so that their order is their creation order. */
    @Synchronized
    internal fun nextPushKey(): String {
        lastPushKey = maxOf(System.currentTimeMillis() * 1000, lastPushKey + 1)
        return "-" + lastPushKey.toString(36).padStart(12, '0')
    }

    @Synchronized
    private fun snapshotOf(query: Query) = DataSnapshot(query.ref, nodeAt(root, query.path), query.orderBy)

    /** Calls the listener unless it was removed or its value is the one it was last given. */
    private fun deliver(registration: Registration) {
        val snapshot = synchronized(this) {
            val value = nodeAt(root, registration.query.path)
            if (registration !in registrations || (registration.delivered && value == registration.last)) return
            registration.delivered = true
            registration.last = value
            snapshotOf(registration.query)
        }
        registration.listener.onDataChange(snapshot)
    }

    private fun related(a: List<String>, b: List<String>): Boolean {
        val n = minOf(a.size, b.size)
        return a.subList(0, n) == b.subList(0, n)
    }

    companion object {
        private var instance: FirebaseDatabase? = null

        @Synchronized
        fun getInstance(): FirebaseDatabase {
            val app = ActivityThread.currentApplication()
            if (instance?.app !== app) instance = FirebaseDatabase(app)
            return instance!!
        }
    }
}

internal fun splitPath(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }

private val INTEGER_KEY = Regex("-?(0|[1-9][0-9]*)")

private fun integerKey(key: String): Int? = if (INTEGER_KEY.matches(key)) key.toIntOrNull() else null

/** Firebase's key order: integer keys first, by value, then the others as strings. */
private val keyOrder = compareBy<String>({ integerKey(it) == null }, { integerKey(it) }, { it })

internal fun nodeAt(node: Any?, path: List<String>): Any? {
    var current = node
    for (key in path) current = (current as? Map<*, *>)?.get(key) ?: return null
    return current
}

/** A copy of [node] with [value] put at [path]; maps left empty are removed. */
private fun replaceAt(node: Any?, path: List<String>, value: Any?): Any? {
    if (path.isEmpty()) return value
    if (value == null && node !is Map<*, *>) return node
    val map = TreeMap<String, Any>(keyOrder)
    if (node is Map<*, *>) for ((key, child) in node) map[key as String] = child!!
    val child = replaceAt(map[path[0]], path.drop(1), value)
    if (child == null) map.remove(path[0]) else map[path[0]] = child
    return if (map.isEmpty()) null else map
}

/** An app value as a node: a leaf, a sorted map, or null when there is nothing to store. */
private fun toTree(value: Any?): Any? = when (value) {
    null, is String, is Boolean -> value
    is Double, is Float -> (value as Number).toDouble()
    is Number -> value.toLong()
    is Map<*, *> -> treeOf(value.entries.map { (key, child) -> key.toString() to child })
    else -> treeOf(fieldsOf(value.javaClass).map { it.name to it.get(value) })
}

private fun treeOf(entries: List<Pair<String, Any?>>): Any? {
    val map = TreeMap<String, Any>(keyOrder)
    for ((key, value) in entries) toTree(value)?.let { map[key] = it }
    return if (map.isEmpty()) null else map
}

private fun fieldsOf(cls: Class<*>) =
    cls.declaredFields.filterNot { Modifier.isStatic(it.modifiers) }.onEach { it.isAccessible = true }

/** A node read as [cls]; null when it cannot be read as that type. */
internal fun fromTree(node: Any, cls: Class<*>): Any? = when (cls.kotlin.javaObjectType) {
    Any::class.java -> node
    String::class.java -> if (node is Map<*, *>) null else node.toString()
    Long::class.javaObjectType -> (node as? Number)?.toLong()
    Int::class.javaObjectType -> (node as? Number)?.toInt()
    Double::class.javaObjectType -> (node as? Number)?.toDouble()
    Boolean::class.javaObjectType -> node as? Boolean
    Map::class.java -> node as? Map<*, *>
    else -> (node as? Map<*, *>)?.let { toModel(it, cls) }
}

/** Makes [cls] with its no-argument constructor and sets its fields from the map by name. */
private fun toModel(map: Map<*, *>, cls: Class<*>): Any {
    val model = cls.getDeclaredConstructor().newInstance()
    for (field in fieldsOf(cls)) {
        val value = map[field.name]?.let { fromTree(it, field.type) } ?: continue
        field.set(model, value)
    }
    return model
}
