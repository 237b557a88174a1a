/*
 * A shared click listener whose handler does nothing at all.
 */
package com.bellaren.sstalk

import android.view.View

object EmptyClickListener: View.OnClickListener {
    override fun onClick(p0: View?) {}
}
