package com.bellaren.sstalk

import androidx.recyclerview.widget.RecyclerView
import com.bellaren.sstalk.models.Models
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import java.io.File

class ChatMessagesListener(val loader: ChatLoader): ValueEventListener {
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // The list is cleared before the existence check, so a missing chat node leaves it empty,
        // and a shown list is told so.
        loader.setup.activity.messageModels.clear()
        if (!dataSnapshot.exists()) {
            loader.setup.activity.findViewById<RecyclerView>(R.id.mediaRecyclerView).adapter?.notifyDataSetChanged()
            return
        }
        for (ds in dataSnapshot.children) {
            val model = ds.getValue(Models.MessageModel::class.java)
            // Only messages with a non-empty local path to an existing file are kept; a null model
            // or path throws.
            if (model?.file_local_path!!.isNotEmpty()
                    && File(model.file_local_path).exists())
                loader.setup.activity.messageModels.add(model)
        }
        // With nothing kept, the adapter is not created, but a shown one is notified.
        if(loader.setup.activity.messageModels.isEmpty()){
            loader.setup.activity.findViewById<RecyclerView>(R.id.mediaRecyclerView).adapter?.notifyDataSetChanged()
            return
        }
        if(loader.setup.activity.findViewById<RecyclerView>(R.id.mediaRecyclerView).adapter!=null){
            loader.setup.activity.findViewById<RecyclerView>(R.id.mediaRecyclerView).adapter!!.notifyDataSetChanged()
        }else{
            loader.setup.activity.findViewById<RecyclerView>(R.id.mediaRecyclerView).adapter= MediaAdapter(this)
        }
    }

    override fun onCancelled(p0: DatabaseError) {

    }

}
