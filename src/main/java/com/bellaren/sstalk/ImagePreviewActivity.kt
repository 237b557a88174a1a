package com.bellaren.sstalk

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.squareup.picasso.Picasso
import java.io.File

/**
 * Shows an image message full size: its local copy when there is one, else the stored image.
 */
class ImagePreviewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_preview)
        val localFile = File(intent.getStringExtra("local_path") ?: "")
        val request = if (localFile.exists()) Picasso.get().load(localFile)
        else Picasso.get().load(intent.getStringExtra("path"))
        request.into(findViewById<ImageView>(R.id.preview_imageview))
    }
}
