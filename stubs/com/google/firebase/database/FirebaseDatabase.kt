// Stand-in for Firebase Realtime Database: the whole database is a tree of values kept in memory
// in the app's process, one tree per running Application; listeners are called on the main thread.
package com.google.firebase.database

import android.app.ActivityThread
import android.app.Application
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class FirebaseDatabase private constructor(private val app: Application?) {

    /** One listener registration; [last] is the value it was last given. */
    private class Registration(
        val path: List<String>,
        val orderBy: String?,
        val listener: ValueEventListener,
        val once: Boolean
    ) {
        var active = true
        var delivered = false
        var last: Any? = null
    }

    private val handler = Handler(Looper.getMainLooper())

    /** The root node: a sorted map of String to node (map or leaf), or null when empty. */
    private var root: Any? = null
    private val registrations = ArrayList<Registration>()
    private var lastPushId = 0L

    @get:JvmName("getRootReference")
    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    fun getReference(): DatabaseReference = reference

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, splitPath(path))

    @Synchronized
    internal fun read(path: List<String>): Any? = nodeAt(root, path)

    /** Applies the write at once; listeners and the returned task hear about it later, on the main thread. */
    @Synchronized
    internal fun write(path: List<String>, value: Any?): Task<Void> {
        root = replaceAt(root, path, 0, toTree(value))
        val affected = registrations.filter { !it.once && related(it.path, path) }
        if (affected.isNotEmpty()) handler.post { affected.forEach { deliver(it) } }
        val source = TaskCompletionSource<Void>()
        handler.post { source.setResult(null) }
        return source.task
    }

    @Synchronized
    internal fun listen(path: List<String>, orderBy: String?, listener: ValueEventListener, once: Boolean) {
        val registration = Registration(path, orderBy, listener, once)
        registrations.add(registration)
        handler.post { deliver(registration) }
    }

    @Synchronized
    internal fun unlisten(path: List<String>, listener: ValueEventListener) {
        val iterator = registrations.iterator()
        while (iterator.hasNext()) {
            val registration = iterator.next()
            if (registration.listener === listener && registration.path == path) {
                registration.active = false
                iterator.remove()
            }
        }
    }

    /** Keys made of the time and a counter, so that their string order is their creation order. */
    @Synchronized
    internal fun nextPushKey(): String {
        val now = System.currentTimeMillis() * 1000
        lastPushId = if (now > lastPushId) now else lastPushId + 1
        return "-" + lastPushId.toString(36).padStart(12, '0')
    }

    private fun deliver(registration: Registration) {
        val snapshot = takeChange(registration) ?: return
        registration.listener.onDataChange(snapshot)
    }

    /** The snapshot to hand to the registration, or null when it is gone or its value did not change. */
    @Synchronized
    private fun takeChange(registration: Registration): DataSnapshot? {
        if (!registration.active) return null
        val value = nodeAt(root, registration.path)
        if (registration.delivered && value == registration.last) return null
        registration.delivered = true
        registration.last = value
        if (registration.once) {
            registration.active = false
            registrations.remove(registration)
        }
        return DataSnapshot(DatabaseReference(this, registration.path), value, registration.orderBy)
    }

    private fun related(a: List<String>, b: List<String>): Boolean {
        val n = minOf(a.size, b.size)
        return a.subList(0, n) == b.subList(0, n)
    }

    companion object {
        private var instance: FirebaseDatabase? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseDatabase {
            val app = ActivityThread.currentApplication()
            val current = instance
            if (current != null && current.app === app) return current
            return FirebaseDatabase(app).also { instance = it }
        }
    }
}
