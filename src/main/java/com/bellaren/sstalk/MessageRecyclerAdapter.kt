package com.bellaren.sstalk

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.bellaren.sstalk.models.Models
import com.bellaren.sstalk.utils.FirebaseUtils
import com.bellaren.sstalk.utils.setVisible
import com.bellaren.sstalk.utils.utils
import com.bellaren.sstalk.views.Holders
import com.google.android.gms.maps.model.LatLng
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The messages of one chat, oldest first; ids[i] is the key of models[i].
 */
class MessageRecyclerAdapter(val activity: MessageActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val ids = ArrayList<String>()
    val models = ArrayList<Models.MessageModel>()

    fun getItem(position: Int): Any = models[position]

    override fun getItemCount() = models.size

    override fun getItemViewType(position: Int) = when (models[position].messageType) {
        "image" -> TYPE_IMAGE
        "video", "audio" -> TYPE_MEDIA
        "location" -> TYPE_LOCATION
        FirebaseUtils.EVENT_TYPE_LEFT, FirebaseUtils.EVENT_TYPE_ADDED,
        FirebaseUtils.EVENT_TYPE_CREATED, FirebaseUtils.EVENT_TYPE_REMOVED -> TYPE_EVENT
        else -> TYPE_TEXT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_IMAGE -> Holders.MyImageMsgHolder(inflater.inflate(R.layout.item_message_media, parent, false))
            TYPE_MEDIA -> Holders.MediaMsgHolder(inflater.inflate(R.layout.item_message_media, parent, false))
            TYPE_LOCATION -> Holders.LocationMsgHolder(inflater.inflate(R.layout.item_message_location, parent, false))
            TYPE_EVENT -> Holders.EventMsgHolder(inflater.inflate(R.layout.item_message_event, parent, false))
            else -> Holders.TextMsgHolder(inflater.inflate(R.layout.item_message_text, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model = models[position]
        val id = ids[position]
        if (holder is Holders.EventMsgHolder) {
            val name = utils.getNameFromNumber(activity, model.message)
            holder.text.text = when (model.messageType) {
                FirebaseUtils.EVENT_TYPE_LEFT -> "$name left"
                FirebaseUtils.EVENT_TYPE_ADDED -> "$name was added"
                FirebaseUtils.EVENT_TYPE_CREATED -> "$name created the group"
                else -> "$name was removed"
            }
            holder.itemView.setOnClickListener(EmptyClickListener)
            return
        }
        holder as Holders.MsgHolder
        val mine = model.from == activity.myUID
        (holder.itemView as LinearLayout).gravity = if (mine) Gravity.END else Gravity.START
        holder.bubble.setBackgroundResource(if (mine) R.drawable.chat_bubble_mine else R.drawable.chat_bubble_other)
        holder.itemView.background =
            if (activity.selectedMessageIDs.contains(id)) activity.selectedDrawable else activity.unselectedDrawable
        holder.time.text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(model.timeInMillis))
        holder.status.setVisible(mine)
        // One tick listener per shown message, not one per bind.
        if (mine && holder.status.tag != id) {
            holder.status.tag = id
            FirebaseUtils.setDeliveryStatusTick(activity.targetUid, id, holder.status)
        }
        val longClick = ContextualToolbarLongClickListener(activity, id, position, model, holder.itemView)
        holder.itemView.setOnLongClickListener(longClick)
        holder.bubble.setOnLongClickListener(longClick)

        when (holder) {
            is Holders.TextMsgHolder -> {
                holder.message.text = model.message
                holder.leftTranslation.visibility = View.GONE
                holder.rightTranslation.visibility = View.GONE
            }
            is Holders.MyImageMsgHolder -> {
                holder.imageView.setOnLongClickListener(longClick)
                bindImage(holder, model, id)
                bindMedia(holder, model, id, mine)
            }
            is Holders.MediaMsgHolder -> {
                holder.imageView.setOnLongClickListener(longClick)
                bindMedia(holder, model, id, mine)
            }
            is Holders.LocationMsgHolder -> {
                val latLng = model.message.split(",")
                holder.mapView.getMapAsync(LoadMapReadyCallback(LatLng(latLng[0].toDouble(), latLng[1].toDouble())))
                holder.caption.text = model.caption
                holder.caption.setVisible(model.caption.isNotEmpty())
            }
        }
    }

    private fun bindImage(holder: Holders.MyImageMsgHolder, model: Models.MessageModel, id: String) {
        val local = File(model.file_local_path)
        val loaded = ImageLoadCallback(activity, holder, model, id)
        val callback = object : Callback {
            override fun onSuccess() {
                holder.tapToRetry.visibility = View.GONE
                loaded.onSuccess()
            }

            override fun onError(e: Exception) {
                holder.tapToRetry.text = "Tap to retry"
                holder.tapToRetry.visibility = View.VISIBLE
                loaded.onError(e)
            }
        }
        holder.imageView.visibility = View.VISIBLE
        holder.imageView.setImageDrawable(null)
        holder.tapToRetry.visibility = View.GONE
        holder.progressBar.visibility = View.VISIBLE
        when {
            model.file_local_path.isNotEmpty() && local.exists() -> Picasso.get().load(local).into(holder.imageView, callback)
            model.message.isNotEmpty() -> Picasso.get().load(model.message).into(holder.imageView, callback)
            else -> holder.progressBar.visibility = View.GONE
        }
        holder.imageView.setOnClickListener(ImagePreviewClickListener(this, model))
    }

    /** Progress bar, caption and the control of a media row: cancel, upload, download or play. */
    private fun bindMedia(holder: Holders.MediaMsgHolder, model: Models.MessageModel, id: String, mine: Boolean) {
        val path = model.file_local_path
        val hasLocal = path.isNotEmpty() && File(path).exists()
        val uploading = activity.isUploading[id] == true
        val bar = holder.circularProgressBar
        activity.CircularProgressBarsAt.values.removeAll { it === bar }
        if (uploading) activity.CircularProgressBarsAt[id] = bar
        bar.setVisible(uploading)
        holder.caption.text = model.caption
        holder.caption.setVisible(model.caption.isNotEmpty())
        holder.downloadButton.visibility = View.GONE
        holder.mediaControl.visibility = View.VISIBLE
        holder.bubble.setOnClickListener(EmptyClickListener)

        if (model.messageType == "video") {
            holder.imageView.visibility = View.VISIBLE
            holder.imageView.setImageDrawable(null)
            holder.info.visibility = View.VISIBLE
            holder.info.text = "🎥 " + if (hasLocal) utils.getAudioVideoLength(activity, path) else "Video"
            if (hasLocal) utils.loadVideoThumbnailFromLocalAsync(activity, holder.imageView, path)
        } else if (model.messageType == "audio") {
            holder.imageView.visibility = View.GONE
            holder.info.visibility = View.VISIBLE
            holder.info.text = "🎵 " + if (hasLocal) utils.getAudioVideoLength(activity, path) else "Audio"
            holder.bubble.setOnClickListener(AudioFileClickListener(this, model, id))
        } else {
            holder.info.visibility = View.GONE
        }

        when {
            uploading -> {
                holder.mediaControl.setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
                holder.mediaControl.setOnClickListener { activity.uploadTasks[id]?.cancel() }
            }
            mine && model.message.isEmpty() -> {
                holder.mediaControl.setImageResource(android.R.drawable.ic_menu_upload)
                holder.mediaControl.setOnClickListener(AudioUploadClickListener(this, File(path), id, model))
            }
            model.messageType == "image" -> holder.mediaControl.visibility = View.GONE
            !hasLocal -> {
                holder.mediaControl.visibility = View.GONE
                holder.downloadButton.visibility = View.VISIBLE
                holder.downloadButton.setOnClickListener(
                    if (model.messageType == "video") VideoDownloadClickListener(this, model, id)
                    else AudioFileClickListener(this, model, id)
                )
            }
            model.messageType == "video" -> {
                holder.mediaControl.setImageResource(R.drawable.ic_play_white)
                holder.mediaControl.setOnClickListener(VideoPlayClickListener(this, model))
            }
            else -> {
                holder.mediaControl.setImageResource(R.drawable.ic_play_white)
                holder.mediaControl.setOnClickListener(AudioPlayClickListener(this, File(path), model, id))
            }
        }
    }

    companion object {
        const val TYPE_TEXT = 0
        const val TYPE_IMAGE = 1
        const val TYPE_MEDIA = 2
        const val TYPE_LOCATION = 3
        const val TYPE_EVENT = 4
    }
}
