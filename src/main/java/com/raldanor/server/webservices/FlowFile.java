/*
 * A serializable value object for one file of a flow. Equality covers all four fields, and
 * toString is built from describe() under the runtime class name.
 */
package com.raldanor.server.webservices;

import java.io.Serializable;
import java.util.Objects;

/**
 * A file of a flow (spooler): its name, size in bytes, write timestamp and download URL.
 */
public class FlowFile implements Serializable {

	private String name;
	private long size;
	private long timestamp;
	private String url;

	/**
	 * Default constructor
	 */
	public FlowFile() {
		super();
	}

	FlowFile(final String name, final long size, final long timestamp, final String url) {
		this.name = name;
		this.size = size;
		this.timestamp = timestamp;
		this.url = url;
	}

	/**
	 * Copies the file part of an entity.
	 */
	FlowFile(final FlowEntity entity) {
		// Delegates to the four-field constructor, so only the entity's name, size, timestamp and
		// URL are kept.
		this(entity.getName(), entity.getSize(), entity.getTimestamp(), entity.getUrl());
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public long getSize() {
		return size;
	}

	public void setSize(final long size) {
		this.size = size;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(final long timestamp) {
		this.timestamp = timestamp;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	/**
	 * Utility method, returns a String describing the instance
	 */
	protected String describe() {
		return "name=" + name + ", size=" + size + ", timestamp=" + timestamp + ", url=" + url;
	}

	@Override
	public String toString() {
		// getClass() gives the runtime class, e.g. FlowFile[name=a.txt, size=12, timestamp=0,
		// url=null].
		return getClass().getSimpleName() + "[" + describe() + "]";
	}

	@Override
	public int hashCode() {
		// The URL is left out of the hash. This still agrees with equals, because equal objects
		// share name, size and timestamp.
		return (name == null ? 0 : name.hashCode()) ^ Long.hashCode(size) ^ Long.hashCode(timestamp);
	}

	/**
	 * Two FlowFile are equal if they have the same name, size, timestamp and URL
	 */
	@Override
	public boolean equals(final Object o) {
		// instanceof rejects null and accepts subclasses.
		if (!(o instanceof FlowFile)) {
			return false;
		}
		final FlowFile other = (FlowFile) o;
		return size == other.size && timestamp == other.timestamp
				&& Objects.equals(name, other.name) && Objects.equals(url, other.url);
	}
}
