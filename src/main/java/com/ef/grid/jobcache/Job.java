/*
 * Caches details of one job from an external grid engine and maps them to XML by JAXB through its
 * fields. The id, type, array-id and index become attributes, and the status, host, directory,
 * owner, queue and spooler URI become namespaced elements, while clusterId, gridML and timestamp
 * stay out of the XML. The public constructor rejects a blank id or jobManager and starts every
 * other text field as an empty string, and each text setter turns blank input into an empty
 * string. Identity rests on id, clusterId and jobManager alone, and clone copies the nested Status
 * so that copies can change status independently.
 */
package com.ef.grid.jobcache;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.StringUtils;

/**
 * Job class represents a job submitted to the external grid engine.
 * This class is simply intended to cache some job details in order to 
 * speedup some operations on the portal.
 *  
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "job", namespace = "http://www.raldanor.com/2000/GRID")
public class Job implements Serializable, Cloneable
{

	private static final long serialVersionUID = -7973118323379182826L;

	/* ------------------------------------
	 * FIELDS 
	 * ------------------------------------ */

	@XmlAttribute(name="id")
	private final String id;
	@XmlAttribute(name="type")
	private final String jobManager;
	@XmlAttribute(name="array-id")
	private String arrayId;
	@XmlAttribute(name="index")
	private int index;

	/**
	 * A mutable holder whose ef attribute carries the status text; it is created at declaration so
	 * the constructor and setStatus can write into it straight away.
	 */
	@XmlElement (type = Status.class, namespace = "http://www.raldanor.com/2000/GRID")
	private Status status = new Status();
	@XmlElement (name = "execution-host", namespace = "http://www.raldanor.com/2000/GRID")
	private String host;
	@XmlElement (name = "execution-directory", namespace = "http://www.raldanor.com/2000/GRID")
	private final String executionDir;
	@XmlElement (name = "owner", namespace = "http://www.raldanor.com/2000/GRID")
	private String owner;
	@XmlElement (name = "queue", namespace = "http://www.raldanor.com/2000/GRID")
	private String queue;
	@XmlElement (name = "spooler-uri", namespace = "http://www.raldanor.com/2000/GRID")
	private String spoolerUri;

	/**
	 * These fields are left out of the XML but still take part in Java serialization, and
	 * clusterId also feeds equals and hashCode.
	 */
	@XmlTransient
	private String clusterId;
	@XmlTransient
	private String gridML;
	@XmlTransient
	private long timestamp;

	/* ------------------------------------
	 * PUBLIC API
	 * ------------------------------------ */

	private Job() {
		// JAXB needs a no-argument constructor for unmarshalling; the placeholder id and
		// jobManager pass the blank check below, and the null clusterId becomes an empty string.
		this("id", null, "jobManager");
	}

	/**
	 * Creates a new job with basic information (id, clusterId, jobManager)
	 * @param id
	 * @param clusterId
	 * @param jobManager
	 */
	public Job(String id, String clusterId, String jobManager) {

		// isBlank is true for null, "" and whitespace such as "  ", so all three are rejected.
		if (StringUtils.isBlank(id) || StringUtils.isBlank(jobManager)) {
			throw new IllegalArgumentException("(id) and (jobManager) parameters cannot be null or empty");
		}

		this.id = id;
		this.jobManager = jobManager;
		// Storing "" instead of null lets equals and hashCode dereference clusterId without a null
		// check.
		this.clusterId = (StringUtils.isBlank(clusterId)) ? "" : clusterId;
		this.arrayId = "";
		this.status.value = "";
		this.host = "";
		this.executionDir = "";
		this.owner = "";
		this.queue = "";
		this.spoolerUri = "";
		this.gridML = "";
	}

	public void setClusterId(String clusterId) {
		// Changing the cluster changes equals and hashCode, so a job held as a key in a hash-based
		// collection must not be moved to another cluster.
		this.clusterId = (StringUtils.isBlank(clusterId)) ? "" : clusterId;
	}

	public void setArrayId(String arrayId) {
		this.arrayId = (StringUtils.isBlank(arrayId)) ? "" : arrayId;
	}

	public void setHost(String host) {
		this.host = (StringUtils.isBlank(host)) ? "" : host;
	}

	public String getStatus() {
		return status.value;
	}

	public void setStatus(String status) {
		this.status.value = (StringUtils.isBlank(status)) ? "" : status;
	}

	public void setOwner(String owner) {
		this.owner = (StringUtils.isBlank(owner)) ? "" : owner;
	}

	public void setQueue(String queue) {
		this.queue = (StringUtils.isBlank(queue)) ? "" : queue;
	}

	public void setSpoolerUri(String spoolerUri) {
		this.spoolerUri = (StringUtils.isBlank(spoolerUri)) ? "" : spoolerUri;
	}

	public void setGridML(String gridML) {
		this.gridML = (StringUtils.isBlank(gridML)) ? "" : gridML;
	}

	@Override
	public Job clone() {
		try {
			// super.clone copies fields shallowly; the Strings are immutable and can be shared,
			// but Status is mutable, so without this copy setStatus on the clone would change the
			// original.
			Job job = (Job) super.clone();
			job.status = this.status.clone();
			return job;
		} catch (CloneNotSupportedException e) {
			// This cannot happen because Job implements Cloneable; wrapping it unchecked lets
			// clone() drop the throws clause.
			throw new RuntimeException("Job clone failed", e);
		}
	}

	@Override
	public String toString() {
		return String.format("job ( id(%s), cluster(%s), jobManager(%s), arrayId(%s), index(%d), host(%s), spoolerUri(%s), status(%s), owner(%s), queue(%s), timestamp(%d) )",
				this.id, this.clusterId, this.jobManager, this.arrayId, this.index, this.host, this.spoolerUri, this.status, this.owner, this.queue, this.timestamp);
	}

	/**
	 * Two jobs are considered equal if they have same id, cluster, and jobManager
	 */
	@Override
	public boolean equals(Object obj) {

		if ( !(obj instanceof Job))
			return false;

		Job other = (Job) obj;
		// A null obj fails the instanceof test above, and the constructor guarantees that all
		// three fields are non-null.
		return this.id.equals(other.id) && this.clusterId.equals(other.clusterId) && this.jobManager.equals(other.jobManager);
	}

	/**
	 * Based on id, clusterId and jobManager
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The result is 29791 + 961*h(id) + 31*h(cluster) + h(jobManager), and int overflow wraps
		// silently.
		result = prime * result + id.hashCode();
		result = prime * result + clusterId.hashCode();
		result = prime * result + jobManager.hashCode();
		return result;
	}

	/* ------------------------------------
	 * getters
	 * ------------------------------------ */

	public String getId() {
		return id;
	}

	public String getJobManager() {
		return jobManager;
	}

	public String getArrayId() {
		return arrayId;
	}

	public int getIndex() {
		return index;
	}

	public String getHost() {
		return host;
	}

	public String getExecutionDir() {
		return executionDir;
	}

	public String getOwner() {
		return owner;
	}

	public String getQueue() {
		return queue;
	}

	public String getSpoolerUri() {
		return spoolerUri;
	}

	public String getClusterId() {
		return clusterId;
	}

	public String getGridML() {
		return gridML;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/* ------------------------------------
	 * setters
	 * ------------------------------------ */

	public void setIndex(int index) {
		this.index = index;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlRootElement(name = "status", namespace = "http://www.raldanor.com/2000/GRID")
	static class Status implements Serializable,Cloneable
	{
		private static final long serialVersionUID = 1L;

		@XmlAttribute(name="ef")
		private String value;

		@Override
		public Status clone(){
			try {
				return (Status) super.clone();
			} catch (CloneNotSupportedException e) {
				// Should not happen
				throw new RuntimeException("Status clone failed", e);
			}
		}

		@Override
		public String toString(){
			return this.value;
		}
	}

}
