package com.bellaren.sstalk.views

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bellaren.sstalk.R
import com.google.android.gms.maps.MapView
import com.mikhaellopez.circularprogressbar.CircularProgressBar

/** The chat rows: the root gets the selection background, chat_bubble the message, time and tick. */
object Holders {

    open class MsgHolder(view: View) : RecyclerView.ViewHolder(view) {
        val bubble: View = view.findViewById(R.id.chat_bubble)
        val time: TextView = view.findViewById(R.id.chat_time)
        val status: ImageView = view.findViewById(R.id.message_status_image_view)
    }

    class TextMsgHolder(view: View) : MsgHolder(view) {
        val message: TextView = view.findViewById(R.id.chat_message_text)
        val leftTranslation: TextView = view.findViewById(R.id.bubble_left_translation)
        val rightTranslation: TextView = view.findViewById(R.id.bubble_right_translation)
    }

    /** Video and audio rows; the progress bar shows uploads and downloads, the control starts them. */
    open class MediaMsgHolder(view: View) : MsgHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.chat_media_image)
        val circularProgressBar: CircularProgressBar = view.findViewById(R.id.chat_circular_progress)
        val mediaControl: ImageView = view.findViewById(R.id.chat_media_control)
        val info: TextView = view.findViewById(R.id.chat_media_info)
        val caption: TextView = view.findViewById(R.id.chat_caption)
    }

    /** Image rows, mine and the target's alike. */
    class MyImageMsgHolder(view: View) : MediaMsgHolder(view) {
        val progressBar: ProgressBar = view.findViewById(R.id.chat_image_progress)
        val tapToRetry: TextView = view.findViewById(R.id.chat_tap_to_retry)
    }

    /** A lite-mode map: onCreate is the only lifecycle call it needs. */
    class LocationMsgHolder(view: View) : MsgHolder(view) {
        val mapView: MapView = view.findViewById<MapView>(R.id.chat_map_view).apply { onCreate(null) }
        val caption: TextView = view.findViewById(R.id.chat_caption)
    }

    /** Group events (left, added, created, removed) as a centred line. */
    class EventMsgHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.chat_event_text)
    }
}
