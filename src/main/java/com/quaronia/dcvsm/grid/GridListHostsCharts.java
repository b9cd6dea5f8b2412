/*
 * Fetches all hosts of a DCVSM cluster as GridML, like the plain host list, then rewraps the
 * result under an ef:output element that also carries an xml-stylesheet instruction for a chart
 * view. The base class's run supplies the cluster from cluster_id and turns any exception into an
 * EFErrorException, and an empty cluster falls back to the first configured one.
 */
package com.quaronia.dcvsm.grid;

import com.ef.EfUtils;
import com.ef.XMLUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.quaronia.dcvsm.DCVSMException;
import com.quaronia.dcvsm.client.SMClient;
import com.quaronia.dcvsm.grid.gridml.GridMLMarshaller;

import java.io.IOException;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * This scriptlet produces a GridML descibing nodes list, with a chart
 * stylesheet attached.<br/>
 * <p>
 * For a description of the scriptlet input and output, see Scriptlet
 * documentation within raldanor.def file.
 *
 */
public class GridListHostsCharts extends AbstractSMGridScriptlet {

    /**
     * Constant for the scriptlet title
     */
    private static final String SCRIPTLET_TITLE = "dcvsm.grid.host.charts";

    /**
     * This class offers no constructor with an injected client factory.
     */
    public GridListHostsCharts(ScriptletEnvironment raldanor) {
        super(raldanor, "host chart", SCRIPTLET_TITLE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final Node execute(String cluster) throws EFErrorException,
            DCVSMException, JAXBException {
        if (EfUtils.isVoid(cluster)) {
            cluster = this.retrieveFirstClusterId(SCRIPTLET_TITLE);
        }
        SMClient smClient = this.getClient(cluster, SCRIPTLET_TITLE);

        JAXBElement<HostListType> jaxbElement = this.getObjectFactory()
                .createHostList(this.getAdapter().getAllHosts(smClient));

        // Obtain an XML Document from JAXBElement
        Document doc = GridMLMarshaller.jaxbElementToDocument(jaxbElement);

        // Add a custom stylesheet
        Document newDoc = XMLUtils.emptyDocument();
        Element newRoot = newDoc.createElement("ef:output");
        newDoc.appendChild(newRoot);
        // adoptNode moves the marshalled document's first child into the new document, because a
        // node owned by another document can't be appended directly.
        newRoot.appendChild(newDoc.adoptNode(doc.getFirstChild()));
        // With EF_ROOT set to R, the data reads
        // href="R/plugins/grid/lib/xsl/grid.list.hosts.chart.xsl" type="text/xsl".
        String piString = "href=\"" + getProperty("EF_ROOT") +
                "/plugins/grid/lib/xsl/grid.list.hosts.chart.xsl\" type=\"text/xsl\"";
        ProcessingInstruction piStylesheet = newDoc
                .createProcessingInstruction("xml-stylesheet", piString);
        // The instruction goes inside ef:output after the host list, not before the root element.
        newRoot.appendChild(piStylesheet);
        // The document is serialized only when debug logging is on.
        if (getLog().isDebugEnabled()) {
            try {
                getLog().debug(
                        "Document returned: " + XMLUtils.nodeToString(newDoc));
            }
            catch (TransformerException | IOException e) {
                // A serialization failure is only logged, and the document is still returned.
                getLog().error(
                        "Unable to convert into string the following document: " +
                        		newDoc,
                        e);
            }
        }
        return newDoc;
    }



}
