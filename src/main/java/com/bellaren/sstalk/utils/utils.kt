/*
 * Stateless helpers for toasts, permission checks, contact lookup, date text, media and the local
 * profile-picture folder. The video thumbnail is made off the ui thread, and the duration helper
 * turns any read error into a zero length. The view intents hand files to other apps through a
 * content URI from the app's FileProvider. The picture folder here is the same one FirebaseUtils
 * checks for a saved picture.
 */
package com.bellaren.sstalk.utils

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Environment
import android.provider.ContactsContract
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object utils {

    /** Profile pictures are kept on the shared storage as <uid>.jpg. */
    val profilePicPath: String
        get() = Environment.getExternalStorageDirectory().absolutePath + "/SSTalk/ProfilePictures/"

    fun toast(context: Context, message: String) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

    fun longToast(context: Context, message: String) = Toast.makeText(context, message, Toast.LENGTH_LONG).show()

    fun hasPermission(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun hasStoragePermission(context: Context) = hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    fun hasCallPermission(context: Context) = hasPermission(context, Manifest.permission.CALL_PHONE)

    /** The contact's name from the phone's contacts, else the number itself. */
    fun getNameFromNumber(context: Context, number: String): String {
        // Without READ_CONTACTS, the number is returned unchanged instead of failing.
        if (!hasPermission(context, Manifest.permission.READ_CONTACTS)) return number
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        // use closes the cursor even on the early return. A null cursor or no match falls through
        // to returning the number.
        context.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) return it.getString(0)
        }
        return number
    }

    /**
     * The pattern gives the day without padding, the full month name in the device language and a
     * four-digit year. A new formatter is made on each call.
     */
    fun getHeaderFormattedDate(timeInMillis: Long): String =
        SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format(Date(timeInMillis))

    fun loadVideoThumbnailFromLocalAsync(context: Context, imageView: ImageView, path: String) {
        context.doAsync {
            // This can return null for an unreadable file, which then clears the image view.
            val thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND)
            uiThread { imageView.setImageBitmap(thumbnail) }
        }
    }

    /** The duration of a local audio or video file as m:ss, 0:00 when it can't be read. */
    fun getAudioVideoLength(context: Context, path: String): String {
        // Any failure, such as a missing file, gives 0 seconds. For example, a reported duration
        // of 125400 ms becomes 125 s and then 2:05.
        val seconds = try {
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(context, Uri.fromFile(File(path)))
            (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0) / 1000
        } catch (e: Exception) {
            0L
        }
        // Locale.US keeps the digits ASCII whatever the device locale.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
    }

    fun startAudioIntent(context: Context, path: String) = startViewIntent(context, path, "audio/*")

    fun startVideoIntent(context: Context, path: String) = startViewIntent(context, path, "video/*")

    private fun startViewIntent(context: Context, path: String, type: String) {
        // The authority must match a FileProvider declared as <package>.provider, and the file
        // must lie under one of its configured paths, otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", File(path))
        // The read grant lets the receiving player open the content URI.
        context.startActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    fun saveBitmapToProfileFolder(bitmap: Bitmap, uid: String) {
        // mkdirs creates the whole folder chain if it is missing. An existing <uid>.jpg is
        // overwritten at JPEG quality 90.
        File(profilePicPath).mkdirs()
        File(profilePicPath + uid + ".jpg").outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }
}
