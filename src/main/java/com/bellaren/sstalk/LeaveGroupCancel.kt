/*
 * Dialog cancel action for leaving a group, which does nothing.
 */
package com.bellaren.sstalk

import android.content.DialogInterface

object LeaveGroupCancel: (DialogInterface)->Unit{
    override fun invoke(p1: DialogInterface) {

    }

}
