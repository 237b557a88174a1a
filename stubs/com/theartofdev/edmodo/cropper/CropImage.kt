// Stand-in for Android Image Cropper's CropImage: picks an image with Android's picker and centre-crops it to the asked aspect ratio.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

object CropImage {
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203

    private var aspectRatioX = 0
    private var aspectRatioY = 0

    fun activity(): ActivityBuilder = ActivityBuilder()

    fun getActivityResult(context: Context, data: Intent?): ActivityResult {
        val source = data?.data ?: return ActivityResult(null)
        val picked: Bitmap? = try {
            context.contentResolver.openInputStream(source)?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
        if (picked == null) return ActivityResult(null)

        val cropped = cropCentre(picked)
        val file = File(context.cacheDir, "cropped_${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return ActivityResult(Uri.fromFile(file))
    }

    private fun cropCentre(bitmap: Bitmap): Bitmap {
        val x = aspectRatioX
        val y = aspectRatioY
        if (x <= 0 || y <= 0) return bitmap
        val width = bitmap.width
        val height = bitmap.height
        var cropWidth = width
        var cropHeight = height
        if (width.toLong() * y > height.toLong() * x) {
            cropWidth = (height.toLong() * x / y).toInt().coerceAtLeast(1)
        } else {
            cropHeight = (width.toLong() * y / x).toInt().coerceAtLeast(1)
        }
        return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight)
    }

    class ActivityBuilder {
        private var aspectX = 0
        private var aspectY = 0

        fun setGuidelines(guidelines: CropImageView.Guidelines): ActivityBuilder = this

        fun setCropShape(cropShape: CropImageView.CropShape): ActivityBuilder = this

        fun setAspectRatio(x: Int, y: Int): ActivityBuilder {
            aspectX = x
            aspectY = y
            return this
        }

        fun start(activity: Activity) {
            CropImage.aspectRatioX = aspectX
            CropImage.aspectRatioY = aspectY
            val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }
    }

    class ActivityResult(val uri: Uri?)
}
