// Stand-in for Firebase Storage's tasks: a file copy in 8 KiB chunks on a background thread, reported on the main thread.
package com.google.firebase.storage

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * Each start() copies on its own daemon thread and posts every progress snapshot and the outcome
 * to the main looper, while cancel() sets a flag the copy loop checks between chunks. Unlike
 * Firebase's StorageTask, this class does not itself extend Task and has no pause or resume.
 */
abstract class StorageTask<R> internal constructor(private val snapshotOf: (Long, Long) -> R) {

    private val cancelSource = CancellationTokenSource()
    private val source = TaskCompletionSource<R>(cancelSource.token)
    private val task = source.task
    private val progressListeners = CopyOnWriteArrayList<OnProgressListener<in R>>()
    private val handler = Handler(Looper.getMainLooper())

    /** Set at once by cancel(); the task itself hears of it later on the main thread. */
    @Volatile
    private var canceled = false

    internal fun start(from: File, to: File) {
        thread(isDaemon = true) { copy(from, to) }
    }

    /** Copies into a part file renamed to [to] at the end, so [to] never holds a partial copy. */
    private fun copy(from: File, to: File) {
        to.parentFile?.mkdirs()
        val part = File(to.parentFile, "." + to.name + "." + Thread.currentThread().id + ".part")
        try {
            val total = from.length()
            var done = 0L
            from.inputStream().use { input ->
                part.outputStream().use { output ->
                    val buffer = ByteArray(8 * 1024)
                    while (!canceled) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        done += n
                        val progress = snapshotOf(done, total)
                        handler.post { if (!canceled) progressListeners.forEach { it.onProgress(progress) } }
                    }
                }
            }
            if (canceled) {
                part.delete()
                return
            }
            if (!part.renameTo(to)) throw IOException("Cannot write $to")
            val result = snapshotOf(done, total)
            handler.post { if (!canceled) source.trySetResult(result) }
        } catch (e: Exception) {
            part.delete()
            handler.post { if (!canceled) source.trySetException(e) }
        }
    }

    fun addOnProgressListener(listener: OnProgressListener<in R>) {
        progressListeners.add(listener)
    }

    /** Stops the copy; the task ends canceled unless it has already ended. */
    fun cancel() {
        canceled = true
        cancelSource.cancel()
    }

    fun addOnSuccessListener(listener: OnSuccessListener<in R>): Task<R> = task.addOnSuccessListener(listener)

    fun addOnCompleteListener(listener: OnCompleteListener<R>): Task<R> = task.addOnCompleteListener(listener)

    fun addOnCanceledListener(listener: OnCanceledListener): Task<R> = task.addOnCanceledListener(listener)

    fun <C> continueWithTask(continuation: Continuation<R, Task<C>>): Task<C> = task.continueWithTask(continuation)
}

class UploadTask internal constructor() : StorageTask<UploadTask.TaskSnapshot>(::TaskSnapshot) {
    class TaskSnapshot(val bytesTransferred: Long, val totalByteCount: Long)
}

class FileDownloadTask internal constructor() : StorageTask<FileDownloadTask.TaskSnapshot>(::TaskSnapshot) {
    class TaskSnapshot(val bytesTransferred: Long, val totalByteCount: Long)
}

fun interface OnProgressListener<ProgressT> {
    fun onProgress(snapshot: ProgressT)
}
