/*
 * Reacts to scrolling of the message list by toggling a sticky date header, a jump-to-bottom
 * button and the smart reply panel. onScrollStateChanged shows the header when a drag starts away
 * from the last item and hides it 1500 ms after the list settles or stops. onScrolled swaps the
 * button and panel depending on whether the last item is visible, and refreshes the header text
 * from the first visible message. Both read positions from the shared LinearLayoutManager and
 * counts from the activity's adapter.
 */
package com.bellaren.sstalk

import android.os.Handler
import android.view.View
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bellaren.sstalk.models.Models
import com.bellaren.sstalk.utils.utils
import com.google.android.material.floatingactionbutton.FloatingActionButton

class MessageScrollListener(val activity: MessageActivity, private val handler: Handler, private val layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {

    // hide date header; kept as one instance so a pending hide can be cancelled
    private val hideDateHeader = Runnable {
        activity.findViewById<TextView>(R.id.dateStickyHeader).visibility = View.GONE
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_SETTLING) {
            // Removing before posting restarts the 1500 ms countdown, so repeated settle and idle
            // events leave only one pending hide.
            handler.removeCallbacks(hideDateHeader)
            handler.postDelayed(hideDateHeader, 1500)
        }
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING && layoutManager.findLastVisibleItemPosition() < activity.adapter.itemCount - 1) {  // to show date header only when not visible at last item
            activity.findViewById<TextView>(R.id.dateStickyHeader).visibility = View.VISIBLE
        }
        super.onScrollStateChanged(recyclerView, newState)
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

        // At the bottom of the list, e.g. last visible position 9 with 10 items, the jump button
        // hides and the smart reply panel is made visible and slides back to translation 0.
        if (layoutManager.findLastVisibleItemPosition() == activity.adapter.itemCount - 1) {
            activity.findViewById<FloatingActionButton>(R.id.bottomScrollButton).hide()
            activity.findViewById<NestedScrollView>(R.id.smart_reply_root_layout).animate()
                    .translationY(0f)
                    .setInterpolator(LinearOutSlowInInterpolator())
                    .withStartAction {
                        activity.findViewById<NestedScrollView>(R.id.smart_reply_root_layout).visibility = View.VISIBLE
                    }
        } else if (activity.adapter.itemCount > 5) {
            // Away from the bottom, the button appears only for lists longer than five items; with
            // five or fewer, neither view changes.
            activity.findViewById<FloatingActionButton>(R.id.bottomScrollButton).show()
            activity.findViewById<NestedScrollView>(R.id.smart_reply_root_layout).visibility = View.GONE

        }


        // Positions 0 and 1 hide the header; from position 2 onward it shows the formatted date of
        // the first visible message.
        if (layoutManager.findFirstVisibleItemPosition() <= 1) {
            activity.findViewById<TextView>(R.id.dateStickyHeader).visibility = View.GONE
        } else {
            val dateOfFirstVisibleItem = (activity.adapter.getItem(layoutManager.findFirstVisibleItemPosition()) as Models.MessageModel).timeInMillis
            activity.findViewById<TextView>(R.id.dateStickyHeader).text = utils.getHeaderFormattedDate(dateOfFirstVisibleItem)
            super.onScrolled(recyclerView, dx, dy)
        }
    }

}
