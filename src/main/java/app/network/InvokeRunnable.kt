/*
 * Wraps a Kotlin lambda as a Runnable so an executor can run it.
 */
package app.network

internal class InvokeRunnable(private val block: () -> Unit) : Runnable {
	override fun run() {
		block()
	}
}
