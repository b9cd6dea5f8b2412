/*
 * Keeps file modification times in a process-wide Guava LoadingCache keyed by path, so frequent
 * polling does not read the file system each time. Loading an entry also registers the file's
 * parent directory with a WatchService, one per FileSystem. A daemon thread then refreshes cached
 * entries when create, delete or modify events arrive for them. Entries also expire after a write
 * timeout, and optionally an access timeout, taken from system properties. A missing file is
 * reported as -1, and close stops the watchers it finds and empties the cache.
 */
package com.raldanor.common.utils.sources;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * This cache is used to store (in memory) the timestamp of a file. It is able
 * get notified of file change by {@link java.nio.file.WatchService} and to
 * force a timestamp reload.
 * 
 */
public class FileTimestampCache
{
    /**
     * The single instance is built when the class is initialized, so the system properties are
     * read once and must be set before first use.
     */
    private static final FileTimestampCache instance = new FileTimestampCache();

    public static FileTimestampCache getInstance()
    {
        return instance;
    }

    /**
     * The default is 2 seconds; 0 makes getTimestamp skip the cache and the watchers entirely.
     */
    private final int writeExpirationSeconds;
    /**
     * Defaults to the write expiry and is applied only when it is longer than that expiry.
     */
    private final int accessExpirationSeconds;

    /**
     * A plain HashMap whose inserts happen under its own lock in getFileSystemEventManager, giving
     * at most one manager per FileSystem.
     */
    private final Map<FileSystem, FileSystemEventManager> fileSystemEventManagerMap = new HashMap<FileSystem, FileSystemEventManager>();
    private final LoadingCache<Path, CachedFileInfo> fileCache;

    private FileTimestampCache()
    {
        // A non-numeric property value makes parseInt throw NumberFormatException during class
        // initialization, which surfaces as ExceptionInInitializerError.
        this.writeExpirationSeconds = Integer.parseInt(System.getProperty("ef.file.watcher.cache.expire.after.write", "2"));
        this.accessExpirationSeconds = Integer.parseInt(System.getProperty("ef.file.watcher.cache.expire.after.access", String.valueOf(this.writeExpirationSeconds)));
        this.fileCache = createFileCache();
    }

    public boolean exists(File file)
    {
        // Existence is judged only by the timestamp, so a file whose modification time reads as 0
        // through the cache also counts as missing.
        if (getTimestamp(file) != -1) {
            return true;
        }
        return false;
    }

    public long getTimestamp(File file)
    {
        // Readability, not existence, decides here between the real time and -1, and no directory
        // watch is registered on this path.
        if (this.writeExpirationSeconds == 0) {
            // Force reloading at each call
            if (file.canRead()) {
                return file.lastModified();
            }
            else {
                return -1;
            }
        }
        
        try {
            // A miss runs the loader, which also registers the watch. A loader failure arrives as
            // ExecutionException and is reported like a missing file.
            CachedFileInfo cachedFileInfo = fileCache.get(file.toPath());
            return cachedFileInfo.lastModified;
        } catch (ExecutionException e) {
            return -1;
        }
    }

    public String stats()
    {
        // cleanUp runs first so that the size excludes expired entries still waiting for removal.
        fileCache.cleanUp();

        String result = new StringBuilder().append("FileSystems: ")//
                                           .append(fileSystemEventManagerMap.size())//
                                           .append("\n")//
                                           .toString();

        result = new StringBuilder().append(result)//
                                    .append("Files      : ")//
                                    .append(fileCache.size())//
                                    .append(" ")//
                                    .append(fileCache.stats())//
                                    .append("\n")//
                                    .toString();

        return result;
    }

    /**
     * File.lastModified returns 0 for a missing file or an I/O error. That value is mapped to -1,
     * so callers have a single "absent" value.
     */
    static class CachedFileInfo
    {
        final long lastModified;

        public CachedFileInfo(File file)
        {
            long lastModified = file.lastModified();
            if (lastModified == 0L) {
                this.lastModified = -1;
            }
            else {
                this.lastModified = lastModified;
            }
        }
    }

    public void close()
    {
        // The manager map is not cleared. After close, later loads reach a closed WatchService,
        // registration fails inside the loader and is ignored, and entries are then kept fresh
        // only by expiry.
        synchronized (fileSystemEventManagerMap) {
            Collection<Map.Entry<FileSystem, FileSystemEventManager>> values = fileSystemEventManagerMap.entrySet();
            for (Map.Entry<FileSystem, FileSystemEventManager> fileSystemEventManagerEntry : values) {
                fileSystemEventManagerEntry.getValue().close();
            }
        }
        fileCache.invalidateAll();
    }

    private FileSystemEventManager getFileSystemEventManager(FileSystem fileSystem)
    {
        // The first check avoids taking the lock once a manager exists; the second, under the
        // lock, stops two callers from both creating one.
        if (!fileSystemEventManagerMap.containsKey(fileSystem)) {

            synchronized (fileSystemEventManagerMap) {
                if (!fileSystemEventManagerMap.containsKey(fileSystem)) {
                    fileSystemEventManagerMap.put(fileSystem, new FileSystemEventManager(fileSystem, fileCache));
                }
            }
        }
        return fileSystemEventManagerMap.get(fileSystem);
    }

    private LoadingCache<Path, CachedFileInfo> createFileCache()
    {

        CacheLoader<Path, CachedFileInfo> cacheLoader = new CacheLoader<Path, CachedFileInfo>()
        {
            public CachedFileInfo load(Path file) throws IOException
            {
                try {
                    // A registration failure is swallowed, so the timestamp still loads but is
                    // refreshed only when the entry expires.
                    FileSystemEventManager fileSystemEventManager = getFileSystemEventManager(file.getFileSystem());
                    fileSystemEventManager.register(file);
                }
                catch (ClosedWatchServiceException | IOException cwse) {
                    // closed or interrupted. Cannot register
                }
                CachedFileInfo cachedFileInfo = new CachedFileInfo(file.toFile());
                return cachedFileInfo;
            }
        };

        // newBuilder returns a builder typed for Object keys and values, and the double cast
        // narrows it so build yields the typed LoadingCache; past about 1000 paths Guava evicts
        // entries.
        @SuppressWarnings("unchecked")
        CacheBuilder<Path, CachedFileInfo> cacheBuilder = (CacheBuilder<Path, CachedFileInfo>) (CacheBuilder<?, ?>) CacheBuilder.newBuilder()//
                                                                                                                              .maximumSize(1000);

        // With the defaults of 2 and 2 only the write expiry is set; an access value of 10 would
        // add expireAfterAccess(10) as well.
        if (this.accessExpirationSeconds > this.writeExpirationSeconds) {
            cacheBuilder.expireAfterAccess(this.accessExpirationSeconds, TimeUnit.SECONDS);
        }
        // An entry is dropped this many seconds after it was loaded or refreshed, so a change
        // missed by the watcher shows up within that time.
        cacheBuilder.expireAfterWrite(this.writeExpirationSeconds, TimeUnit.SECONDS);

        LoadingCache<Path, CachedFileInfo> fileCache = cacheBuilder.build(cacheLoader);
        return fileCache;
    }

    /**
     * Owns one WatchService and one watch thread for a file system. directoryFilesMap records
     * which cached files live under each watched directory, so a cancelled key can invalidate
     * them.
     */
    static class FileSystemEventManager
    {
        final SetMultimap<Path, Path> directoryFilesMap = Multimaps.synchronizedSetMultimap(HashMultimap.<Path, Path>create());
        /**
         * The thread is created during field initialization but started only in the constructor
         * after service is set, because run reads service.
         */
        private final Thread thread = createWatchThread();
        final LoadingCache<Path, CachedFileInfo> fileCache;
        final WatchService service;

        FileSystemEventManager(FileSystem fileSystem, LoadingCache<Path, CachedFileInfo> fileCache)
        {
            this.fileCache = fileCache;
            try {
                // A failure here is rethrown unchecked, so it reaches the caller of the cache
                // load.
                this.service = fileSystem.newWatchService();
                // A daemon, so that the watcher does not keep a JVM alive whose work is done.
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        void register(Path file) throws IOException
        {
            // Registering the same directory again returns its existing key, so many files in one
            // folder share one watch.
            Path directory = file.getParent();
            if (directory == null) {
                // A bare relative name lives in the current directory.
                directory = file.getFileSystem().getPath("");
            }
            directoryFilesMap.put(directory, file);
            // Events cover the whole directory, so the thread below filters them down to paths
            // already in the cache.
            directory.register(service, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.ENTRY_MODIFY);
        }

        private Thread createWatchThread()
        {
            return new Thread()
            {
                public void run()
                {
                    while (true) {
                        try {
                            // take blocks until a key is signalled and throws
                            // ClosedWatchServiceException once the service is closed, which ends
                            // the loop.
                            WatchKey key = service.take();
                            if (key == null) {
                                continue;
                            }
                            Path parent = (Path) key.watchable();

                            // A key becomes invalid when it is cancelled or its directory goes
                            // away. Every file recorded for that directory is then dropped, so the
                            // next lookup reloads it and registers the watch again.
                            if (!key.isValid()) {
                                // This key has been cancelled
                                fileCache.invalidateAll(directoryFilesMap.get(parent));
                                continue;
                            }

                            for (WatchEvent<?> event : key.pollEvents()) {
                                Path relative = (Path) event.context();
                                Path p = parent.resolve(relative);
                                // Only cached paths are refreshed, so activity on other files in
                                // the same folder does not fill the cache; refresh runs the loader
                                // on this thread.
                                if (fileCache.getIfPresent(p) != null) {
                                    // we must refresh this path only if
                                    // present in the cache
                                    fileCache.refresh(p);
                                }
                            }
                            // Without reset the key is never queued again, and later events for
                            // this directory would not be seen.
                            key.reset();
                        } catch (ClosedWatchServiceException coe) {
                            break;
                        } catch (InterruptedException e) {
                            // An interrupt closes the service so that no more keys are queued for
                            // a thread that is about to exit.
                            try {
                                service.close();
                            } catch (IOException e1) {
                                // rare exception at this moment. Nothing else to do
                            }
                            // This thread is no longer valid
                            break;
                        }
                    }
                }
            };
        }

        /**
         * Closing the service wakes a thread blocked in take; the interrupt covers a thread caught
         * between calls.
         */
        void close()
        {
            try {
                service.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            thread.interrupt();
        }
    }
}
