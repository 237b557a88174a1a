package com.bellaren.sstalk.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.jetbrains.anko.alert

fun Context.showInfoDialog(
    dialogMessage: String,
    cancelable: Boolean = true,
    onOkClick: (() -> Unit)? = null
) =
    alert {
        setMessage(dialogMessage)
        positiveButton(android.R.string.ok) {
            onOkClick?.invoke()
        }
        isCancelable = cancelable
    }.apply { show() }

fun Context.showConfirmDialog(dialogMessage: String, onOkClick: (() -> Unit)?) =
    alert {
        setMessage(dialogMessage)
        positiveButton("Yes") {
            onOkClick?.invoke()
        }
        // No only dismisses the dialog.
        negativeButton("No") {}
    }.apply { show() }

val View.toBitmap: Bitmap
get() {
    // UNSPECIFIED specs let the view report its unconstrained content size.
    measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
    // createBitmap throws if the measured width or height is zero, so an empty view fails here.
    val bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    layout(0, 0, width, height)
    draw(canvas)
    return bitmap
}
