/*
 * Fills a RecyclerView with one row per group member, each inflated from item_group_member_layout
 * into a MemberHolder. Binding sets the thumbnail, a display name looked up from the phone number,
 * and an admin badge. It then attaches a click handler that opens a target options menu for any
 * member other than the current user, reading ids from the owning UserProfileActivity.
 */
package com.bellaren.sstalk

import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bellaren.sstalk.models.Models
import com.bellaren.sstalk.utils.FirebaseUtils
import com.bellaren.sstalk.utils.utils

class GroupMemberAdapter(private val activity: UserProfileActivity
, private val groupMembers: List<Models.GroupMember>,
                         private val isAdmin: Boolean): RecyclerView.Adapter<MemberHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberHolder {
        return MemberHolder(activity.layoutInflater
            .inflate(R.layout.item_group_member_layout, parent, false))
    }

    override fun getItemCount() = groupMembers.size

    override fun onBindViewHolder(holder: MemberHolder, position: Int) {
        FirebaseUtils.loadProfileThumbnail(activity.context, groupMembers[position].uid, holder.profilePic)
        holder.name.text = utils.getNameFromNumber(activity.context, groupMembers[position].phoneNumber)
        // GONE rather than INVISIBLE, so a non-admin row leaves no blank space where the badge
        // would be.
        holder.admin.visibility = (if (groupMembers[position].admin)
            View.VISIBLE else View.GONE)
        val gm = groupMembers[holder.adapterPosition]
        holder.itemView.setOnClickListener {
            Log.d("UserProfileActivity", "onBindViewHolder: uid = $gm")

            // Tapping your own row does nothing; the options menu is offered only for other
            // members.
            if (gm.uid == activity.myUID) return@setOnClickListener

            FirebaseUtils.showTargetOptionMenuFromProfile(activity.context,
                gm.uid, activity.targetUID
                    , gm.phoneNumber, gm.admin,
                isAdmin, groupMembers, activity.name)
        }

    }
}
