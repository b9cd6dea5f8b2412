/*
 * Holds a queue-list element of the grid namespace as JAXB reads it: every attribute and child
 * element is kept, so QueueParser can marshal them back out.
 */
package com.ef.grid.jobcache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * A GridML queue list, kept as the grid wrote it: its attributes and its queue elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "queue-list", namespace = "http://www.raldanor.com/2000/GRID")
public class QueueList {

	/**
	 * Any attribute of the element lands here, keyed by its qualified name.
	 */
	@XmlAnyAttribute
	private Map<QName, String> attributes = new HashMap<>();

	/**
	 * Every child element is kept as a DOM Element, whatever its name.
	 */
	@XmlAnyElement
	private List<Element> queues = new ArrayList<>();
}
