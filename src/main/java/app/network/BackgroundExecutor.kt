package app.network

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// single-thread execution pool shared by all background tasks
private val executor: ExecutorService = Executors.newSingleThreadExecutor()

// launch callable inside the inner thread of the executor
object BackgroundExecutor {
	fun runInBackground(f: () -> Unit) = app.network.runInBackground(f)
}

fun runInBackground(f: () -> Unit) {
	// Uses one thread, so tasks run one at a time in order. A long task delays the later ones.
	executor.execute(InvokeRunnable(f))
}
