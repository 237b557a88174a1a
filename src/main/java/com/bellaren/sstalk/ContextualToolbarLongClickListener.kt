package com.bellaren.sstalk

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.RecyclerView
import com.bellaren.sstalk.models.Models
import com.bellaren.sstalk.utils.Pref
import com.bellaren.sstalk.utils.utils
import org.jetbrains.anko.alert
import java.io.Serializable

/**
 * LongClick Listener called whenever a message is long pressed.
 * @param messageID: The ID of the long-pressed message.
 * @param position: The current viewHolder position while long touching occurs
 * Starts a contextual action mode that lets you copy, delete, forward or translate the selected messages.
 */
internal class ContextualToolbarLongClickListener(private val activity: MessageActivity,
                                                 private val messageID: String,
                                                  private val position:Int, private val model: Models.MessageModel,private val itemView: View):View.OnLongClickListener {


    override fun onLongClick(view: View?): Boolean {
        // A long press is ignored while a contextual mode is already running, but the event is
        // still consumed because the method returns true.
        if (!activity.isContextMenuActive) {
            // Positions, models and IDs are added together only for a new ID, so the three lists
            // stay in step and never hold the same message twice.
            if(!activity.selectedMessageIDs.contains(messageID)) {
                activity.selectedItemPosition.add(position)
                activity.selectedMessageModel.add(model)
                activity.selectedMessageIDs.add(messageID)
            }
            activity.actionMode = activity.startSupportActionMode(object : ActionMode.Callback {
                // This function will be called when an item of the action mode (Toolbar) is clicked
                override fun onActionItemClicked(mode: ActionMode?, menuItem: MenuItem?): Boolean {
                    when (menuItem?.itemId) {
                        R.id.action_copy -> {
                            var tempCopiedMessage = ""
                            // The text is rebuilt from the adapter item at each stored position,
                            // in selection order. File messages contribute their caption instead
                            // of their message.
                            for (i in activity.selectedItemPosition) {

                                val selectedMessageModel =
                                    activity.adapter.getItem(i) as Models.MessageModel
                                if (selectedMessageModel.isFile)
                                    tempCopiedMessage += selectedMessageModel.caption + "\n"
                                else tempCopiedMessage += selectedMessageModel.message + "\n"
                            }
                            val clipboard =
                                activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clip =
                                ClipData.newPlainText("Messages ", tempCopiedMessage.trim())
                            clipboard.setPrimaryClip(clip)
                            utils.toast(activity.context, "Messages copied")
                        }
                        R.id.action_delete -> {

                            //delete selected message.
                            activity.deleteSelectedMessages(mode)

                        }
                        R.id.action_forward -> {
                            // The models captured at selection time are replaced by the adapter's
                            // current items at the selected positions before they are forwarded.
                            activity.selectedMessageModel.clear()
                            for (i in activity.selectedItemPosition) {
                                activity.selectedMessageModel.add(activity.adapter.getItem(i) as Models.MessageModel)

                            }
                            activity.startActivity(
                                Intent(
                                    activity.context,
                                    ForwardActivity::class.java
                                ).putExtra(
                                    "msg_model",
                                    activity.selectedMessageModel as Serializable
                                )
                            )

                        }
                        R.id.action_translate -> {

                            // Translation runs only once a default language is stored in the
                            // settings. Otherwise the alert is shown first, with this callback
                            // passed to it.
                            if( Pref.getSettingFile(activity.context).contains("default_translation_language")){

                                activity.translateMessage(itemView,model)

                            } else activity.alert(DefaultLanguageAlertBuilder(activity)).show()
                        }

                    }

                    // finish action mode for every action except delete
                    if (menuItem?.itemId !=R.id.action_delete){
                        mode?.finish()}
                    return true
                }

                // This function is called whenever the Action Mode (Toolbar) is created
                override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                    mode?.menuInflater?.inflate(R.menu.chat_actions_menu, menu!!)
                    // Both this check and the one in onPrepareActionMode use the long-pressed
                    // model, not the current selection.
                    menu?.findItem(R.id.action_translate)?.isVisible =
                        (activity.selectedMessageModel.size==1&&!model.isFile)  //Ensure that translate option is not visible for more than 1 message...
                    activity.isContextMenuActive = true
                    return true
                }


                // this function is called whenever the Action Mode (Toolbar) is destroyed, restore the message backgrounds and clear the selected(chosen) messages and their IDs.
                override fun onDestroyActionMode(mode: ActionMode?) {
                    // Only holders still on screen are restored, because off-screen positions
                    // return null and are skipped. Backgrounds are left unchanged while the
                    // translator is pressed.
                    for (i in activity.selectedItemPosition) {

                        if (!activity.isTranslatorPressed)
                            activity.findViewById<RecyclerView>(R.id.messagesList)
                                .findViewHolderForAdapterPosition(i)?.run {
                                    activity.getMessageLayout(this)?.background =
                                        activity.unselectedDrawable
                                }
                    }

                    // Clearing every list and flag here is what lets the next long press open a
                    // fresh mode.
                    activity.selectedItemPosition.clear()
                    activity.selectedMessageIDs.clear()
                    activity.selectedMessageModel.clear()
                    activity.isContextMenuActive = false
                    activity.isTranslatorPressed = false
                    activity.hasLastMessageSelected = false

                }

                // This is called each time the contextual menu is prepared, define if your menu item should
                // be shown or not depending the number of clicked message (1 or more) or edit the toolbar title (displaying the number of clicked elements)

                override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                    // Copy is hidden as soon as any file message is selected, even though the copy
                    // action would take its caption.
                    val hasSelectedImageOrVideo =
                        activity.selectedMessageModel.any { it.isFile }
                    menu?.findItem(R.id.action_translate)?.isVisible =
                        (activity.selectedMessageModel.size==1&&model.messageType=="message")  //Ensure that translate option is not visible for more than 1 message... Show only Message type not Image or Video...
                    menu?.findItem(R.id.action_copy)?.isVisible = !hasSelectedImageOrVideo
                    // The title is the selection count, so three selected messages show "3".
                    mode?.title = activity.selectedItemPosition.size.toString()
                    return true
                }
            })
            activity.actionMode?.title = activity.selectedItemPosition.size.toString()
            itemView.background = activity.selectedDrawable
        }
        return true
    }
}
