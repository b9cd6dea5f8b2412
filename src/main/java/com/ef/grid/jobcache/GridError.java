/*
 * The public constructor captures an EFError as XML with the current time and marks it valid.
 * getEfError parses that XML back into a new EFError on each call, and toString depends on it.
 */
package com.ef.grid.jobcache;

import com.ef.EFError;
import com.ef.XMLUtils;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * The error a grid (and cluster) answered with, as kept in GRID_ERRORS: the ef:error XML, when it
 * was recorded and whether it still stands (a later successful listing invalidates it).
 */
public class GridError {

	private final String grid;
	private final String cluster;
	private final String errorXml;
	private final long timestamp;
	private final boolean valid;

	/**
	 * A new, valid error recorded now.
	 */
	public GridError(EFError efError, String grid, String cluster) {
		// Kept as text rather than as the EFError; the timestamp is in milliseconds since the
		// epoch.
		this(grid, cluster, efError.toXMLString(), System.currentTimeMillis(), true);
	}

	/**
	 * A row of GRID_ERRORS.
	 */
	private GridError(String grid, String cluster, String errorXml, long timestamp, boolean valid) {
		this.grid = grid;
		// Same null-to-empty rule as GridClusterPair, so a grid-wide error has cluster "".
		this.cluster = (cluster == null) ? "" : cluster;
		this.errorXml = errorXml;
		this.timestamp = timestamp;
		this.valid = valid;
	}

	/**
	 * @return the error read back from its XML
	 */
	public EFError getEfError() {
		try {
			return new EFError(XMLUtils.parseAsDocument(errorXml).getDocumentElement());
		} catch (SAXException | IOException e) {
			// Rethrown unchecked so that callers, toString among them, need not declare the parse
			// exceptions.
			throw new IllegalStateException("Unreadable grid error: " + errorXml, e);
		}
	}

	@Override
	public String toString() {
		// Parses the stored XML to print it, so an unreadable XML makes toString throw
		// IllegalStateException.
		return String.format("gridError ( grid(%s), cluster(%s), valid(%s), timestamp(%d), error(%s) )",
				grid, cluster, valid, timestamp, getEfError());
	}
}
