package com.bellaren.sstalk

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bellaren.sstalk.utils.utils
import com.squareup.picasso.Picasso
import java.io.File

class MediaAdapter(private val listener: ChatMessagesListener): RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    override fun onCreateViewHolder(p0: ViewGroup, p1: Int): RecyclerView.ViewHolder {
        // View type 0 inflates an image item; any other type inflates the video layout, which
        // audio items also use.
        return if(p1==0){
            val view=listener.loader.setup.activity.layoutInflater.inflate(R.layout.item_image,p0,false)
            UserProfileActivity.imageHolder(view)
        }else{
            val view=listener.loader.setup.activity.layoutInflater.inflate(R.layout.item_video,p0,false)
            UserProfileActivity.videoHolder(view)
        }
    }

    override fun getItemCount(): Int {
        return listener.loader.setup.activity.messageModels.size
    }

    override fun getItemViewType(position: Int): Int {
        // Anything whose messageType is not "image", audio included, gets type 1 and the video
        // holder.
        return if(listener.loader.setup.activity.messageModels[position].messageType!="image") 1 else 0
    }

    override fun onBindViewHolder(p0: RecyclerView.ViewHolder, p1: Int) {
        // Picasso loads the local file, resized to fit the view and centre-cropped.
        if(p0 is UserProfileActivity.imageHolder) {
            val creator=
            Picasso.get().load(File(listener.loader.setup.activity.messageModels[p1].file_local_path)).fit().centerCrop()
            creator.into((p0).imageView)
            p0.imageView.setOnClickListener {
                listener.loader.setup.activity.startActivity(Intent(listener.loader.setup.activity.context,
                        ImagePreviewActivity::class.java)
                        .putExtra("local_path",listener.loader.setup.activity.messageModels[p1].file_local_path))
            }
        }
        else if(p0 is UserProfileActivity.videoHolder){
            // Audio has no frame to thumbnail, so the image is a plain colour and the icon is
            // shown instead.
            if (listener.loader.setup.activity.messageModels[p1].messageType=="audio"){
                p0.imageView.setImageResource(R.color.transparent_black_1)
                p0.layoutDuration.background=null
                p0.thumbnailIcon.visibility=View.VISIBLE
            }else {
                p0.layoutDuration.setBackgroundResource(R.drawable.profile_duration_background)
                p0.thumbnailIcon.visibility=View.GONE
                utils.loadVideoThumbnailFromLocalAsync(listener.loader.setup.activity.context,
                        p0.imageView,listener.loader.setup.activity.messageModels[p1].file_local_path)

            }
            p0.length.text=utils.getAudioVideoLength(listener.loader.setup.activity.context,listener.loader.setup.activity.messageModels[p1].file_local_path)

            // The click handler reads messageModels at p1 when tapped, so it uses the list as it
            // is at that moment.
            p0.imageView.setOnClickListener {
                if (listener.loader.setup.activity.messageModels[p1].messageType=="audio") {
                    utils.startAudioIntent(listener.loader.setup.activity.context
                            ,listener.loader.setup.activity.messageModels[p1].file_local_path)
                }
                else {
                    utils.startVideoIntent(listener.loader.setup.activity.context
                        ,listener.loader.setup.activity.messageModels[p1].file_local_path)
                }
            }
        }
    }
}
