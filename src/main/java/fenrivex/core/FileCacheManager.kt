/*
 * Persists serialized records in a DiskCache under the app's files directory and replays them for
 * sending. Every write, flush, cleanup and removal is queued on one executor that runs at most one
 * thread, so these steps happen one at a time in submission order. A flush hands each stored entry
 * to handleData as a CacheEntry, whose commit or deleteEntry later queues its removal. Each write
 * triggers a trim when the cache reports that one is needed.
 */
package fenrivex.core

import android.content.Context
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class FileCacheManager(context: Context, private val handleData: (CacheEntry) -> Unit) {

    val size: Long
        get() = cache.size()

    private val cache = DiskCache(context.filesDir.toString() + "/kakaoad_cache")

    /**
     * A core size of 0 with an unbounded queue keeps at most one worker thread, and that thread
     * exits after 60 seconds idle.
     */
    private val executor = ThreadPoolExecutor(
        0,
        1,
        60L,
        TimeUnit.SECONDS,
        LinkedBlockingQueue<Runnable>()
    )

    /**
     * Stays true while a flush is queued or running, so repeated flush calls collapse into a
     * single pass.
     */
    private val flushing = AtomicBoolean(false)

    private val cleaning = AtomicBoolean(false)

    fun writeAsync(getData: () -> String) {
        // The timestamp is taken at call time, but getData runs later on the executor thread.
        val timestamp = System.currentTimeMillis()
        executor.execute(WriteTask(this, getData, timestamp))
    }

    fun flush() {
        if (flushing.compareAndSet(false, true)) {
            executor.execute(FlushTask(this))
        }
    }

    private fun cleanup() {
        if (cache.needsCleanup() && cleaning.compareAndSet(false, true)) {
            executor.execute(CleanupTask(this))
        }
    }

    inner class CacheEntry(private val reader: DiskCache.Reader) {

        fun readData(): String = reader.data

        fun commit() {
            executor.execute(CommitTask(this))
        }

        fun deleteEntry() {
            executor.execute(DeleteEntryTask(this))
        }

        /**
         * Removes an entry that was sent.
         */
        private inner class CommitTask(private val entry: CacheEntry) : Runnable {
            override fun run() {
                cache.remove(entry.reader)
            }
        }

        /**
         * Removes an entry that can never be sent.
         */
        private inner class DeleteEntryTask(private val entry: CacheEntry) : Runnable {
            override fun run() {
                cache.remove(entry.reader)
            }
        }

    }

    private class WriteTask(
        private val manager: FileCacheManager,
        private val getData: () -> String,
        private val timestamp: Long
    ) : Runnable {
        override fun run() {
            manager.cache.write(timestamp, getData())
            manager.cleanup()
        }
    }

    /**
     * Hands each stored entry, oldest first, to handleData, then allows the next flush.
     */
    private class FlushTask(private val manager: FileCacheManager) : Runnable {
        override fun run() {
            try {
                // A commit or delete issued from handleData is queued behind this task, so entries
                // are removed only after the whole pass ends.
                for (reader in manager.cache.readers()) {
                    manager.handleData(manager.CacheEntry(reader))
                }
            } finally {
                manager.flushing.set(false)
            }
        }
    }

    private class CleanupTask(private val manager: FileCacheManager) : Runnable {
        override fun run() {
            try {
                manager.cache.trim()
            } finally {
                manager.cleaning.set(false)
            }
        }
    }
}
