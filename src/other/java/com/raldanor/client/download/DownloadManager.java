package com.raldanor.client.download;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * General download manager. To add a download process use
 * {@link #enqueueDownloadTask(URI, File, Map)}. A downloader will be
 * selected by the protocol in the provided uri (http -> HttpDownloadTask).
 * 
 */
public class DownloadManager {

	/**
	 * The queue used to handle the download tasks.
	 */
	private final BlockingQueue<DownloadTask> downloaderQueue = new ArrayBlockingQueue<DownloadTask>(
			16, true);

	/**
	 * The executor that controls the number of threads.
	 */
	private final ExecutorService downloaderExetutor;

	/**
	 * A map to keep track of the submitted tasks.
	 */
	private final Map<DownloadTask.Handle, DownloadTask> downloadTasks = new HashMap<DownloadTask.Handle, DownloadTask>();

	/**
	 * Creates a new DownloadManager instance.
	 * 
	 * @param maxParallelDownloads
	 *            the maximum number of simultaneous downloads instances.
	 */

	public DownloadManager(final int maxParallelDownloads) {
		// Must be at least 1, or the pool factory throws IllegalArgumentException.
		downloaderExetutor = Executors.newFixedThreadPool(maxParallelDownloads);
	}

	/**
	 * Adds a task to the download queue. The protocol from the uri is used to
	 * select the correct Task.
	 * 
	 * @param source
	 *            the uri to download from
	 * @param targetFolder
	 *            the folder to download into
	 * @param params
	 *            the parameters passed to the task
	 * @return the created task
	 */
	public DownloadTask enqueueDownloadTask(URI source, File targetFolder, Map<String, String> params) {
		// Throws before anything is tracked, so an unsupported scheme leaves no entry. A task not
		// in QUEUED state is tracked but not queued until it is retried or given a target folder.
		DownloadTask downloadTask = createTask(source, targetFolder, params);

		// Keep track of the queued tasks.
		downloadTasks.put(downloadTask.getHandle(), downloadTask);

		// Queue the task for execution.
		if (downloadTask.getState() == DownloadTask.State.QUEUED) {
			// Enqueue the tasks in the executor.
			try {
				// Blocks while 16 tasks are already waiting, which happens when start() has not
				// run. If interrupted, the task stays tracked but is never queued.
				downloaderQueue.put(downloadTask);
			} catch (InterruptedException e) {
				System.err.println("Error: ");
				e.printStackTrace();
			}
		}
		return downloadTask;
	}

	/**
	 * Factory method to create a new task.
	 * 
	 * @param source
	 *            the uri to download from
	 * @param targetFolder
	 *            the folder to download into
	 * @param params
	 *            the parameters passed to the task
	 * @return the created task
	 */
	private DownloadTask createTask(URI source, File targetFolder, Map<String, String> params) {
		// The comparison is case-sensitive, so "HTTP" is rejected. A URI without a scheme gives a
		// NullPointerException here.
		if (source.getScheme().equals("http")) {
			return new HttpDownloadTask(source, targetFolder, params);
		} else {
			throw new IllegalArgumentException(
					"Protocol " + source.getScheme() + " is not supported.");
		}
	}

	/**
	 * Adds a listener that will be notified when the progress of some download
	 * task changes.
	 * 
	 * @param listener
	 */
	public void addDownloadProgressListener(DownloadProgressListener listener) {
	}

	/**
	 * Cancels the underlying task.
	 * 
	 * @param handle
	 */
	public void cancelDownload(DownloadTask.Handle handle) {
		if (downloadTasks.containsKey(handle)) {
			downloadTasks.get(handle).cancel();
		} else {
			// A null handle passes containsKey but fails here with a NullPointerException.
			throw new IllegalArgumentException("DownloadTask (" + handle.getId() + ") not valid");
		}
	}

	/**
	 * Removes all the downloads that have stopped.
	 */
	public void cleanUp() {
		Iterator<Map.Entry<DownloadTask.Handle, DownloadTask>> it = downloadTasks.entrySet().iterator();
		while (it.hasNext()) {
			try {
				DownloadTask downloadTask = it.next().getValue();
				// A task that refuses REMOVED throws IllegalStateException, which skips
				// it.remove() and leaves it tracked. This is how only stopped tasks get cleared.
				downloadTask.changeState(DownloadTask.State.REMOVED);
				it.remove();
			} catch (IllegalStateException e) {
			}
		}
	}

	/**
	 * Returns the {@link DownloadTask} associated with the handle.
	 * 
	 * @param handle
	 * @return the task of the handle
	 */
	public DownloadTask getDownloadTask(DownloadTask.Handle handle) {
		if (downloadTasks.containsKey(handle)) {
			return downloadTasks.get(handle);
		} else {
			throw new IllegalArgumentException("DownloadTask (" + handle.getId() + ") not valid");
		}
	}

	/**
	 * Gets a list of the download tasks currently executed or queued.
	 * 
	 * @return a copy of the tracked tasks
	 */
	public List<DownloadTask> getDownloadTasks() {
		// A snapshot, so later additions or removals are not reflected in it.
		return new ArrayList<DownloadTask>(downloadTasks.values());
	}

	/**
	 * Pauses the underlying task.
	 * 
	 * @param handle
	 */
	public void pauseDownload(DownloadTask.Handle handle) {
		if (downloadTasks.containsKey(handle)) {
			downloadTasks.get(handle).pause();
		} else {
			throw new IllegalArgumentException("DownloadTask (" + handle.getId() + ") not valid");
		}
	}

	/**
	 * Removes a download from the watch list. This op does not cancel the task
	 * and does not delete the files.
	 * 
	 * @param handle
	 */
	public void removeDownload(DownloadTask.Handle handle) {
		if (downloadTasks.containsKey(handle)) {
			// The state change comes first, so if it throws, the entry is kept and the exception
			// reaches the caller.
			downloadTasks.get(handle).changeState(DownloadTask.State.REMOVED);
			downloadTasks.remove(handle);
		} else {
			throw new IllegalArgumentException("DownloadTask (" + handle.getId() + ") not valid");
		}
	}

	/**
	 * Removes a listener from the list of listeners.
	 * 
	 * @param listener
	 */
	public void removeDownloadProgressListener(DownloadProgressListener listener) {
	}

	/**
	 * Resumes the underlying task.
	 * 
	 * @param handle
	 */
	public void resumeDownload(DownloadTask.Handle handle) {
		if (downloadTasks.containsKey(handle)) {
			downloadTasks.get(handle).resume();
		} else {
			throw new IllegalArgumentException("DownloadTask (" + handle.getId() + ") not valid");
		}
	}

	/**
	 * Retries the underlying task and queues it again.
	 * 
	 * @param handle
	 */
	public void retryDownload(DownloadTask.Handle handle) {
		if (downloadTasks.containsKey(handle)) {
			downloadTasks.get(handle).retry();
			// Queue the task for execution.
			try {
				downloaderQueue.put(downloadTasks.get(handle));
			} catch (InterruptedException e) {
				System.err.println("Error: ");
				e.printStackTrace();
			}
		} else {
			throw new IllegalArgumentException("DownloadTask (" + handle.getId() + ") not valid");
		}
	}

	/**
	 * Sets the target folder of the task.
	 * 
	 * @param handle
	 * @param targetFolder
	 */
	public void setTargetFolder(DownloadTask.Handle handle, File targetFolder) {
		if (downloadTasks.containsKey(handle)) {
			downloadTasks.get(handle).setTargetFolder(targetFolder);
			// Queue the task for execution.
			try {
				// Queues the task whatever its state, so a task already waiting can be put in the
				// queue a second time.
				downloaderQueue.put(downloadTasks.get(handle));
			} catch (InterruptedException e) {
				System.err.println("Error: ");
				e.printStackTrace();
			}
		} else {
			throw new IllegalArgumentException("DownloadTask (" + handle.getId() + ") not valid");
		}
	}

	/**
	 * Starts the downloader's threads.
	 */
	public void start() {
		System.out.println("Starting DownloadManager");

		// Every call starts another dispatcher thread taking from the same queue.
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						// Hands each waiting task to the executor's own queue, so the 16-slot
						// queue only holds tasks until this loop takes them. An interrupt is
						// swallowed and the loop goes on taking.
						downloaderExetutor.execute(downloaderQueue.take());
					} catch (InterruptedException e) {
					}
				}
			}
		}).start();
	}
}
