// Stand-in for Android Image Cropper's CropImageView: only the option enums the app passes to CropImage.
package com.theartofdev.edmodo.cropper

class CropImageView {
    enum class Guidelines { ON, OFF, ON_TOUCH }

    enum class CropShape { RECTANGLE, OVAL }
}
