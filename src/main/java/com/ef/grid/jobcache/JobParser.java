/*
 * Turns grid service output into Job objects. The String form parses the text. The Node form
 * rejects any ef:error, finds the first GRID job-list at any depth and unmarshals each direct GRID
 * job child with JAXB, stamping it with the list's cluster, its own serialized XML and one shared
 * read time. It also writes the list's rebuilt start tag into the caller's StringBuilder,
 * replacing its content. setStatus keeps a job's status field and its stored GridML in step.
 */
package com.ef.grid.jobcache;

import com.ef.EFError;
import com.ef.XMLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.TransformerException;

import org.owasp.encoder.Encode;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads the jobs of a GridML job list:
 * <pre>
 * &lt;grid:job-list type="lsf" cluster="c1" xmlns:grid="http://www.raldanor.com/2000/GRID"&gt;
 *   &lt;grid:job id="12" type="lsf" array-id="" index="0"&gt;
 *     &lt;grid:status ef="Running"&gt;RUN&lt;/grid:status&gt; ...
 *   &lt;/grid:job&gt;
 * &lt;/grid:job-list&gt;
 * </pre>
 * Each job keeps its own GridML, the cluster of the list and the time it was read.
 */
public final class JobParser {

	private static final String GRID_OUTPUT_ERROR = "Grid output error";

	/**
	 * Built on first use by getContext and then shared; a JAXBContext may be used by several
	 * threads, unlike an Unmarshaller, which each parse creates for itself.
	 */
	private static JAXBContext jaxbContext;

	private JobParser() {
	}

	/**
	 * @param gridml the GridML text
	 * @param joblistRoot receives the start tag of the job list, self-closed when it holds no job
	 * @return the jobs of the list
	 * @throws GridParseErrorException if the text is not XML, holds an ef:error or no job list
	 * @throws JobcacheException if the jobs cannot be read
	 */
	public static List<Job> parse(String gridml, StringBuilder joblistRoot) throws JobcacheException, GridParseErrorException {
		final Node document;
		try {
			// A malformed text is turned into a GridParseErrorException, so it reaches callers in
			// the same form as an ef:error in the output.
			document = XMLUtils.parseAsDocument(gridml);
		} catch (SAXException | IOException e) {
			throw new GridParseErrorException(new EFError(GRID_OUTPUT_ERROR, "Malformed GridML: " + e.getMessage()));
		}
		return parse(document, joblistRoot);
	}

	/**
	 * @param output the output of a grid service, holding the job list
	 * @param joblistRoot receives the start tag of the job list, self-closed when it holds no job
	 * @return the jobs of the list
	 * @throws GridParseErrorException if the output holds an ef:error or no job list
	 * @throws JobcacheException if the jobs cannot be read
	 */
	public static List<Job> parse(Node output, StringBuilder joblistRoot) throws JobcacheException, GridParseErrorException {
		// Checked before the list, so an output holding both an ef:error and jobs is still an
		// error.
		final Element error = XMLUtils.getFirstElementByTagName(output, "ef:error");
		if (error != null) {
			throw new GridParseErrorException(new EFError(error));
		}
		// Matched by namespace and local name, so any prefix works; only the first list found
		// depth-first is read.
		final Element joblist = findGridElement(output, "job-list");
		if (joblist == null) {
			throw new GridParseErrorException(new EFError(GRID_OUTPUT_ERROR, "No GridML job list in the grid output"));
		}

		final List<Job> jobs = new ArrayList<>();
		final long now = System.currentTimeMillis();
		try {
			final Unmarshaller unmarshaller = getContext().createUnmarshaller();
			// Only direct children are visited; text, comments and deeper elements are skipped.
			for (Node node = joblist.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (isGridElement(node, "job")) {
					// Unmarshalling with a declared type reads the element as a Job whatever its
					// tag, so the check above is what limits it to job elements.
					final Job job = unmarshaller.unmarshal(node, Job.class).getValue();
					// DOM getAttribute gives "" when the list has no cluster attribute, the same
					// empty cluster GridClusterPair uses for the grid as a whole.
					job.setClusterId(joblist.getAttribute("cluster"));
					job.setGridML(XMLUtils.nodeToString(node));
					job.setTimestamp(now);
					jobs.add(job);
				}
			}
		} catch (JAXBException | TransformerException | IOException e) {
			// Any failure aborts the whole list; no partial result is returned and the builder is
			// left untouched.
			throw new JobcacheException("Error reading GridML jobs: " + e.getMessage(), e);
		}

		// Cleared first, so a reused builder holds only this list's tag.
		joblistRoot.setLength(0);
		joblistRoot.append('<').append(joblist.getTagName());
		final NamedNodeMap attributes = joblist.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			final Attr attribute = (Attr) attributes.item(i);
			// Values are escaped for an XML attribute, so a cluster name holding a quote or
			// ampersand keeps the tag well formed; names are written as they are.
			joblistRoot.append(String.format(" %s=\"%s\"", attribute.getName(), Encode.forXmlAttribute(attribute.getValue())));
		}
		// the namespace may have been declared above the list
		final String declaration = joblist.getPrefix() == null ? "xmlns" : "xmlns:" + joblist.getPrefix();
		if (!joblist.hasAttribute(declaration)) {
			joblistRoot.append(String.format(" %s=\"%s\"", declaration, XMLUtils.GRID_NAMESPACE));
		}
		// An empty list from the example above gives <grid:job-list type="lsf" cluster="c1"
		// xmlns:grid="..."/>; otherwise only the start tag is given.
		joblistRoot.append(jobs.isEmpty() ? "/>" : ">");
		return jobs;
	}

	/**
	 * Sets the EF status of the job, in its GridML too.
	 */
	public static void setStatus(Job job, String status) {
		// Set before parsing, so the field keeps the new status even when the GridML is unreadable
		// and the call throws.
		job.setStatus(status);
		try {
			final Element gridml = XMLUtils.parseAsDocument(job.getGridML()).getDocumentElement();
			// Searched at any depth below the job; without a GRID status element only the field
			// changes.
			final Element statusElement = findGridElement(gridml, "status");
			if (statusElement != null) {
				statusElement.setAttribute("ef", status);
				job.setGridML(XMLUtils.nodeToString(gridml));
			}
		} catch (SAXException | IOException | TransformerException e) {
			throw new IllegalArgumentException("Unreadable GridML of " + job + ": " + e.getMessage(), e);
		}
	}

	/**
	 * @return the first GRID element of that name at or below the node
	 */
	static Element findGridElement(Node node, String localName) {
		// Depth-first pre-order: the node itself, then each child's whole subtree in document
		// order.
		if (isGridElement(node, localName)) {
			return (Element) node;
		}
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			final Element found = findGridElement(child, localName);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static boolean isGridElement(Node node, String localName) {
		// Relies on namespace information: for a node without it, getLocalName gives null and the
		// match fails.
		return node.getNodeType() == Node.ELEMENT_NODE && XMLUtils.GRID_NAMESPACE.equals(node.getNamespaceURI())
				&& localName.equals(node.getLocalName());
	}

	/**
	 * synchronized so concurrent first calls build only one context.
	 */
	private static synchronized JAXBContext getContext() throws JAXBException {
		if (jaxbContext == null) {
			jaxbContext = JAXBContext.newInstance(Job.class);
		}
		return jaxbContext;
	}
}
