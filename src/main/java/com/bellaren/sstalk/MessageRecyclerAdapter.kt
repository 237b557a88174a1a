/*
 * Turns the activity's paired ids and models lists into chat rows, one row type per kind of
 * message. getItemViewType picks a layout by message type. Image rows use TYPE_IMAGE so that they
 * get their own holder while sharing the media layout. Binding sets the side, the selection
 * highlight, the time, the delivery tick and the long-press and tap selection for each row, then
 * fills in the content for its type. Selection lists, upload flags, progress bars and upload tasks
 * all live on the activity, which is how a row and the activity's upload code agree on state.
 */
package com.bellaren.sstalk

import android.text.format.DateFormat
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

/**
 * The messages of one chat, oldest first; ids[i] is the key of models[i].
 */
class MessageRecyclerAdapter(val activity: MessageActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Changed only together with models. The rows use both lists by the same index.
     */
    val ids = ArrayList<String>()
    val models = ArrayList<Models.MessageModel>()

    fun getItem(position: Int): Any = models[position]

    /**
     * The count comes from models alone, so ids must always have the same size.
     */
    override fun getItemCount() = models.size

    /** Image rows have a type of their own; the other types are the rows' layouts. */
    override fun getItemViewType(position: Int) = when (models[position].messageType) {
        "image" -> TYPE_IMAGE
        "video", "audio" -> R.layout.item_message_media
        "location" -> R.layout.item_message_location
        // Every group event shares one layout and is handled as an event row.
        FirebaseUtils.EVENT_TYPE_LEFT, FirebaseUtils.EVENT_TYPE_ADDED,
        FirebaseUtils.EVENT_TYPE_CREATED, FirebaseUtils.EVENT_TYPE_REMOVED -> R.layout.item_message_event
        else -> R.layout.item_message_text
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // TYPE_IMAGE is 0, which is not a layout id, so it inflates the media layout. Every other
        // view type is itself the layout to inflate.
        val layout = if (viewType == TYPE_IMAGE) R.layout.item_message_media else viewType
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        // Image rows get MyImageMsgHolder. That is a kind of MediaMsgHolder, so they pass through
        // both bindMedia and bindImage.
        return when (viewType) {
            TYPE_IMAGE -> Holders.MyImageMsgHolder(view)
            R.layout.item_message_media -> Holders.MediaMsgHolder(view)
            R.layout.item_message_location -> Holders.LocationMsgHolder(view)
            R.layout.item_message_event -> Holders.EventMsgHolder(view)
            else -> Holders.TextMsgHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model = models[position]
        val id = ids[position]
        if (holder is Holders.EventMsgHolder) {
            // For event rows the message field holds a phone number, which is shown as a contact
            // name.
            val name = utils.getNameFromNumber(activity, model.message)
            holder.text.text = when (model.messageType) {
                FirebaseUtils.EVENT_TYPE_LEFT -> "$name left"
                FirebaseUtils.EVENT_TYPE_ADDED -> "$name was added"
                FirebaseUtils.EVENT_TYPE_CREATED -> "$name created the group"
                else -> "$name was removed"
            }
            // Setting this listener replaces any click listener a recycled view still carried.
            holder.itemView.setOnClickListener(EmptyClickListener)
            return
        }
        // Every row that is not an event must be a MsgHolder. The cast throws otherwise.
        holder as Holders.MsgHolder
        val mine = model.from == activity.myUID
        (holder.itemView as LinearLayout).gravity = if (mine) Gravity.END else Gravity.START
        holder.bubble.setBackgroundResource(if (mine) R.drawable.chat_bubble_mine else R.drawable.chat_bubble_other)
        // The highlight is worked out from the selected ids on every bind, so a recycled view
        // never keeps another message's highlight.
        holder.itemView.background =
            if (activity.selectedMessageIDs.contains(id)) activity.selectedDrawable else activity.unselectedDrawable
        holder.time.text = DateFormat.format("HH:mm", model.timeInMillis)
        holder.status.setVisible(mine)
        // One tick listener per shown message, not one per bind.
        if (mine && holder.status.tag != id) {
            holder.status.tag = id
            FirebaseUtils.setDeliveryStatusTick(activity.targetUid, id, holder.status)
        }
        val longClick = ContextualToolbarLongClickListener(activity, id, position, model, holder.itemView)
        holder.itemView.setOnLongClickListener(longClick)
        holder.bubble.setOnLongClickListener(longClick)
        // A tap changes the selection only while the contextual toolbar is active. Otherwise it
        // does nothing.
        val select = View.OnClickListener { if (activity.isContextMenuActive) toggleSelection(id, position, model, holder.itemView) }
        holder.itemView.setOnClickListener(select)
        holder.bubble.setOnClickListener(select)

        when (holder) {
            is Holders.TextMsgHolder -> {
                holder.message.text = model.message
                // Both translation views are hidden on every bind, so a recycled row shows no
                // translation from an earlier message.
                holder.leftTranslation.visibility = View.GONE
                holder.rightTranslation.visibility = View.GONE
            }
            is Holders.MediaMsgHolder -> {
                holder.imageView.setOnLongClickListener(longClick)
                bindMedia(holder, model, id, mine)
                if (holder is Holders.MyImageMsgHolder) bindImage(holder, model, id)
            }
            is Holders.LocationMsgHolder -> {
                // Expects "lat,lng", as written by the activity. A missing part or a non-number
                // makes this throw.
                val latLng = model.message.split(",")
                holder.mapView.getMapAsync(LoadMapReadyCallback(LatLng(latLng[0].toDouble(), latLng[1].toDouble())))
                holder.caption.text = model.caption
                holder.caption.setVisible(model.caption.isNotEmpty())
            }
        }
    }

    /** While messages are selected, a tap adds a message to the selection or takes it out. */
    private fun toggleSelection(id: String, position: Int, model: Models.MessageModel, itemView: View) = with(activity) {
        // The position in selectedMessageIDs is used to remove from all three parallel lists.
        val index = selectedMessageIDs.indexOf(id)
        if (index < 0) {
            selectedMessageIDs.add(id)
            selectedItemPosition.add(position)
            selectedMessageModel.add(model)
        } else {
            selectedMessageIDs.removeAt(index)
            selectedItemPosition.removeAt(index)
            selectedMessageModel.removeAt(index)
        }
        // A message that was just added shows the highlight, and one that was just removed loses
        // it.
        itemView.background = if (index < 0) selectedDrawable else unselectedDrawable
        // Removing the last selected message ends the toolbar. Otherwise the toolbar is refreshed
        // for the new count.
        if (selectedMessageIDs.isEmpty()) actionMode?.finish() else actionMode?.invalidate()
    }

    private fun bindImage(holder: Holders.MyImageMsgHolder, model: Models.MessageModel, id: String) {
        val loaded = ImageLoadCallback(activity, holder, model, id)
        // Class delegation forwards every Callback method to ImageLoadCallback. Only onError is
        // overridden, to show the retry hint before forwarding the error.
        val callback = object : Callback by loaded {
            override fun onError(e: Exception) {
                holder.tapToRetry.visibility = View.VISIBLE
                loaded.onError(e)
            }
        }
        holder.tapToRetry.visibility = View.GONE
        holder.progressBar.visibility = View.VISIBLE
        val local = File(model.file_local_path)
        // The local file is tried first and the stored URL second. With neither, as for an image
        // whose upload has not finished, only the spinner is hidden.
        when {
            local.exists() -> Picasso.get().load(local).into(holder.imageView, callback)
            model.message.isNotEmpty() -> Picasso.get().load(model.message).into(holder.imageView, callback)
            else -> holder.progressBar.visibility = View.GONE
        }
        holder.imageView.setOnClickListener(ImagePreviewClickListener(this, model))
    }

    /** Progress bar, caption, length and the control of a media row: cancel, upload again, download or play. */
    private fun bindMedia(holder: Holders.MediaMsgHolder, model: Models.MessageModel, id: String, mine: Boolean) {
        val type = model.messageType
        val path = model.file_local_path
        val hasLocal = File(path).exists()
        val uploading = activity.isUploading[id] == true
        val bar = holder.circularProgressBar
        // A recycled view may still be mapped to an earlier upload's id, so every mapping to this
        // bar is dropped first. It is then mapped again only if this message is uploading.
        activity.CircularProgressBarsAt.values.remove(bar)
        if (uploading) activity.CircularProgressBarsAt[id] = bar
        bar.setVisible(uploading)
        holder.caption.text = model.caption
        holder.caption.setVisible(model.caption.isNotEmpty())
        holder.imageView.setVisible(type != "audio")
        holder.imageView.setImageDrawable(null)
        // The length is read only for a video or audio message that has a local file. Otherwise
        // the fallback label is shown.
        val length = if (hasLocal && type != "image") utils.getAudioVideoLength(activity, path) else null
        holder.info.text = if (type == "video") "🎥 ${length ?: "Video"}" else "🎵 ${length ?: "Audio"}"
        holder.info.setVisible(type != "image")
        if (type == "video" && hasLocal) utils.loadVideoThumbnailFromLocalAsync(activity, holder.imageView, path)
        if (type == "audio") holder.bubble.setOnClickListener(AudioFileClickListener(this, model, id))

        val control = holder.mediaControl
        control.visibility = View.VISIBLE
        // The first matching case wins. An upload in progress comes first; then my message with no
        // URL yet, which can be uploaded again; then images, which get no control; then a missing
        // local file, which offers download; and otherwise play.
        when {
            uploading -> {
                control.setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
                // Removing the task before cancelling makes uploadFile's completion see no entry,
                // so the message is not sent even if its file was stored.
                control.setOnClickListener { activity.uploadTasks.remove(id)?.cancel() }
            }
            mine && model.message.isEmpty() -> {
                control.setImageResource(android.R.drawable.ic_menu_upload)
                control.setOnClickListener(AudioUploadClickListener(this, File(path), id, model))
            }
            type == "image" -> control.visibility = View.GONE
            !hasLocal -> {
                control.setImageResource(android.R.drawable.stat_sys_download)
                control.setOnClickListener(
                    if (type == "video") VideoDownloadClickListener(this, model, id) else AudioFileClickListener(this, model, id)
                )
            }
            else -> {
                control.setImageResource(R.drawable.ic_play_white)
                control.setOnClickListener(
                    if (type == "video") VideoPlayClickListener(this, model) else AudioPlayClickListener(this, File(path), model, id)
                )
            }
        }
    }

    companion object {
        /**
         * Android resource ids are never 0, so this value cannot clash with the layout ids used as
         * the other view types.
         */
        const val TYPE_IMAGE = 0
    }
}
