/*
 * Wraps a Kotlin function so it can be passed where a Runnable is needed; run just calls it.
 */
package com.bellaren.sstalk

internal class RunnableAdapter(private val function: () -> Unit): Runnable {
    override fun run() {
        function()
    }

}
