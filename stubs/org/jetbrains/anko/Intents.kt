// Stand-in for Anko's intent helpers: explicit intents with extras, and phone calls.
package org.jetbrains.anko

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.Serializable

inline fun <reified T : Any> Context.intentFor(vararg params: Pair<String, Any?>): Intent {
    val intent = Intent(this, T::class.java)
    for ((key, value) in params) {
        when (value) {
            is String -> intent.putExtra(key, value)
            is Boolean -> intent.putExtra(key, value)
            else -> intent.putExtra(key, value as Serializable)
        }
    }
    return intent
}

/** False when the call could not be started. */
fun Context.makeCall(number: String): Boolean =
    runCatching { startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$number"))) }.isSuccess
