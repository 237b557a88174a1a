package com.bellaren.sstalk

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Signs in through the sign-in stand-in, as the app's start does. */
fun signIn(uid: String = "me", phone: String = "+100") = FirebaseAuth.getInstance().signIn(uid, phone)

/** The host creates Picasso's provider before any image loads; Robolectric leaves that to the test. */
fun setUpPicasso() {
    Robolectric.setupContentProvider(PicassoProvider::class.java, "com.bellaren.sstalk.com.squareup.picasso")
}

fun db(path: String): DatabaseReference = FirebaseDatabase.getInstance().reference.child(path)

/** Lets background tasks finish and runs what they and the database posted to the main thread. */
fun idle() = repeat(6) {
    Thread.sleep(15)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Writes the value and waits for the listeners. */
fun put(path: String, value: Any?) {
    db(path).setValue(value)
    idle()
}

fun <T> read(path: String, type: Class<T>): T? {
    var value: T? = null
    db(path).addListenerForSingleValueEvent(object : com.google.firebase.database.ValueEventListener {
        override fun onDataChange(snapshot: com.google.firebase.database.DataSnapshot) {
            value = snapshot.getValue(type)
        }

        override fun onCancelled(error: com.google.firebase.database.DatabaseError) {}
    })
    idle()
    return value
}

val latestDialog: AlertDialog get() = ShadowDialog.getLatestDialog() as AlertDialog

fun Dialog.clickButton(which: Int) {
    (this as AlertDialog).getButton(which).performClick()
    idle()
}

fun AlertDialog.clickItem(index: Int) {
    listView.performItemClick(null, index, 0)
    idle()
}

/** Every text shown under the view. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
