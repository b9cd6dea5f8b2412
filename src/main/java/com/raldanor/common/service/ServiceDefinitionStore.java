/*
 * Keeps an in-memory registry of agents and services read from SDF XML files, keyed by agent name
 * and service URI, with a per-agent-id set of service URIs and, per SDF file, a dependency record
 * that decides when the file must be parsed again. parseSDF loads a file through the
 * DocumentCache, clears whatever that file registered before, and hands the document to a
 * ServiceParser from the factory. While it runs, the parser calls back into add, addDependsOn and
 * clearOnError, and a thread-local holds the record of the file being parsed. getAgentInfo and
 * getService first check whether the source file or its dependencies changed and reparse before
 * answering.
 */
package com.raldanor.common.service;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.DocumentCache;
import com.raldanor.common.utils.xml.DocumentCreateException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class ServiceDefinitionStore {

	private final Map<String, AgentInfo> agents;
	private final Map<String, ServiceInfo> services;
	/**
	 * Agent id to the URIs of its services, kept in step with services by the private add and
	 * remove; an agent whose set becomes empty is dropped, so a missing key means no services.
	 */
	private final Map<String, Set<String>> agentServiceUriMap;

	/**
	 * SDF file name to the dependency record of its last parse that reported no errors; a file
	 * with no entry is always parsed again by parseSDF, and lookups never see it as modified.
	 */
	private final Map<String, SdfDependency> xmlDependencies;

	/**
	 * Record of the SDF being parsed on the current thread, read by addDependsOn and clearOnError;
	 * parseSDF saves and restores the previous value, so a parse started inside another parse
	 * attributes calls to the right file.
	 */
	private final ThreadLocal<SdfDependency> sdfDependencyPerThread;

	/**
	 * SDF file names whose running parse reported errors through clearOnError. Such a file is not
	 * registered when its parse returns.
	 */
	private final Set<String> sdfsWithErrors = new HashSet<String> ();


	private final DocumentCache documentCache;
	private final ServiceParserFactory serviceParseFactory;

	protected ServiceDefinitionStore(DocumentCache cache, ServiceParserFactory factory) {
		this.agents = new HashMap<String, AgentInfo> ();
		this.services = new HashMap<String, ServiceInfo> ();
		this.agentServiceUriMap = new HashMap<String, Set<String>> ();		
		this.xmlDependencies = new HashMap<String, SdfDependency> ();
		this.sdfDependencyPerThread = new ThreadLocal<SdfDependency> ();
		this.documentCache = cache;		
		this.serviceParseFactory = factory;
	}

	/**
	 * Looked up on each call from the runtime class, so a subclass logs under its own name.
	 */
	protected final Log getLog() {
		return LogFactory.getLog(getClass());
	}

	/**
	 * Removes only the calling thread's in-progress dependency record; other threads keep theirs.
	 */
	public synchronized void clear() {
		agents.clear();
		services.clear();
		agentServiceUriMap.clear();
		xmlDependencies.clear();
		sdfDependencyPerThread.remove();
	}

	/**
	 * A null agent is ignored; an agent with the same name replaces the earlier one.
	 */
	public synchronized void add(final AgentInfo agentInfo) {
		if (agentInfo != null)
			agents.put(agentInfo.getName(), agentInfo);
	}

	/**
	 * For a duplicate URI, the outcome depends on the file that registered the existing service:
	 * if it still exists on disk the new service is dropped with an error, otherwise every agent
	 * and service from that stale file is cleared first. Example: URI x from a.sdf, then x from
	 * b.sdf while a.sdf exists, keeps the a.sdf version.
	 */
	public synchronized void add(final ServiceInfo service) {
		if (service != null) {

			if (services.containsKey(service.getURI())) {
				ServiceInfo existingService = services.get(service.getURI());
				File file = new File(existingService.getFile());
				if (file.exists()) {
					getLog().error("Duplicate service id ("
							+ service.getURI() + ") loaded from file ("
							+ existingService.getFile() + ") now coming"
							+ " from file (" + service.getFile() + ")");
					return;
				} else {
					clear(existingService.getFile());
				}
			}
			services.put(service.getURI(), service);
			add(service.getAgentId(), service.getURI());			
		}
	}

	private synchronized void add(String agentId, String uri) {
		if (!agentServiceUriMap.containsKey(agentId))
			agentServiceUriMap.put(agentId, new HashSet<String>());
		agentServiceUriMap.get(agentId).add(uri);
	}	
	
	private synchronized void remove(String agentId, String uri) {
		if (agentServiceUriMap.containsKey(agentId)) {
			agentServiceUriMap.get(agentId).remove(uri);
			if (agentServiceUriMap.get(agentId).isEmpty())
				agentServiceUriMap.remove(agentId);
		}
	}	

	/**
	 * After a detected change the map is read again because the reparse cleared and reloaded the
	 * file's entries; the result can be null if the agent is no longer declared or the parse
	 * failed.
	 */
	public synchronized AgentInfo getAgentInfo(String name) {

		AgentInfo agentInfo = agents.get(name);
		if (agentInfo != null) {
			if (wasUpdated(agentInfo.getFile())) {
				getLog().debug("(" + name + ") had a modified dependency");
				/* re-read the cache */
				agentInfo = agents.get(name);
			} else {
				getLog().debug("(" + name + ") was found in cache");
			}
		}
		return agentInfo;
	}

	/**
	 * Removing the record first forces parseSDF to reparse even if hasChanged would now report no
	 * change; ensureSDF only logs a failure.
	 */
	private boolean wasUpdated(String file) {
		boolean wasUpdated = sdfOrDependencyWasModified(file);
		if (wasUpdated) {
			xmlDependencies.remove(file);
			ensureSDF(file);
		}
		return wasUpdated;
	}

	/**
	 * Returns false when the document cannot be loaded or no record exists for the file, so only a
	 * registered file whose recorded dependencies report a change counts as modified.
	 */
	private boolean sdfOrDependencyWasModified(String file) {
		// Detect if the SDF file is changed
		SdfDependency dependency = xmlDependencies.get(file);
		getLog().debug("SDF (" + file + ") has dependency (" + dependency + ")");
		Document document;

		try {
			document = documentCache.getDocument(file);
		} catch (DocumentCreateException e) {
			return false;
		}

		/* check for dependencies */
		if (dependency != null && dependency.hasChanged(document)) {
			return true;
		}
		return false;
	}

	public synchronized ServiceInfo getService(final String uri) {
		return getService(null, uri);
	}

	/**
	 * A named SDF is parsed, or confirmed unchanged, before the lookup; a parse failure returns
	 * null without looking in the registry.
	 */
	public synchronized ServiceInfo getService(final String serviceSdf, final String serviceUri) {
		// if the service SDF is not null, parse it... 
		if (!Utils.isVoid(serviceSdf)) {
			try {
				parseSDF(com.raldanor.common.utils.Utils.expand(serviceSdf));
			} catch (SdfParsingException spe) {
				getLog().error("Error parsing sdf (" + serviceSdf + ").", spe);
				return null;
			}
		}

		ServiceInfo serviceInfo = services.get(serviceUri);		
		if (serviceInfo != null) {
			if (wasUpdated(serviceInfo.getFile())) {
				getLog().debug("(" + serviceUri + ") had a modified dependency.");
				serviceInfo = services.get(serviceUri);
			} else {
				getLog().debug("Service (" + serviceUri + ") was found in cache.");
			}
		} else if (!Utils.isVoid(serviceSdf)){
			getLog().error("Service (" + serviceUri + ") was not found in sdf (" + serviceSdf + ").");
		} else {
			getLog().info("Service (" + serviceUri + ") was not found.");
		}

		return serviceInfo;
	}

	/**
	 * Collects every registered service whose agent id equals the SDF root's id attribute,
	 * including services registered from other files under the same id; returns an empty list,
	 * never null, on a void name, parse failure or no services.
	 */
	public synchronized List<ServiceInfo> getServices(final String serviceSdf) {
		List<ServiceInfo> serviceInfoList = new ArrayList<ServiceInfo>();

		if (!Utils.isVoid(serviceSdf)) {

			String serviceSdfExpanded = com.raldanor.common.utils.Utils.expand(serviceSdf);
			try {

				parseSDF(serviceSdfExpanded);

				Set<String> serviceUriSet = agentServiceUriMap.get(getAgentId(serviceSdfExpanded));
				if (serviceUriSet != null) {
					for (String uri : serviceUriSet) {
						serviceInfoList.add(services.get(uri));
					}
					return serviceInfoList;
				}
			} catch (SdfParsingException spe) {
				getLog().error(String.format("Error parsing sdf (%s)", serviceSdfExpanded), spe);
			}
		}
		return serviceInfoList;
	}

	/**
	 * A root without an id attribute yields the empty string, as DOM getAttribute does for absent
	 * attributes.
	 */
	private String getAgentId(String sdf) throws SdfParsingException {
		String agentId = "";
		try {
			Document document = documentCache.getDocument(sdf);
			Element agentNode = document.getDocumentElement();
			if (agentNode != null) {
				agentId = agentNode.getAttribute("id");
			} else {
				throw new SdfParsingException(String.format(
						"The RaldaNor SDF (%s) must always " + "have 'ef:agent' as root element", sdf));
			}
		} catch (DocumentCreateException dce) {
			throw new SdfParsingException(String.format("Failed to parse SDF (%s)", sdf), dce);
		}
		return agentId;
	}

	// will not complain if the SDF was already parsed
	public synchronized void parseSDF(final String filename) throws SdfParsingException {

		// Rejects a void name with IllegalArgumentException before touching the cache.
		if (Utils.isVoid(filename)) {
			throw new IllegalArgumentException("Void SDF filename");
		}

		getLog().debug("BEGIN: SDF (" + filename + ")");
		try {
			Document document = null;
			try {
				document = documentCache.getDocument(filename);
			} catch (DocumentCreateException dce) {
				throw new SdfParsingException("Failed to parse SDF (" + filename + ")", dce);
			}

			// just return if we have parsed the same file and it was not modified
			SdfDependency sdfDependency = xmlDependencies.get(filename);
			// Parses when the file was never registered or its record reports a change; otherwise
			// nothing in the registry changes.
			if (sdfDependency == null || sdfDependency.hasChanged(document)) {

				if (getLog().isDebugEnabled())
					getLog().debug("(re)parsing SDF (" + filename + ")");

				// Created before parsing so addDependsOn calls made by the parser attach to this
				// file's record.
				sdfDependency = new SdfDependency(document, filename);

				/* validate the document and create the dependency graph */
				SdfDependency oldDependency = sdfDependencyPerThread.get();
				sdfDependencyPerThread.set(sdfDependency);
				try {

					ServiceParser sp = serviceParseFactory.create(this);
					/* remove what is already loaded from the SDF */
					clear(filename);

					// Clears any stale error mark so only clearOnError calls made during this
					// parse can block registration.
					sdfsWithErrors.remove(filename);
					sp.parse(new File(filename), document);
					// A true result means clearOnError ran during this parse, so the record is not
					// stored and the next parseSDF of this file parses it again.
					if (!sdfsWithErrors.remove(filename)) {
						xmlDependencies.put(filename, sdfDependency);
						if (getLog().isDebugEnabled())
							getLog().debug("registered SDF (" + filename + ")");
					}

				} catch (RuntimeException re) {
					// Entries added before the failure are removed so a failed parse leaves
					// nothing of this file registered.
					clear(filename);
					throw re;
				} catch (Exception e) {
					clear(filename);
					throw new SdfParsingException("Failed to parse SDF (" + filename + ")", e);
				} finally {
					// Restores the outer parse's record, also after a failure.
					sdfDependencyPerThread.set(oldDependency);
				}
			} else {
				getLog().debug("SDF (" + filename + ") was in cache");
			}
		} finally {
			getLog().debug("END: SDF (" + filename + ")");
		}
	}

	/**
	 * Not synchronized itself; the lock is taken by parseSDF, and failures are logged as warnings
	 * instead of thrown.
	 */
	public void ensureSDF(String filename) {
		try {
			parseSDF(filename);
		} catch (SdfParsingException spe) {
			getLog().warn("Failed to parse SDF (" + filename + ")", spe);
		}
	}

	/**
	 * Outside a parse there is no thread-local record and the call is ignored.
	 */
	public synchronized void addDependsOn(final String filename) {
		SdfDependency dependency = sdfDependencyPerThread.get();
		if (dependency != null) {
			dependency.dependsOn(filename);
			if (getLog().isDebugEnabled())
				getLog().debug("added dependency on SDF (" + filename + ") for ("
						+ dependency + ")");
		}
	}

	/**
	 * Drops the record and the entries loaded so far for the file being parsed and marks it, so
	 * parseSDF will not register it; outside a parse it does nothing.
	 */
	public synchronized void clearOnError() {
		SdfDependency dependency = sdfDependencyPerThread.get();
		if (dependency != null) {
			xmlDependencies.remove(dependency.getFilename());
			sdfsWithErrors.add(dependency.getFilename());
			clear(dependency.getFilename());

			if (getLog().isWarnEnabled())
				getLog().warn("removed SDF ("
						+ dependency.getFilename()
						+ ") due to parsing errors");
		}
	}

	/**
	 * Matches entries by exact string equality with the name they were registered under; each
	 * caller already holds the store's lock, and removals go through the iterators to avoid
	 * concurrent modification.
	 */
	private void clear(final String filename) {

		/* remove all the agents loaded by this file */
		Iterator<AgentInfo> agentIterator = agents.values().iterator();
		while (agentIterator.hasNext()) {
			AgentInfo ai = agentIterator.next();
			if (ai.getFile().equals(filename)) {
				agentIterator.remove();
			}
		}
		if (getLog().isDebugEnabled())
			getLog().debug("cleared agent information for SDF (" + filename + ")");

		/* remove all the services loaded by this file */
		Iterator<ServiceInfo> serviceIterator = services.values().iterator();
		while (serviceIterator.hasNext()) {
			ServiceInfo si = serviceIterator.next();
			if (si.getFile().equals(filename)) {
				serviceIterator.remove();
				remove(si.getAgentId(), si.getURI());
			}
		}
		if (getLog().isDebugEnabled())
			getLog().debug("cleared service information for SDF (" + filename + ")");
	}

}
