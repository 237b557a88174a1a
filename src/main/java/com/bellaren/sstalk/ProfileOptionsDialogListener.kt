/*
 * Acts on a choice from a profile options list by its index. 0 opens the group name editor, and 1
 * starts a square (1:1) image crop whose result returns to the activity. 2 asks first, then calls
 * updateProfileUrl for the target with an empty string.
 */
package com.bellaren.sstalk

import android.content.DialogInterface
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import org.jetbrains.anko.alert

class ProfileOptionsDialogListener(private val activity: UserProfileActivity) :
    (DialogInterface, Int) -> Unit {
    override fun invoke(dialogInterface: DialogInterface, item: Int) {
        when (item) {
            0 ->
                activity.showGroupNameEditDialog()

            1 -> CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setCropShape(CropImageView.CropShape.RECTANGLE)
                .setAspectRatio(1, 1)
                .start(activity)

            2 -> activity.alert {
                message = "Remove profile picture?"
                // Only Yes changes anything; No just closes the dialog.
                positiveButton(android.R.string.yes) {
                    activity.updateProfileUrl(activity.targetUID, "")
                }
                negativeButton(android.R.string.no) {

                }
            }.show()
        }
    }
}
