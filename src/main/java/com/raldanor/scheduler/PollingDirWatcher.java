package com.raldanor.scheduler;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Simple directory watcher implementation. The main difference from {@link java.nio.file.WatchService}
 * is that watchers using this implementation do not get notified by the file system: changes are
 * detected each time {@link #run()} is invoked by a polling job.
 * You are allowed to register any number of {@link PollingDirWatcherListener} before polling this
 * watcher using {@link #addListener(PollingDirWatcherListener)}. The list of supported events is
 * handled by {@link Event} enumeration.
 *
 * @see java.nio.file.WatchService
 */
public class PollingDirWatcher implements Runnable {

	public enum Event {
		FileCreate,
		FileDelete,
		FileModify
	}

	private final Path path;
	private final String glob;
	private final DirectoryStream.Filter<Path> filter;
	/**
	 * Last seen modification time in milliseconds for each regular file. A plain HashMap, so run()
	 * must not execute concurrently on the same instance.
	 */
	private final Map<Path,Long> dirMap = new HashMap<Path,Long>();

	//
	// Structure for dispatching polling events
	//
	private final Set<PollingDirWatcherListener> listenerSet = new CopyOnWriteArraySet<PollingDirWatcherListener>();

	/**
	 * Constructor
	 *
	 * @param path Directory path to watch for
	 */
	public PollingDirWatcher(Path path) {
		this(path, null, null);
	}

	/**
	 * Constructor
	 *
	 * @param path Directory path to watch for
	 * @param glob Glob pattern used to filter the file names.
	 */
	public PollingDirWatcher(Path path, String glob) {
		this(path, glob, null);
	}

	/**
	 * Constructor
	 *
	 * @param path Directory path to watch for
	 * @param filter Reference to the {@link DirectoryStream.Filter} object
	 */
	public PollingDirWatcher(Path path, DirectoryStream.Filter<Path> filter) {
		this(path, null, filter);
	}

	/**
	 * Constructor
	 *
	 * @param path Directory path to watch for
	 * @param glob Glob pattern used to filter the file names.
	 * @param filter Reference to the {@link DirectoryStream.Filter} object
	 */
	private PollingDirWatcher(Path path, String glob, DirectoryStream.Filter<Path> filter) {
		super();
		// The path must already be an existing directory when the watcher is constructed.
		if (path == null || !Files.isDirectory(path)) {
			throw new IllegalArgumentException("Invalid directory path " + "(" + path + ")");
		}
		this.path = path;
		this.filter = filter;
		this.glob = glob;
		//
		// Load current dir map
		//
		try {
			// The initial snapshot keeps files already present from being reported as FileCreate
			// on the first run. If listing fails, the error is only logged and unlisted files are
			// reported as created later.
			try (DirectoryStream<Path> ds = getDirectoryStream(path, glob, filter)) {
				for (Path subPath: ds) {
					if (!Files.isDirectory(subPath)) {
						dirMap.put(subPath, Files.getLastModifiedTime(subPath).toMillis());
					}
				}
			}
		} catch (DirectoryIteratorException ex) {
			getLog().error("Error listing files from directory " +
					"(" + path + ")", ex);
		} catch (IOException ex) {
			getLog().error("Error listing files from directory " +
					"(" + path + ")", ex);
		}//catch
	}

	/**
	 * Factory method to build a {@link DirectoryStream}
	 *
	 * @param path Directory path to watch for
	 * @param glob Glob pattern used to filter the file names.
	 * @param filter Reference to the {@link DirectoryStream.Filter} object
	 *
	 * @return the stream over the directory entries
	 *
	 * @throws IOException if the directory cannot be opened
	 */
	private static DirectoryStream<Path> getDirectoryStream(Path path, String glob, DirectoryStream.Filter<Path> filter) throws IOException {
		DirectoryStream<Path> ds = null;
		// Public constructors pass at most one of glob and filter; if both were set, glob would
		// win.
		if (glob != null) {
			ds = Files.newDirectoryStream(path, glob);
		} else if (filter != null) {
			ds = Files.newDirectoryStream(path, filter);
		} else {
			ds = Files.newDirectoryStream(path);
		}
		return ds;
	}

	/**
	 * Adds a new listener that will be notified of any polling event
	 * @param listener The listener to add
	 */
	public void addListener(PollingDirWatcherListener listener) {
		// Adding the same listener twice has no effect. Changes made during a dispatch do not
		// alter the pass already in progress.
		listenerSet.add(listener);
	}

	/**
	 * Removes a polling listener
	 * @param listener The listener to remove
	 */
	public void removeListener(PollingDirWatcherListener listener) {
		listenerSet.remove(listener);
	}

	/**
	 * Notifies the given event on the directory
	 *
	 * @param event the event to dispatch
	 * @param p current polled Path
	 */
	private void dispatchEvent(Event event, Path p) throws InterruptedException {
	    //
		// Notify listeners
		//
		for (PollingDirWatcherListener listener: listenerSet) {
			// InterruptedException propagates to stop run(). Any other failure in one listener is
			// logged and the next listener is still notified.
			try {
				listener.handleEvent(event, p);
			} catch (InterruptedException iex) {
				// Interruptions must be thrown to stop the service
				throw iex;
			} catch (Throwable t) {
				// Do not break our thread if assigned task raises an error
				getLog().error("Error dispatching the event " + event, t);
			}//catch
		}//for
	}

	/**
	 * Scans content of the polled folder and if there are noticeable changes
	 * notifies listeners; workflow is:
	 * <ul>
	 *   <li>Iterate inner files:</li>
	 *   <ul>
	 *     <li>Add entries of new files to dirMap and raises File Creation Event</li>
	 *     <li>If the file modification time differs from the entry in dirMap
	 *     on a given file, dirMap entry is updated and a modification event is raised</li>
	 *   </ul>
	 *   <li>If there are missing file that raise delete event</li>
	 * </ul>
	 */
	public final void run() {
		try {
			//
		    // Checked files during last polling
		    //
	        final Set<Path> checkedFiles = new HashSet<Path>();
			//
			// Reads polled directory
			//
		    try  (DirectoryStream<Path> ds = getDirectoryStream(path, glob, filter)) {
				for (Path subPath:ds) {
				    // Directories are skipped here and in the constructor, so only non-directory
				    // entries are ever tracked.
				    if (Files.isDirectory(subPath)) {
				    	//
				    	// Skip sub-directories
				    	//
				        continue;
				    }
					// If listing fails part way, this poll stops before the deletion check below,
					// so files not yet reached are not reported as deleted.
					checkedFiles.add(subPath);
					final long modifiedTime = Files.getLastModifiedTime(subPath).toMillis();
					//
					// Possible Cases:
					//
					if (!dirMap.containsKey(subPath)) {
						//
						// New file found, let's add it into dirMap and then notify the event
						//
						dirMap.put(subPath,modifiedTime);
						dispatchEvent(Event.FileCreate, subPath);
					} else if (dirMap.get(subPath) != modifiedTime) {
						//
						// Last modified time is changed, let's notify the event
						//
						dirMap.put(subPath, modifiedTime);
						dispatchEvent(Event.FileModify, subPath);
					}
				}//for
		    } catch (DirectoryIteratorException ex) {
	            getLog().error("Error listing files from directory " +
	                    "(" + path + ")", ex);
	            return;
		    } catch (IOException ex) {
                getLog().error("Error listing files from directory " +
                        "(" + path + ")", ex);
                return;
            }



			//
			// Checks for deleted files
			//
			Set<Path> deletedFiles = Sets.difference(new HashSet<Path>(dirMap.keySet()), checkedFiles);
			for (Path id:deletedFiles) {
				//
				// The file has been removed from the directory, let's notify the event and remove from dirMap
				//
				dirMap.remove(id);
				dispatchEvent(Event.FileDelete, id);
			}//for

		} catch (InterruptedException iex) {
			//
			// Watchers can be interrupted to stop polling
			//
			getLog().info("Watcher on path " + "(" + path + ")" + " has been interrupted");
		} catch (Throwable t) {
			// Do not break our thread if assigned task raises an error
			getLog().error("Error watching path " + "(" + path + ")", t);
		}//catch
	}

	/**
	 * Log getter
	 */
	private Log getLog() {
		// The logger is looked up on every call, keyed by the runtime class.
		return LogFactory.getLog(getClass());
	}

}//PollingDirWatcher
