package com.bellaren.sstalk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bellaren.sstalk.models.Models
import com.bellaren.sstalk.utils.FirebaseUtils
import com.bellaren.sstalk.utils.utils
import com.bellaren.sstalk.views.Holders
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.ml.naturallanguage.FirebaseNaturalLanguage
import com.google.firebase.ml.naturallanguage.smartreply.FirebaseTextMessage
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslator
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.stfalcon.chatkit.messages.MessageInput
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.intentFor
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * One conversation (extras FirebaseUtils.KEY_UID, "name_or_number", "target_type", and optionally
 * "msg_model": messages forwarded here, sent once).
 */
class MessageActivity : AppCompatActivity() {

    lateinit var myUID: String
    lateinit var targetUid: String
    var targetType = FirebaseUtils.KEY_CONVERSATION_SINGLE
    var nameOrNumber = ""
    val context: Context get() = this
    lateinit var adapter: MessageRecyclerAdapter
    var actionMode: ActionMode? = null
    var isContextMenuActive = false
    var isTranslatorPressed = false
    var hasLastMessageSelected = false
    val selectedMessageIDs = ArrayList<String>()
    val selectedItemPosition = ArrayList<Int>()
    val selectedMessageModel = ArrayList<Models.MessageModel>()
    lateinit var selectedDrawable: Drawable
    lateinit var unselectedDrawable: Drawable
    val CircularProgressBarsAt: MutableMap<String, CircularProgressBar> = HashMap()
    val isUploading: MutableMap<String, Boolean> = HashMap()
    /** Running uploads, which a row's cancel control stops. */
    val uploadTasks = HashMap<String, UploadTask>()

    private val readMarked = HashSet<String>()
    // Picasso keeps its targets weakly.
    private val picassoTargets = ArrayList<Target>()
    private val list: RecyclerView get() = findViewById(R.id.messagesList)

    /** Keeps the list equal to my copy of the chat, in send order. */
    private val chatListener = object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            val oldCount = adapter.itemCount
            adapter.ids.clear()
            adapter.models.clear()
            val messages = snapshot.children.mapNotNull { child ->
                child.getValue(Models.MessageModel::class.java)?.let { child.key!! to it }
            }.sortedBy { it.second.timeInMillis }
            for ((id, model) in messages) {
                adapter.ids.add(id)
                adapter.models.add(model)
                if (model.from != myUID && readMarked.add(id)) FirebaseUtils.setReadStatusToMessage(targetUid, id)
            }
            adapter.notifyDataSetChanged()
            if (adapter.itemCount > oldCount) list.scrollToPosition(adapter.itemCount - 1)
            Handler(Looper.getMainLooper()).post(SmartReplyRunnable(adapter))
        }

        override fun onCancelled(error: DatabaseError) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)
        myUID = FirebaseUtils.uid
        targetUid = intent.getStringExtra(FirebaseUtils.KEY_UID) ?: ""
        nameOrNumber = intent.getStringExtra("name_or_number") ?: ""
        targetType = intent.getStringExtra("target_type") ?: FirebaseUtils.KEY_CONVERSATION_SINGLE
        selectedDrawable = ColorDrawable(ContextCompat.getColor(this, R.color.transparent_black_1))
        unselectedDrawable = ColorDrawable(Color.TRANSPARENT)
        adapter = MessageRecyclerAdapter(this)
        doAsync(OnCreateAsyncAction(this))
        if (savedInstanceState == null) sendForwardedMessages()
    }

    override fun onDestroy() {
        if (::myUID.isInitialized) FirebaseUtils.ref.getChatRef(myUID, targetUid).removeEventListener(chatListener)
        super.onDestroy()
    }

    fun initComponents() {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.stackFromEnd = true
        list.layoutManager = layoutManager
        list.adapter = adapter
        val scrollListener = MessageScrollListener(this, Handler(Looper.getMainLooper()), layoutManager)
        list.addOnScrollListener(scrollListener)
        findViewById<FloatingActionButton>(R.id.bottomScrollButton).setOnClickListener {
            list.scrollToPosition(adapter.itemCount - 1)
            HideDateHeaderAction(scrollListener).invoke()
        }

        val nameView = findViewById<TextView>(R.id.target_name_textview)
        if (targetType == FirebaseUtils.KEY_CONVERSATION_GROUP) FirebaseUtils.setGroupName(targetUid, nameView)
        else nameView.text = utils.getNameFromNumber(this, nameOrNumber)

        findViewById<RecyclerView>(R.id.smart_reply_recycler).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<View>(R.id.chat_smart_reply_settings).setOnClickListener(SmartReplyClickListener(this))

        findViewById<MessageInput>(R.id.messageInputField).setInputListener(object : MessageInput.InputListener {
            override fun onSubmit(input: CharSequence?): Boolean {
                if (input.isNullOrBlank()) return false
                sendMessage(newMessageID(), Models.MessageModel(message = input.toString(), from = myUID, timeInMillis = System.currentTimeMillis()))
                return true
            }
        })

        FirebaseUtils.ref.getChatRef(myUID, targetUid).addValueEventListener(chatListener)
    }

    fun getMessageLayout(holder: RecyclerView.ViewHolder): View? = holder.itemView.findViewById(R.id.chat_message_layout)

    private fun newMessageID() = FirebaseUtils.ref.getChatRef(myUID, targetUid).push().key!!

    /**
     * Writes a message for everyone in the chat: my copy and the target's in a one-to-one chat, a
     * copy per member who was not removed in a group. Others' copies carry no local path.
     */
    private fun sendMessage(messageID: String, model: Models.MessageModel) {
        val theirCopy = Models.MessageModel(model.message, model.caption, model.messageType, model.from, model.isFile, "", model.timeInMillis)
        if (targetType == FirebaseUtils.KEY_CONVERSATION_GROUP) {
            FirebaseUtils.ref.groupMembers(targetUid).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    for (child in snapshot.children) {
                        val member = child.getValue(Models.GroupMember::class.java) ?: continue
                        if (member.removed) continue
                        val uid = member.uid.ifEmpty { child.key!! }
                        FirebaseUtils.ref.getChatRef(uid, targetUid).child(messageID)
                            .setValue(if (uid == myUID) model else theirCopy)
                            .addOnSuccessListener(GroupMessageSuccessListener(uid, this@MessageActivity, messageID, model))
                    }
                }

                override fun onCancelled(error: DatabaseError) {}
            })
            return
        }
        FirebaseUtils.ref.getChatRef(myUID, targetUid).child(messageID).setValue(model)
            .addOnSuccessListener(AddMessageToMyNodeListener(this, messageID))
        FirebaseUtils.ref.getChatRef(targetUid, myUID).child(messageID).setValue(theirCopy).addOnSuccessListener {
            // The target's status node: its existence means sent.
            FirebaseUtils.setMessageStatusToDB(messageID, targetUid, myUID, false, false, FirebaseUtils.phoneNumber)
            FirebaseUtils.ref.lastMessage(targetUid).child(myUID)
                .setValue(Models.LastMessageDetail(FirebaseUtils.KEY_CONVERSATION_SINGLE, FirebaseUtils.phoneNumber))
        }
    }

    /** Messages handed over by ForwardActivity become new messages of mine. */
    private fun sendForwardedMessages() {
        val forwarded = intent.getSerializableExtra("msg_model") as? ArrayList<*> ?: return
        intent.removeExtra("msg_model")
        for (item in forwarded) {
            val m = item as Models.MessageModel
            sendMessage(newMessageID(), Models.MessageModel(m.message, m.caption, m.messageType, myUID, m.isFile, m.file_local_path, System.currentTimeMillis()))
        }
    }

    fun deleteSelectedMessages(mode: ActionMode?) {
        AlertDialog.Builder(this)
            .setMessage("Delete ${selectedMessageIDs.size} messages?")
            .setPositiveButton("Delete", DeleteSelectedMessagesListener(this, mode))
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** My last-message entry for this chat follows what is left of it. */
    fun updateLastMessage() {
        FirebaseUtils.ref.getChatRef(myUID, targetUid).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val entry = FirebaseUtils.ref.lastMessage(myUID).child(targetUid)
                if (snapshot.exists()) entry.setValue(Models.LastMessageDetail(targetType, nameOrNumber))
                else entry.removeValue()
            }

            override fun onCancelled(error: DatabaseError) {}
        })
    }

    fun translateMessage(itemView: View, model: Models.MessageModel) {
        isTranslatorPressed = true
        itemView.background = unselectedDrawable
        FirebaseNaturalLanguage.getInstance().languageIdentification.identifyLanguage(model.message)
            .addOnSuccessListener(TranslateLanguageListener(this, itemView, model, Ref.ObjectRef<String>()))
    }

    fun onTranslatorDownloaded(itemView: View, model: Models.MessageModel, translator: FirebaseTranslator, languageName: String) {
        translator.translate(model.message).addOnSuccessListener { translated ->
            val view = itemView.findViewById<TextView>(
                if (model.from == myUID) R.id.bubble_right_translation else R.id.bubble_left_translation
            )
            view.text = "$languageName: $translated"
            view.visibility = View.VISIBLE
        }
    }

    /** Suggestions from the last ten text messages. */
    fun generateSmartReply() {
        val conversation = adapter.models.filter { it.messageType == "message" }.takeLast(10).map {
            if (it.from == myUID) FirebaseTextMessage.createForLocalUser(it.message, it.timeInMillis)
            else FirebaseTextMessage.createForRemoteUser(it.message, it.timeInMillis, it.from)
        }
        FirebaseNaturalLanguage.getInstance().smartReply.suggestReplies(conversation)
            .addOnSuccessListener(SmartReplySuccessListener<Any>(this))
    }

    fun playAudio(path: String) = utils.startAudioIntent(this, path)

    private fun localFile(id: String, ext: String) = File(getExternalFilesDir(null), "$id.$ext")

    private fun mediaHolder(id: String): Holders.MediaMsgHolder? {
        val position = adapter.ids.indexOf(id)
        return if (position < 0) null else list.findViewHolderForAdapterPosition(position) as? Holders.MediaMsgHolder
    }

    private fun saveLocalPath(id: String, path: String) =
        FirebaseUtils.ref.getChatRef(myUID, targetUid).child(id).child("file_local_path").setValue(path)

    private fun downloadBar(id: String) = mediaHolder(id)?.circularProgressBar?.apply {
        indeterminateMode = false
        progress = 0f
        visibility = View.VISIBLE
    }

    fun downloadVideo(model: Models.MessageModel, id: String) {
        val bar = downloadBar(id)
        val file = localFile(id, "mp4")
        val task = FirebaseStorage.getInstance().getReferenceFromUrl(model.message).getFile(file)
        task.addOnProgressListener(DownloadVideoProgressListener<Any>(bar))
        task.addOnCompleteListener(DownloadVideoCompleteListener<Any>(bar))
        task.addOnCanceledListener(DownloadVideoCancelListener(bar))
        task.addOnSuccessListener { saveLocalPath(id, file.path) }
    }

    fun downloadAudio(model: Models.MessageModel, id: String) {
        val bar = downloadBar(id)
        val file = localFile(id, "mp3")
        val task = FirebaseStorage.getInstance().getReferenceFromUrl(model.message).getFile(file)
        task.addOnProgressListener(DownloadAudioProgressListener<Any>(bar))
        task.addOnCompleteListener(DownloadAudioCompleteListener<Any>(bar))
        task.addOnCanceledListener(DownloadAudioCancelListener(bar))
        task.addOnSuccessListener { saveLocalPath(id, file.path) }
    }

    /**
     * Uploads a media file, then sends the message with its download URL. With flag the message
     * is new and shown at once from the local file; without it, the message exists (upload again).
     */
    fun uploadFile(messageID: String, file: File, localPath: String, type: String, flag: Boolean) {
        // A new message's key sorts last, so its row will be the last one.
        val position = adapter.ids.indexOf(messageID).let { if (it < 0) adapter.itemCount else it }
        val model = if (flag || position >= adapter.itemCount)
            Models.MessageModel(messageType = type, from = myUID, isFile = true, file_local_path = localPath, timeInMillis = System.currentTimeMillis())
        else adapter.models[position]
        isUploading[messageID] = true
        if (flag) FirebaseUtils.ref.getChatRef(myUID, targetUid).child(messageID).setValue(model)
        else adapter.notifyDataSetChanged()

        val storageRef = FirebaseStorage.getInstance().reference.child("media/$myUID/$messageID")
        val uploadTask = storageRef.putFile(Uri.fromFile(file))
        uploadTasks[messageID] = uploadTask
        uploadTask.addOnProgressListener(
            FileUploadProgressListener<Any>(this, messageID, mediaHolder(messageID)?.mediaControl, uploadTask, position)
        )
        uploadTask.continueWithTask(DownloadUrlContinuation<Any, Any>(storageRef))
            .addOnSuccessListener { url ->
                model.message = url.toString()
                isUploading[messageID] = false
                uploadTasks.remove(messageID)
                sendMessage(messageID, model)
            }
            .addOnFailureListener {
                isUploading[messageID] = false
                uploadTasks.remove(messageID)
                adapter.notifyDataSetChanged()
            }
    }

    /** Keeps a copy of an image from its URL as the message's local file; flag stores its path. */
    fun saveBitmapFromPicasso(url: String, id: String, flag: Boolean) {
        val position = adapter.ids.indexOf(id)
        val current = if (position < 0) "" else adapter.models[position].file_local_path
        if (url.isEmpty() || (current.isNotEmpty() && File(current).exists())) return
        val file = localFile(id, "jpg")
        val target = object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                picassoTargets.remove(this)
                if (bitmap == null) return
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                if (flag) saveLocalPath(id, file.path)
            }

            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                picassoTargets.remove(this)
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
        }
        picassoTargets.add(target)
        Picasso.get().load(url).into(target)
    }

    /** Copies picked content to a local file, shows the message and uploads it. */
    private fun sendMedia(uri: Uri, type: String) {
        val id = newMessageID()
        val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri))
            ?: DEFAULT_EXTENSIONS.getValue(type)
        val file = localFile(id, ext)
        contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        uploadFile(id, file, file.path, type, true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.message_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.chat_clear -> AlertDialog.Builder(this)
                .setMessage("Clear all messages?")
                .setPositiveButton("Clear", ClearMessagesClickListener(this))
                .setNegativeButton("Cancel", null)
                .show()
            R.id.chat_send_image -> pick("image/*", REQUEST_IMAGE)
            R.id.chat_send_video -> pick("video/*", REQUEST_VIDEO)
            R.id.chat_send_audio -> pick("audio/*", REQUEST_AUDIO)
            R.id.chat_share_location -> startActivityForResult(Intent(this, MapsActivity::class.java), REQUEST_LOCATION)
            R.id.chat_view_profile -> startActivity(
                intentFor<UserProfileActivity>(
                    FirebaseUtils.KEY_UID to targetUid,
                    FirebaseUtils.KEY_NAME to nameOrNumber,
                    "isGroup" to (targetType == FirebaseUtils.KEY_CONVERSATION_GROUP)
                )
            )
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun pick(mimeType: String, requestCode: Int) =
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType(mimeType), requestCode)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK || data == null) return
        when (requestCode) {
            REQUEST_LOCATION -> {
                val lat = data.getDoubleExtra("lat", 0.0)
                val lng = data.getDoubleExtra("lng", 0.0)
                sendMessage(
                    newMessageID(),
                    Models.MessageModel(
                        message = "$lat,$lng",
                        caption = data.getStringExtra("address") ?: "",
                        messageType = "location",
                        from = myUID,
                        timeInMillis = System.currentTimeMillis()
                    )
                )
            }
            REQUEST_IMAGE -> data.data?.let { sendMedia(it, "image") }
            REQUEST_VIDEO -> data.data?.let { sendMedia(it, "video") }
            REQUEST_AUDIO -> data.data?.let { sendMedia(it, "audio") }
        }
    }

    companion object {
        const val REQUEST_IMAGE = 1
        const val REQUEST_VIDEO = 2
        const val REQUEST_AUDIO = 3
        const val REQUEST_LOCATION = 4
        private val DEFAULT_EXTENSIONS = mapOf("image" to "jpg", "video" to "mp4", "audio" to "mp3")
    }
}
