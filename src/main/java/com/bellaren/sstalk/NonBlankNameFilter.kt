/*
 * Accepts input that isn't blank and is over three characters long, so "abcd" passes and "abc"
 * does not.
 */
package com.bellaren.sstalk

import com.yarolegovich.lovelydialog.LovelyTextInputDialog

object NonBlankNameFilter : LovelyTextInputDialog.TextFilter {
    override fun check(text: String): Boolean {
        return text.isNotBlank() && text.length > 3
    }
}
