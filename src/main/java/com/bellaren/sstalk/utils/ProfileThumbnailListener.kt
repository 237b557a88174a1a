/*
 * Loads a user's profile picture into an image view from a link stored in the database, keeping a
 * local copy named by uid under utils.profilePicPath. A missing node or an empty link shows the
 * placeholder and deletes the local copy when storage permission is granted. If Pref.Profile
 * reports the same link as the last one saved and the caller says the file exists, the local file
 * is shown. Otherwise the link is fetched with Picasso, and on success the bitmap is saved and the
 * link recorded, so the next call can take the local path.
 */
package com.bellaren.sstalk.utils

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.widget.ImageView
import com.bellaren.sstalk.R
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Callback
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import java.io.File

/**
 * fileExists comes from the caller and is checked together with the saved link, before the file
 * itself is checked again below.
 */
class ProfileThumbnailListener internal constructor(
    private val uid: String,
    private val imageView: ImageView,
    private val context: Context,
    private val fileExists: Boolean
) : ValueEventListener {

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        if (!dataSnapshot.exists()) {
            Log.d("FirebaseUtils", "onDataChange: profile thumbnail not exists for $uid")
            imageView.setImageResource(R.drawable.contact_placeholder)
            if (utils.hasStoragePermission(context)) {
                // The local copy is named uid plus .jpg, the same name used when loading it below.
                val imgFile = File(utils.profilePicPath + uid + ".jpg")
                imgFile.delete()
            }
            return
        }

        if (dataSnapshot.exists()) {
            val link = dataSnapshot.getValue(String::class.java) ?: ""

            if (link.isEmpty()) {
                Log.d("FirebaseUtils", "onDataChange: profile pic not exists for $uid")
                Picasso.get().load(R.drawable.contact_placeholder).into(imageView)
                if (utils.hasStoragePermission(context)) {
                    val imgFile = File(utils.profilePicPath + uid + ".jpg")
                    imgFile.delete()
                }
                return
            }


            // Both conditions must hold; a changed link or a false fileExists falls through to a
            // network load.
            if ((Pref.Profile.isProfileUrlSame(
                    context,
                    uid,
                    link
                ) && fileExists)
            ) {
                val imgFile = File(utils.profilePicPath + uid + ".jpg")
                // If the file is gone by now, nothing is loaded and the view keeps its current
                // image.
                if (imgFile.exists()) {
                    // Memory caching is turned off for both reading and writing, so the file is
                    // decoded from disk each time rather than taken from Picasso's memory cache.
                    Picasso.get()
                        .load(imgFile)
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .resize(80, 80)
                        .centerCrop()
                        .into(imageView)
                }
                return
            }


            Log.d(
                "FirebaseUtils",
                "onDataChange:,  profile url has changed, loading from web"
            )
            Picasso.get()
                .load(link)
                .placeholder(R.drawable.contact_placeholder)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into(imageView, object : Callback {
                    override fun onSuccess() {
                        // The bitmap is saved and the link recorded only when storage permission
                        // is held; without it the link is not recorded here.
                        if (utils.hasStoragePermission(context)) {
                            val bitmap = (imageView.drawable as BitmapDrawable).bitmap
                            utils.saveBitmapToProfileFolder(bitmap, uid)
                            Pref.Profile.setProfileUrl(context, uid, link)
                        }
                    }

                    override fun onError(e: Exception?) {
                        Log.d(
                            "FirebaseUtils",
                            "onError: error loading image for $uid = ${e?.message}"
                        )
                    }
                })


        }
    }

    override fun onCancelled(p0: DatabaseError) {
        return
    }
}
