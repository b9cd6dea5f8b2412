/*
 * Builds one empty DOM document whose root is an ef:server-load element, then appends each
 * database's server-load element to it as it is added. The database objects create those elements
 * against this same document, so they can be appended without being imported.
 */
package com.ef.statistics.scriptlet;

import com.ef.XMLUtils;
import com.ef.statistics.rrd.EfRRDb;
import com.ef.statistics.rrd.EfRemoteRRDb;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Gathers the server-load groups of the statistics databases under one
 * {@code <ef:server-load>} element, in the order they are added.
 */
public class StatsToXml {

    private final Document document;
    private final Element rootElem;

    public StatsToXml() {
        document = XMLUtils.emptyDocument();
        rootElem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:server-load");
        document.appendChild(rootElem);
    }

    /**
     * Adds the storage of the local server.
     */
    public void addServerLoad(EfRRDb efRRDb) {
        rootElem.appendChild(efRRDb.createServerLoadElement(document));
    }

    /**
     * Adds the CPU, memory and JVM of one server.
     */
    public void addServerLoad(EfRemoteRRDb efRemoteRRDb) {
        rootElem.appendChild(efRemoteRRDb.createServerLoadElement(document));
    }

    public Element toElement() {
        // Returns the live root, so elements added afterwards also appear under it.
        return rootElem;
    }
}
