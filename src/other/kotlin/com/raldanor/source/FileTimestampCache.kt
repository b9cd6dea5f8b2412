/*
 * Answers file modification times, either straight from the file when writeExpirationSeconds is
 * zero or through a Guava LoadingCache keyed by Path. Loading a path registers its parent
 * directory with a watch service, one per FileSystem. Each such manager runs a thread that
 * refreshes cached entries on create, delete or modify events, or invalidates a directory's files
 * when its key turns invalid. Entries also expire after the write expiration, so a missed event
 * still ages out. close stops every watcher and empties the cache.
 */
package com.raldanor.source

import com.google.common.cache.CacheBuilder
import com.google.common.cache.CacheLoader
import com.google.common.cache.LoadingCache
import com.google.common.collect.HashMultimap
import com.google.common.collect.Multimaps
import java.io.File
import java.io.IOException
import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileSystem
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchKey
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/**
 * Cache file timestamp
 */
class FileTimestampCache(private val writeExpirationSeconds: Int = 2,
                         private val accessExpirationSeconds: Int = writeExpirationSeconds): FileTimestamp {

    private val fileSystemEventManagerMap: ConcurrentMap<FileSystem, FileSystemEventManager> = ConcurrentHashMap()
    private val fileCache = createFileCache()

    fun exists(file: File) = getTimestamp(file) != null

    /**
     * With a zero write expiration there is no cache and no watching, and an unreadable file gives
     * null. Otherwise a load failure, which arrives wrapped in ExecutionException, also gives
     * null.
     */
    override fun getTimestamp(file: File) =
        if (writeExpirationSeconds == 0)
            if (file.canRead())
                file.lastModified()
            else
                null
        else try {
            // A missing file loads as an entry whose lastModified is null, because
            // File.lastModified returns 0 for it, and that null stays cached until the entry
            // expires or a watch event refreshes it.
            fileCache[file.toPath()]?.lastModified
        } catch (e: ExecutionException) {
            null
        }

    /**
     * cleanUp runs pending expirations first, so the reported size counts only live entries.
     */
    fun stats() = fileCache.cleanUp().let {
        listOf(
            "FileSystems: ${fileSystemEventManagerMap.size}",
            "Files      : ${fileCache.size()}",
            fileCache.stats().toString())
    }


    /**
     * Close the stuff
     */
    fun close() {
        // Each manager closes its watch service and interrupts its thread, but the managers stay
        // in the map; later loads reach the closed services, and load swallows the resulting
        // ClosedWatchServiceException.
        fileSystemEventManagerMap.values.forEach { it.close() }
        fileCache.invalidateAll()
    }

    /**
     * Get the file system event manager
     */
    private fun getFileSystemEventManager(fileSystem: FileSystem) =
            fileSystemEventManagerMap.computeIfAbsent(fileSystem) {fs ->
                FileSystemEventManager(fs, fileCache)
            }

    /**
     * Create the file cache
     */
    private fun createFileCache(): LoadingCache<Path, CachedFileInfo> {
        // At most 1000 paths are cached; Guava evicts entries beyond that.
        val builder = CacheBuilder.newBuilder()
                .maximumSize(1000)

        if (accessExpirationSeconds > writeExpirationSeconds)
            builder.expireAfterAccess(accessExpirationSeconds.toLong(), TimeUnit.SECONDS)

        // A zero value here would expire entries at once, but getTimestamp never reaches the cache
        // in that case.
        builder.expireAfterWrite(writeExpirationSeconds.toLong(),  TimeUnit.SECONDS)
        return builder.build(object: CacheLoader<Path, CachedFileInfo>() {
            override fun load(path: Path): CachedFileInfo {
                // Do we register the paths
                if (writeExpirationSeconds > 0) {
                    // Registration failures are ignored, so the path is still cached and then
                    // relies only on time expiration.
                    try {
                        val fileSystem = path.fileSystem
                        getFileSystemEventManager(fileSystem).register(path)
                    } catch (e: ClosedWatchServiceException) { // ignore
                    } catch (e: IOException) { // ignore
                    }
                }
                // The time is read whenever the entry is loaded or refreshed, and watch events
                // refresh through this same load.
                return CachedFileInfo(path.toFile())

            }

        })
    }

    /**
     * Holds null for a file whose time reads as 0, which File.lastModified returns when the file
     * does not exist or on an I/O error.
     */
    private class CachedFileInfo(val lastModified: Long?) {

        /**
         * Dig out the file info
         */
        constructor(file: File) : this(file.lastModified().let { if (it == 0L) null else it })

    }

    /**
     * File system event manager.
     */
    private class FileSystemEventManager(fileSystem: FileSystem,
                                         val fileCache: LoadingCache<Path, CachedFileInfo>) {

        /** Map between directories and the files in that directory that we are watching */
        private val directoryFilesMap = Multimaps.synchronizedSetMultimap(HashMultimap.create<Path, Path>())!!

        private val thread = createWatchThread()

        private val service = fileSystem.newWatchService()

        init {
            // Started only once the watch service is assigned
            thread.start()
        }

        /**
         * Register a file with this event manager
         */
        @Throws(IOException::class)
        fun register(file: Path) {
            // A bare relative name lives in the current directory.
            val directory = file.parent ?: file.fileSystem.getPath("")
            // A directory is registered again for each file in it; the watch service hands back
            // the same key for a directory it already watches, while the multimap records which
            // files belong to that directory.
            directoryFilesMap.put(directory, file)
            directory.register(service,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.ENTRY_MODIFY)
        }

        /**
         * Create the watch thread
         */
        private fun createWatchThread(): Thread  = object: Thread() {

            override fun run() {
                while (true) {
                    try {
                        // take blocks until some watched directory has queued events.
                        val key: WatchKey? = service.take()
                        if (key != null) {
                            val parent = key.watchable() as Path
                            // An invalid key means the directory is no longer watched, for example
                            // because it was deleted, so every file registered under it is dropped
                            // and reloaded on its next lookup.
                            if (!key.isValid) {
                                fileCache.invalidateAll(directoryFilesMap.get(parent))
                            } else {
                                key.pollEvents().forEach { event ->
                                    val p = parent.resolve(event.context() as Path)
                                    // Only paths already cached are refreshed, so events for other
                                    // files in a watched directory do not add entries.
                                    if (fileCache.getIfPresent(p) != null)
                                        fileCache.refresh(p)
                                }
                                // reset re-arms the key; without it no later event for this
                                // directory would be queued.
                                key.reset()
                            }
                        }
                    } catch (e: ClosedWatchServiceException) {
                        // Closing the service makes a blocked take throw, which ends the thread
                        // here.
                        return  // bail out
                    } catch (e: InterruptedException) {
                        // An interrupt also ends the thread, and the thread closes the service
                        // itself on the way out.
                        try {
                            service.close()
                        } catch (e1: IOException) {
                        }
                        return
                    }
                }
            }
        }

        /**
         * Close the event manager
         */
        fun close() {
            try {
                service.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // Interrupting after close covers a thread that is not blocked in take at that moment.
            thread.interrupt()
        }
    }

}
