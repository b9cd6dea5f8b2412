package com.raldanor.server.webservices;

import java.util.Objects;

/**
 * Class that represents a generic entity inside a flow
 * 
 */
public class FlowEntity extends FlowFile {

	/** if it's a file */
	private boolean isFile;

	/** relative path inside the flow */
	private String path;

	/**
	 * Default constructor
	 */
	public FlowEntity() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param name
	 *            the name of the file
	 * @param size
	 *            the size of the file in bytes
	 * @param timestamp
	 *            the write timestamp
	 * @param url
	 *            file url
	 * @param isFile
	 *            if it's a file
	 * @param path
	 *            path of the file
	 */
	FlowEntity(final String name, final long size, final long timestamp,
			final String url, final boolean isFile, final String path) {
		super(name, size, timestamp, url);
		this.isFile = isFile;
		this.path = path;
	}

	/**
	 * Return true if it is a file
	 * 
	 * @return true if it is a file false if it is a directory
	 */
	public boolean isFile() {
		return this.isFile;
	}

	/**
	 * Set if it is a file or a directory
	 * 
	 * @param isFile
	 *            true if it is a file false if it is a directory
	 */
	public void setFile(final boolean isFile) {
		this.isFile = isFile;
	}

	/**
	 * Get the path of this file
	 * 
	 * @return file path
	 */
	public String getPath() {
		return this.path;
	}

	/**
	 * Set the path of this file
	 * 
	 * @param path
	 *            path of this file
	 */
	public void setPath(final String path) {
		this.path = path;
	}

	/**
	 * Utility method, returns a String describing the instance
	 */
	@Override
	protected String describe() {
		// Appends this class's fields to the FlowFile description.
		return super.describe() + ", isFile=" + isFile + ", path=" + path;
	}

	/**
	 * 
	 * Overridden for consistency.
	 */
	@Override
	public int hashCode() {
		// Equal entities have equal FlowFile hashes and equal paths, so this stays consistent with
		// equals.
		return super.hashCode() ^ (path == null ? 0 : path.hashCode());
	}

	/**
	 * Two FlowEntity are equal if they are equal as FlowFile and have the same
	 * type and path
	 */
	@Override
	public boolean equals(final Object o) {
		// super.equals is checked first. The instanceof test guards the cast below.
		if (!super.equals(o) || !(o instanceof FlowEntity)) {
			return false;
		}
		final FlowEntity other = (FlowEntity) o;
		// Equal only when both the file/directory flag and the path match.
		return !(isFile != other.isFile || !Objects.equals(path, other.path));
	}
}
