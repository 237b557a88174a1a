// Stand-in for Android Image Cropper: picks an image with Android's picker and centre-crops it to the asked aspect ratio.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File

/**
 * Shows no crop screen: start() saves the aspect ratio here and opens Android's image picker, then
 * getActivityResult() centre-crops the picked image and writes it as a JPEG to the cache folder.
 */
object CropImage {
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203

    /** The aspect ratio asked by the last start(). */
    private var aspectX = 0
    private var aspectY = 0

    fun activity() = ActivityBuilder()

    fun getActivityResult(context: Context, data: Intent?): ActivityResult {
        val picked = data?.data?.let { uri ->
            runCatching { context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream) }.getOrNull()
        } ?: return ActivityResult(null)
        val file = File(context.cacheDir, "cropped_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { cropCentre(picked).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return ActivityResult(Uri.fromFile(file))
    }

    private fun cropCentre(bitmap: Bitmap): Bitmap {
        if (aspectX <= 0 || aspectY <= 0) return bitmap
        val width = minOf(bitmap.width, (bitmap.height.toLong() * aspectX / aspectY).toInt()).coerceAtLeast(1)
        val height = minOf(bitmap.height, (bitmap.width.toLong() * aspectY / aspectX).toInt()).coerceAtLeast(1)
        return Bitmap.createBitmap(bitmap, (bitmap.width - width) / 2, (bitmap.height - height) / 2, width, height)
    }

    class ActivityBuilder {
        private var aspectX = 0
        private var aspectY = 0

        /**
         * Ignored here, while the library draws these guidelines.
         */
        fun setGuidelines(guidelines: CropImageView.Guidelines) = this

        fun setCropShape(cropShape: CropImageView.CropShape) = this

        fun setAspectRatio(x: Int, y: Int): ActivityBuilder {
            aspectX = x
            aspectY = y
            return this
        }

        fun start(activity: Activity) {
            CropImage.aspectX = aspectX
            CropImage.aspectY = aspectY
            activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }
    }

    class ActivityResult(val uri: Uri?)
}

/** Only the options the app passes to CropImage. */
class CropImageView {
    enum class Guidelines { ON }

    enum class CropShape { RECTANGLE }
}
