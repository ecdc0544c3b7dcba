package fenrivex.core

import java.io.File

/**
 * Stores each entry as one file under [path]. File names start with the write timestamp, then a
 * sequence number for writes in the same millisecond, so name order is write order.
 */
internal class DiskCache(path: String, private val maxSize: Long = 1024L * 1024L) {

    private val dir = File(path)

    class Reader(internal val file: File) {
        val data: String
            get() = file.readText()
    }

    fun size(): Long = files().sumOf { it.length() }

    fun needsCleanup(): Boolean = size() > maxSize

    private var sequence = 0L

    fun write(timestamp: Long, data: String) {
        dir.mkdirs()
        val prefix = timestamp.toString().padStart(13, '0') + "-" + (sequence++).toString().padStart(19, '0') + "-"
        File.createTempFile(prefix, ".json", dir).writeText(data)
    }

    fun readers(): List<Reader> = files().map { Reader(it) }

    fun remove(reader: Reader) {
        reader.file.delete()
    }

    /**
     * Drops the oldest entries until the total size is back within the limit.
     */
    fun trim() {
        var size = size()
        for (f in files()) {
            if (size <= maxSize) break
            size -= f.length()
            f.delete()
        }
    }

    private fun files(): List<File> = dir.listFiles()?.filter { it.isFile }?.sortedBy { it.name } ?: emptyList()
}
