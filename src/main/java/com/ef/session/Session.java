/*
 * Collects named values as DOM nodes owned by one private document and renders them as an XML
 * session element. Adding under an existing name replaces the earlier entry, and removal stores an
 * empty text node instead of deleting it. toNode rebuilds the document's root from the map on
 * every call, and toString serializes that result.
 */
package com.ef.session;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.common.utils.xml.XMLUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class Session {
	private final Document document;
	private final Map<String,Node> items;
	private boolean isPersistent;
	
	public Session() {
		DocParser parser = Utils.locate(DocParser.class);
		this.document = parser.newDocument();
		this.items = new HashMap<String,Node>();
		this.isPersistent = false;
	}
	
	public void addItem(final String name, final String value) {
		this.items.put(name, this.document.createTextNode(value));
	}
	
	public void addItem(final String name, final Node value) {
		// Cloning first leaves the caller's node in its own tree, because adoptNode would detach
		// it from its parent.
		Node n = value.cloneNode(true);
		this.items.put(name, this.document.adoptNode(n));
	}
	
	public void removeItem(final String name) {
		// The name stays in the map, so toNode still emits an option with that id and empty
		// content.
		addItem(name, "");
	}
	
	public void removeItems(final String... names) {
		removeItems(setOf(names));
	}
	
	private Set<String> setOf(final String... names) {
		// Duplicate names collapse here, so each name is cleared once.
		return new HashSet<String>(Arrays.asList(names));
	}
	public void removeItems(final Set<String> names) {
		for (String name : names) {
			removeItem(name);
		}
	}
	
	public void setPersistent(boolean isPersistent) {
		this.isPersistent = isPersistent;
	}
	
	@Override
	public String toString() {
		try {
			return XMLUtils.nodeToString(toNode());
		} catch (TransformerException te) {
			getLog().error("Transforming node to string", te);
		} catch (IOException ioe) {
			getLog().error("Transforming node to string", ioe);
		}
		// Reached only after serialization failed and the error was logged.
		return "";
	}
	
	public Node toNode() {
		final Element session = this.document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:session");
		session.setAttribute("persistent", String.valueOf(this.isPersistent));
		// A DOM document may hold only one root element, so the root from an earlier call must be
		// removed first.
		if (this.document.getDocumentElement() != null) {
			this.document.removeChild(this.document.getDocumentElement());
		}
		this.document.appendChild(session);
		
		for (Map.Entry<String, Node> e : this.items.entrySet()) {
			Element option = this.document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:option");
			option.setAttribute("id", e.getKey());
			// appendChild moves a node that already has a parent, so each call moves the stored
			// nodes into the new option elements.
			option.appendChild(e.getValue());
			session.appendChild(option);
		}

		return session;
	}
	
	private Log getLog() {
		return LogFactory.getLog(getClass());
	}
}
