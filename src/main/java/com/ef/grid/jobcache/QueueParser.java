/*
 * Turns grid output into a QueueList and back. Text is first parsed to a DOM document. The DOM
 * path then rejects an ef:error or a missing queue list, and hands only the queue-list element to
 * JAXB. Both directions share one JAXBContext, made lazily under a lock on first use.
 */
package com.ef.grid.jobcache;

import com.ef.EFError;
import com.ef.XMLUtils;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads and writes GridML queue lists (grid:queue-list).
 */
public final class QueueParser {

	private static final String GRID_OUTPUT_ERROR = "Grid output error";

	/**
	 * Built once by getContext and reused, since every unmarshaller and marshaller here comes from
	 * it.
	 */
	private static JAXBContext jaxbContext;

	private QueueParser() {
	}

	/**
	 * @throws GridParseErrorException if the text is not XML, holds an ef:error or no queue list
	 */
	public static QueueList parse(String gridml) throws JobcacheException, GridParseErrorException {
		final Node document;
		try {
			document = XMLUtils.parseAsDocument(gridml);
		} catch (SAXException | IOException e) {
			// A parse failure becomes a grid parse error, not a JobcacheException, so malformed
			// text reaches callers the same way as an ef:error reply.
			throw new GridParseErrorException(new EFError(GRID_OUTPUT_ERROR, "Malformed GridML: " + e.getMessage()));
		}
		return parse(document);
	}

	/**
	 * @throws GridParseErrorException if the output holds an ef:error or no queue list
	 */
	public static QueueList parse(Node output) throws JobcacheException, GridParseErrorException {
		// The ef:error check comes first, so an error reply wins even when a queue list is also
		// present.
		final Element error = XMLUtils.getFirstElementByTagName(output, "ef:error");
		if (error != null) {
			throw new GridParseErrorException(new EFError(error));
		}
		final Element queuelist = JobParser.findGridElement(output, "queue-list");
		if (queuelist == null) {
			throw new GridParseErrorException(new EFError(GRID_OUTPUT_ERROR, "No GridML queue list in the grid output"));
		}
		try {
			// Unmarshalling the element with the declared type binds it whatever its parent is; a
			// JAXB failure is rethrown as JobcacheException with its cause.
			return getContext().createUnmarshaller().unmarshal(queuelist, QueueList.class).getValue();
		} catch (JAXBException e) {
			throw new JobcacheException("Error reading GridML queues: " + e.getMessage(), e);
		}
	}

	/**
	 * @return the queue list as GridML, without XML declaration
	 */
	public static String marshal(QueueList queuelist) throws JobcacheException {
		try {
			final Marshaller marshaller = getContext().createMarshaller();
			// JAXB_FRAGMENT leaves out the XML declaration, so the result can go inside another
			// document.
			marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
			final StringWriter writer = new StringWriter();
			marshaller.marshal(queuelist, writer);
			return writer.toString();
		} catch (JAXBException e) {
			throw new JobcacheException("Error writing GridML queues: " + e.getMessage(), e);
		}
	}

	/**
	 * Synchronized so that concurrent first calls create only one context.
	 */
	private static synchronized JAXBContext getContext() throws JAXBException {
		if (jaxbContext == null) {
			jaxbContext = JAXBContext.newInstance(QueueList.class);
		}
		return jaxbContext;
	}
}
