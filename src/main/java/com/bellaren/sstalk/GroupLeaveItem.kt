package com.bellaren.sstalk

/**
 * The leave-group prompt's link back to the button listener that opened it, and so to the profile screen.
 */
class GroupLeaveItem(val menu: ProfileOptionsClickListener)
