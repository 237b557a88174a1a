// Stand-in for Firebase Storage's StorageTask: a file copy on a background thread, in 8 KiB chunks,
// whose progress and completion are delivered on the main thread; it can be cancelled.
package com.google.firebase.storage

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import kotlin.concurrent.thread

abstract class StorageTask<R> internal constructor() : Task<R>() {

    private val cancelSource = CancellationTokenSource()
    private val source = TaskCompletionSource<R>(cancelSource.token)
    private val task: Task<R> = source.task
    private val progressListeners = CopyOnWriteArrayList<OnProgressListener<in R>>()
    private val handler = Handler(Looper.getMainLooper())

    @Volatile
    private var canceled = false

    internal abstract fun snapshotOf(bytesTransferred: Long, totalByteCount: Long): R

    /** Starts copying what [open] gives into [target]; [size] is the expected length, -1 when unknown. */
    internal fun start(target: File, size: () -> Long, open: () -> InputStream) {
        thread(name = "storage-copy", isDaemon = true) { copy(target, size, open) }
    }

    private fun copy(target: File, size: () -> Long, open: () -> InputStream) {
        var part: File? = null
        try {
            val total = try { size() } catch (e: Exception) { -1L }
            val folder = target.absoluteFile.parentFile
            folder?.mkdirs()
            val temp = File.createTempFile("." + target.name + "-", ".part", folder)
            part = temp
            var done = 0L
            open().use { input ->
                FileOutputStream(temp).use { output ->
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
                temp.delete()
                return
            }
            if (!temp.renameTo(target)) {
                target.delete()
                if (!temp.renameTo(target)) throw IOException("Cannot write $target")
            }
            val result = snapshotOf(done, if (total < 0) done else total)
            handler.post { if (!canceled) source.trySetResult(result) }
        } catch (e: Exception) {
            part?.delete()
            handler.post { if (!canceled) source.trySetException(e) }
        }
    }

    fun addOnProgressListener(listener: OnProgressListener<in R>): StorageTask<R> {
        progressListeners.add(listener)
        return this
    }

    /** Stops the copy; the task ends cancelled. False when it had already ended. */
    fun cancel(): Boolean {
        if (canceled || task.isComplete) return false
        canceled = true
        cancelSource.cancel()
        return true
    }

    override fun isComplete(): Boolean = canceled || task.isComplete

    override fun isSuccessful(): Boolean = !canceled && task.isSuccessful

    override fun isCanceled(): Boolean = canceled || task.isCanceled

    override fun getResult(): R = task.result

    override fun <X : Throwable> getResult(exceptionType: Class<X>): R = task.getResult(exceptionType)

    override fun getException(): Exception? = task.exception

    override fun addOnSuccessListener(listener: OnSuccessListener<in R>): StorageTask<R> {
        task.addOnSuccessListener(listener)
        return this
    }

    override fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in R>): StorageTask<R> {
        task.addOnSuccessListener(executor, listener)
        return this
    }

    override fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in R>): StorageTask<R> {
        task.addOnSuccessListener(activity, listener)
        return this
    }

    override fun addOnFailureListener(listener: OnFailureListener): StorageTask<R> {
        task.addOnFailureListener(listener)
        return this
    }

    override fun addOnFailureListener(executor: Executor, listener: OnFailureListener): StorageTask<R> {
        task.addOnFailureListener(executor, listener)
        return this
    }

    override fun addOnFailureListener(activity: Activity, listener: OnFailureListener): StorageTask<R> {
        task.addOnFailureListener(activity, listener)
        return this
    }

    override fun addOnCompleteListener(listener: OnCompleteListener<R>): StorageTask<R> {
        task.addOnCompleteListener(listener)
        return this
    }

    override fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<R>): StorageTask<R> {
        task.addOnCompleteListener(executor, listener)
        return this
    }

    override fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<R>): StorageTask<R> {
        task.addOnCompleteListener(activity, listener)
        return this
    }

    override fun addOnCanceledListener(listener: OnCanceledListener): StorageTask<R> {
        task.addOnCanceledListener(listener)
        return this
    }

    override fun addOnCanceledListener(executor: Executor, listener: OnCanceledListener): StorageTask<R> {
        task.addOnCanceledListener(executor, listener)
        return this
    }

    override fun addOnCanceledListener(activity: Activity, listener: OnCanceledListener): StorageTask<R> {
        task.addOnCanceledListener(activity, listener)
        return this
    }

    override fun <C> continueWith(continuation: Continuation<R, C>): Task<C> =
        task.continueWith(continuation)

    override fun <C> continueWith(executor: Executor, continuation: Continuation<R, C>): Task<C> =
        task.continueWith(executor, continuation)

    override fun <C> continueWithTask(continuation: Continuation<R, Task<C>>): Task<C> =
        task.continueWithTask(continuation)

    override fun <C> continueWithTask(executor: Executor, continuation: Continuation<R, Task<C>>): Task<C> =
        task.continueWithTask(executor, continuation)

    override fun <C> onSuccessTask(successContinuation: SuccessContinuation<R, C>): Task<C> =
        task.onSuccessTask(successContinuation)

    override fun <C> onSuccessTask(executor: Executor, successContinuation: SuccessContinuation<R, C>): Task<C> =
        task.onSuccessTask(executor, successContinuation)
}
