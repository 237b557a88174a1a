/*
 * Shows the activity's kept chat media in a RecyclerView, with images in an image holder and both
 * video and audio in the video holder. Items are read from the activity's messageModels list at
 * bind time and at click time, so that list must be updated before the adapter is notified.
 */
package com.bellaren.sstalk

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bellaren.sstalk.utils.utils
import com.squareup.picasso.Picasso
import java.io.File

class MediaAdapter(private val listener: ChatMessagesListener): RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View type 0 inflates the image layout, and any other type inflates the video layout.
        return if(viewType==0){
            val view=listener.loader.setup.activity.layoutInflater.inflate(R.layout.item_image,parent,false)
            UserProfileActivity.imageHolder(view)
        }else{
            val view=listener.loader.setup.activity.layoutInflater.inflate(R.layout.item_video,parent,false)
            UserProfileActivity.videoHolder(view)
        }
    }

    override fun getItemCount(): Int {
        return listener.loader.setup.activity.messageModels.size
    }

    /**
     * Any messageType other than "image", "audio" included, maps to type 1, so audio items use the
     * video holder.
     */
    override fun getItemViewType(position: Int): Int {
        return if(listener.loader.setup.activity.messageModels[position].messageType!="image") 1 else 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is UserProfileActivity.imageHolder) {
            // Picasso loads the local file, fitted and center-cropped to the view.
            Picasso.get().load(File(listener.loader.setup.activity.messageModels[position].file_local_path)).fit().centerCrop()
                .into(holder.imageView)
            // Tapping an image opens ImagePreviewActivity with the file path in the "local_path"
            // extra.
            holder.imageView.setOnClickListener {
                listener.loader.setup.activity.startActivity(Intent(listener.loader.setup.activity.context,
                        ImagePreviewActivity::class.java)
                        .putExtra("local_path",listener.loader.setup.activity.messageModels[position].file_local_path))
            }
        }
        else if(holder is UserProfileActivity.videoHolder){
            // Both branches set the duration background and the icon visibility, so a recycled
            // holder keeps nothing from the other kind. Audio gets a plain color in place of a
            // picture and shows the icon. Video hides the icon and loads a thumbnail
            // asynchronously.
            if (listener.loader.setup.activity.messageModels[position].messageType=="audio"){
                holder.imageView.setImageResource(R.color.transparent_black_1)
                holder.layoutDuration.background=null
                holder.thumbnailIcon.visibility=View.VISIBLE
            }else {
                holder.layoutDuration.setBackgroundResource(R.drawable.profile_duration_background)
                holder.thumbnailIcon.visibility=View.GONE
                utils.loadVideoThumbnailFromLocalAsync(listener.loader.setup.activity.context,
                        holder.imageView,listener.loader.setup.activity.messageModels[position].file_local_path)

            }
            // The length text for both audio and video is read from the local file path.
            holder.length.text=utils.getAudioVideoLength(listener.loader.setup.activity.context,listener.loader.setup.activity.messageModels[position].file_local_path)

            // The click handler reads messageModels at position when tapped, so it uses the list as it
            // is at that moment.
            holder.imageView.setOnClickListener {
                // Audio items start an audio intent, and all other items start a video intent.
                if (listener.loader.setup.activity.messageModels[position].messageType=="audio") {
                    utils.startAudioIntent(listener.loader.setup.activity.context
                            ,listener.loader.setup.activity.messageModels[position].file_local_path)
                }
                else {
                    utils.startVideoIntent(listener.loader.setup.activity.context
                        ,listener.loader.setup.activity.messageModels[position].file_local_path)
                }
            }
        }
    }
}
