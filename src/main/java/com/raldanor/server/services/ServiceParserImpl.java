/*
 * Turns one SDF document into service, agent and spooler entries in a ServiceDefinitionStore.
 * parse first expands service-provider elements in a copy and hands each ef:include file to the
 * store, failing with a SAXException that lists every bad include. It then registers all spoolers
 * in a node-to-spooler map, so each service takes the spooler of its nearest ancestor or a default
 * temp-directory spooler. A recursive walk then creates services, locations and location lists,
 * and stores a plain agent when no location was seen. parse never clears the map, seen URIs or
 * location flag, so a second parse on one instance keeps them.
 */
package com.raldanor.server.services;

import com.raldanor.common.service.ActionInfo;
import com.raldanor.common.service.MetadataInfo;
import com.raldanor.common.service.OptionInfo;
import com.raldanor.common.service.SdfParsingException;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.ServiceParser;
import com.raldanor.common.service.SpoolerInfo;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.SdfConstants;
import com.raldanor.server.ServiceProviderExpander;
import com.raldanor.server.spoolers.SpoolerLookupTable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The services parser.
 */
public class ServiceParserImpl implements ServiceParser {
	
	static final String LOCATION = "ef:location";
	private static final String LOCATION_LIST = "ef:location-list";
	private static final String SPOOLER = "ef:spooler";
	private static final String SERVICE = "ef:service";
	private static final String OPTION = "ef:option";
	private static final String METADATA = "ef:metadata";
	private static final String ACTION = "ef:action";
	private static final String AGENT = "ef:agent";
	private static final String EF_INCLUDE = "ef:include";

	private static final String AUTHORITY = "authority";
	private static final String ID = "id";
	private static final String XML = "xml";
	private static final String INLUDE_ERROR_MSG = "Could not parse included SDF: %s";

	/**
	 * Set by parseLocation and parseLocationList; when still false after the walk, parse stores a
	 * plain AgentInfoImpl instead.
	 */
	private boolean foundLocations;
	
	
	private String agentName;
	private String agentFile;
	private String agentAuthority;
	
	/**
	 * Created in parse before spoolers are read; currentSpoolerInfoImpl returns it when no
	 * ancestor has a mapped spooler.
	 */
	private SpoolerInfoImpl defaultSpooler;
	
	
	/**
	 * Keys are the spooler element itself when it has child nodes, otherwise its parent (see
	 * findSpoolerNode).
	 */
	private final Map<Node, SpoolerInfoImpl> spoolerMap = new HashMap<Node, SpoolerInfoImpl>();

	/**
	 * URIs of services already parsed by this instance, used to reject a second service with the
	 * same URI.
	 */
	private final Map<String, Boolean> parsedServices = new HashMap<String, Boolean>();
	private final ServiceDefinitionStore serviceDefinitionStore;


	/**
	 * Constructor.
	 * 
	 * @param serviceDefinitionStore
	 *            the services container
	 */
	public ServiceParserImpl(final ServiceDefinitionStore serviceDefinitionStore) {
		if (serviceDefinitionStore == null) {
			throw new IllegalArgumentException("Null store");
		}
		this.serviceDefinitionStore = serviceDefinitionStore;
	}
	
	private SpoolerInfoImpl currentSpoolerInfoImpl(Node node) {
		// search up in the parse tree for a parent with a known spooler
		SpoolerInfoImpl spoolerInfo = null;
		// The node itself is checked before its ancestors, so the nearest mapped node wins.
		while (node != null && spoolerInfo == null) { 
			spoolerInfo = spoolerMap.get(node);
			node = node.getParentNode();
		}
		return spoolerInfo != null ? spoolerInfo : defaultSpooler;
	}
	
	private void saveSpooler(final Node spooler, final SpoolerInfoImpl spoolerInfoImpl) {
		// Besides the local map, each spooler is registered in the shared SpoolerLookupTable.
		spoolerMap.put(findSpoolerNode(spooler), spoolerInfoImpl);
		addSpoolerToTable(spoolerInfoImpl);
	}

	private Node findSpoolerNode(final Node spooler) {
		Node node = spooler.getParentNode();
		// Any child node counts, including whitespace text. For example, an empty <ef:spooler/>
		// directly in ef:agent keys the agent element, so it covers every service under the agent.
		if (spooler.getChildNodes().getLength() > 0) {
			node = spooler;
		}
		return node;
	}

	/**
	 * Parse the given SDF.
	 * 
	 * @param sdf
	 *            the given SDF
	 * @param cached
	 *            the {@link Document} representation of the SDF
	 */
	@Override
	public void parse(final File sdf, final Document cached) throws IOException, SAXException {
		if (getLog().isDebugEnabled()) {
			getLog().debug(new StringBuilder().append("BEGIN: parsing SDF (").append(sdf).append(")").toString());
		}
		// The published services of the ef:service-provider elements are parsed where the page
		// shows them, from a copy: the cached document stays as written.
		Document document = cached;
		if (cached.getElementsByTagName(SdfConstants.SERVICE_PROVIDER_TAG).getLength() > 0) {
			document = (Document) cached.cloneNode(true);
			ServiceProviderExpander.expandServiceProviders(document.getDocumentElement());
		}
		final NodeList nodes = document.getElementsByTagName(AGENT);
		// Any ef:agent element passes this test, not only the root one; the first in document
		// order is used.
		if (nodes.getLength()>0) {
		    // Set before includes are handled so that their log messages name this file.
		    agentFile = sdf.getAbsolutePath();
			final List<String> includeErrorList = new ArrayList<String>();
			// Includes are resolved against this SDF's directory and parsed before this file's own
			// spoolers and services.
			parseIncludedFiles(sdf.getParentFile(), document, includeErrorList);
			if (includeErrorList.isEmpty()) {
				final Element agent = (Element) nodes.item(0);
				this.agentName = agent.getAttribute(ID);
				this.agentAuthority = agent.getAttribute(AUTHORITY);
				if (getLog().isDebugEnabled()) {
					getLog().debug(new StringBuilder().append("agentName (").append(this.agentName).append("), authority (").append(this.agentAuthority).append(")").toString());
				}
				
				// The EF_SPOOLER_DIR property is expanded; if void, the OS temporary directory is
				// used.
				String tmpDir = Utils.expand(Utils.getProperty("EF_SPOOLER_DIR"));
	            if (Utils.isVoid(tmpDir)) {
	                // Try standard OS temporary Directory 
	                tmpDir = Utils.getTempDir().getAbsolutePath();
	            }

	            // The default file-spooler
	            this.defaultSpooler = new SpoolerInfoImpl(agentName, tmpDir);
	            
				// Spoolers anywhere in the document are mapped before the service walk, which
				// depends on spoolerMap being complete.
				this.parseSpoolers(document.getElementsByTagName(SPOOLER));
				
				// The spooler stored in the agent node is the default spooler 
				// unless other spoolers are defined (in this case the default spooler
				// is already defined no need to add the default spooler again)
				if (spoolerMap.isEmpty()) {
					// saveSpooler also adds the default spooler to the SpoolerLookupTable.
					saveSpooler(agent, defaultSpooler);
				}
				
				this.continueParsing(agent.getChildNodes());
				
				if (!foundLocations) {
				    serviceDefinitionStore.add(new AgentInfoImpl(agentName, agentAuthority, this.agentFile));
				}
				if (getLog().isDebugEnabled()) {
					getLog().debug(new StringBuilder().append("END: parsing SDF (").append(sdf).append(")").toString());
				}
			} else {
				final StringBuilder builder = new StringBuilder();
				String toAppend = "";
				// Failures are joined by newlines, e.g. "a.xml" and "b.xml" give two lines, "Could
				// not parse included SDF: a.xml" and "Could not parse included SDF: b.xml".
				for (String sdfFile : includeErrorList) {
					builder.append(toAppend).append(String.format(INLUDE_ERROR_MSG, sdfFile));
					toAppend = "\n";
				}
				throw new SAXException(builder.toString());
			}
		} else {
			getLog().fatalError(new StringBuilder().append("The RaldaNor SDF (").append(sdf.getAbsolutePath()).append(") must always have 'ef:agent' as root element").toString());
			throw new SAXException("The RaldaNor Service Definition File must have the 'ef:agent' tag as root element");
		}
	}
	

	private void parseIncludedFiles(final File sdf, final Document document, final List<String> includeErrorList) {
		final NodeList efincludeNodes = document.getElementsByTagName(EF_INCLUDE);
		final int length = efincludeNodes.getLength();
		for (int i = 0; i < length; i++) {
			final Element includeElement = (Element)efincludeNodes.item(i);
			final String xml = includeElement.getAttribute(XML);
			if (getLog().isDebugEnabled()) {
				getLog().debug(new StringBuilder().append("(").append(xml).append(") included by (").append(this.agentFile).append(")").toString());
			}
			final String fileToInclude = findFileToParse(sdf, xml);
			// A void resolved name is recorded as a failure without any parse attempt.
			if (Utils.isVoid(fileToInclude)) {
				includeErrorList.add(xml);
				getLog().warn(new StringBuilder().append("(").append(this.agentFile).append(") could not include (").append(xml).append(")").toString());
			} else {
				
				try {
					serviceDefinitionStore.parseSDF(fileToInclude);
				} catch (SdfParsingException spe) {
					// The failure is recorded and the loop goes on, so every failing include
					// appears in the final exception.
					serviceDefinitionStore.clearOnError();
					includeErrorList.add(fileToInclude);
					getLog().warn(new StringBuilder().append("(").append(this.agentFile).append(") could not include (").append(fileToInclude).append(")").toString(), spe);
				}
				// Runs whether or not the included file parsed successfully.
				serviceDefinitionStore.addDependsOn(fileToInclude);
			}
		}
	}
	
	private String findFileToParse(final File sdf, final String xml) {
		final StringBuilder expandedName = new StringBuilder(Utils.expand(xml));
		File f = new File(expandedName.toString());
		// An absolute name is kept as its absolute path. A relative name is resolved against the
		// SDF directory and used only if that file exists; otherwise the expanded name is returned
		// unchanged. Example: directory /etc/sdf and existing "inc.xml" give "/etc/sdf/inc.xml".
		if (f.isAbsolute()) {
			expandedName.setLength(0);
			expandedName.append(f.getAbsolutePath());		
		} else if (!expandedName.toString().startsWith(File.separator)) {
			f = new File(sdf, expandedName.toString());
			f = f.getAbsoluteFile();
			if (f.exists()) {
				expandedName.setLength(0);
				expandedName.append(f.getAbsolutePath());
			}
		}
		return expandedName.toString();
	}
	
	// Continue parsing the document
	private void continueParsing(final NodeList nodeList) {
		final int length = nodeList.getLength();
		for (int i = 0; i < length; i++) {
			if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
				final Element element = (Element) nodeList.item(i);
				final String tagName = element.getTagName();
				// A location-list, location or service element is handled without descending into
				// it; any other element is searched recursively.
				if (tagName.equals(LOCATION_LIST)) 
					parseLocationList(element);
				else if (tagName.equals(LOCATION))
					parseLocation(element);
				else if (tagName.equals(SERVICE))
					parseService(element);
				else {
					this.continueParsing(element.getChildNodes());
				}
			}
		}
	}

	private void parseSpoolers(final NodeList spoolers) {
		final int length = spoolers.getLength();
		for (int i = 0; i < length; i++) {
			final Node node = spoolers.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (SPOOLER.equals(node.getNodeName())) {
					this.parseSpooler((Element)node);
				}
			}
		}
	}

	private void parseSpooler(final Element spooler) {
		saveSpooler(spooler, new SpoolerInfoImpl(agentName, spooler));
	}
	
	private void addSpoolerToTable(final SpoolerInfo spooler) {
		final SpoolerLookupTable si = SpoolerLookupTable.sharedInstance();
		si.addMapping(spooler.agentName(), spooler.serverPath(), spooler.agentPath());
	}

	private void parseService(final Element serviceNode) {
		// The spooler comes from the nearest mapped ancestor, including the service element
		// itself.
		final ServiceInfo service = new ServiceInfoImpl(agentFile, agentName, currentSpoolerInfoImpl(serviceNode), serviceNode);
		// The URI is recorded before actions and options are added. If an add later throws, the
		// URI stays marked but the service is never stored.
		if (this.parsedServices.get(service.getURI()) == null) {
			this.parsedServices.put(service.getURI(), Boolean.TRUE);
		} else {
			throw new DuplicateServiceException(service.getURI());
		}
		
		// Actions are taken from every descendant at any depth. Options and metadata are found by
		// a walk that stops at each such element.
		final NodeList actions = serviceNode.getElementsByTagName(ACTION);
		final int length = actions.getLength();
		for (int i = 0; i < length; i++) {
			final ActionInfo action = parseAction((Element) actions.item(i));
			service.add(action);
		}
		this.parseServiceOptions(service, serviceNode.getChildNodes());
		
		// Save the service into the store
		serviceDefinitionStore.add(service);
	}
	
	private void parseServiceOptions(final ServiceInfo service, final NodeList nodeList) {
		final int len = nodeList.getLength();
		for (int i = 0; i < len; i++) {
			if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
				final Element elem = (Element) nodeList.item(i);
				if (elem.getTagName().equals(OPTION)) {
					service.add(parseOption(elem, service.getURI()));
				} else if (elem.getTagName().equals(METADATA)) {
					service.add(parseMetadata(elem));
				} else {
					this.parseServiceOptions(service, elem.getChildNodes());
				}
			}
		}
	}

	/**
	 * Parse an {@link ActionInfo}.
	 * 
	 * @param elem
	 *            the given "ef:action" {@link Element}
	 * @return the {@link ActionInfo}
	 */
	private ActionInfo parseAction(final Element elem) {
		// normalize merges adjacent text nodes in the action subtree, which changes the document
		// being walked.
		elem.normalize();
		return new ActionInfoImpl(elem, this.agentFile);
	}

	/**
	 * 
	 * Create a new {@link OptionInfo} 
	 * 
	 * @param optionNode
	 *            the given "ef:option" {@link Element}
	 * @return the {@link OptionInfo}
	 */
	private OptionInfo parseOption(final Element optionNode, final String serviceURI) {
		return new OptionInfoImpl(optionNode, this.agentFile, serviceURI);
	}

	/**
	 * Create a new {@link MetadataInfo} 
	 * 
	 * @param metadataNode the given "ef:metadata" {@link Element}
	 * @return the {@link MetadataInfo}
	 */
	private MetadataInfo parseMetadata(final Element metadataNode) {
		return new MetadataInfoImpl(metadataNode, this.agentFile);
	}

	/**
	 * 
	 * Create a new {@link AgentInfoImpl} and add it to the store
	 * 
	 * @param locationNode
	 *            the given "ef:location" {@link Element}
	 */
	private void parseLocation(final Element locationNode) {
		serviceDefinitionStore.add(new AgentInfoImpl(locationNode, this.agentName, this.agentAuthority, this.agentFile));
		foundLocations = true;
	}

	/**
	 * 
	 * Create a new {@link CompositeAgentInfoImpl} and add it to the store
	 * 
	 * @param locationListNode
	 *            the given "ef:location-list" {@link Element}
	 */
	private void parseLocationList(final Element locationListNode) {
		serviceDefinitionStore.add(new CompositeAgentInfoImpl(locationListNode, this.agentName, this.agentAuthority, this.agentFile));
		foundLocations = true;
	}
	
	private Log getLog() {
		return LogFactory.getLog(this.getClass());
	}

}
