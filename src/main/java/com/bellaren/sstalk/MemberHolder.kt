/*
 * Caches one member row's name, picture and admin views. Each lookup uses !!, so a layout missing
 * any of these ids fails when the holder is built.
 */
package com.bellaren.sstalk

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.hdodenhof.circleimageview.CircleImageView

class MemberHolder(itemView: View): RecyclerView.ViewHolder(itemView){
    var name = itemView.findViewById<TextView>(R.id.name)!!
    var profilePic = itemView.findViewById<CircleImageView>(R.id.pic)!!
    var admin = itemView.findViewById<TextView>(R.id.admin_textview)!!

}
