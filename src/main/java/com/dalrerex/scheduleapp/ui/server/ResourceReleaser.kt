/*
 * Releases a resource by its runtime type and throws IllegalArgumentException for any unsupported
 * type; executors are shut down and then awaited until they terminate.
 */
package com.dalrerex.scheduleapp.ui.server

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

internal fun releaseQuietly(any: Any) {
    when (any) {
        is AutoCloseable -> any.close()
        is ExecutorService -> shutdownAndAwait(any)
        is TypedArray -> any.recycle()
        is MediaMetadataRetriever -> any.release()
        is MediaDrm -> any.release()
        else -> throw IllegalArgumentException()
    }
}

internal fun shutdownAndAwait(service: ExecutorService) {
    // The shared common pool is never shut down, and an already terminated service is skipped.
    if (service !== ForkJoinPool.commonPool() && !service.isTerminated) {
        service.shutdown()
        var interrupted = false
        while (true) {
            try {
                // Waits in one-day chunks and loops until termination is reported.
                if (service.awaitTermination(1, TimeUnit.DAYS)) {
                    if (interrupted) {
                        Thread.currentThread().interrupt()
                    }
                    return
                }
            } catch (_: InterruptedException) {
                // The first interrupt escalates to shutdownNow once and waiting continues; the
                // thread's interrupt flag is restored before returning.
                if (!interrupted) {
                    service.shutdownNow()
                    interrupted = true
                }
            }
        }
    }
}
