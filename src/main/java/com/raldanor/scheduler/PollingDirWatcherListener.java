package com.raldanor.scheduler;

import java.nio.file.Path;

/**
 * Interface for classes that receive notifications of changes of a directory
 *
 */
public interface PollingDirWatcherListener {

	/**
	 * Callback method invoked at every directory changes
	 *
	 * @param event the event
	 * @param path Path of the affected file
	 *
	 * @throws Exception if the event cannot be handled
	 */
	void handleEvent(PollingDirWatcher.Event event, Path path) throws Exception;

}
