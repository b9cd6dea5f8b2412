/*
 * Builds a GridML list of all hosts in a DCVSM cluster and returns it as a DOM document. The base
 * class's final run reads the cluster from cluster_id and converts failures into an
 * EFErrorException. An empty cluster falls back to the first configured one. A GridML adapter
 * loaded by class name fetches the hosts, or the empty adapter does when loading fails.
 */
package com.quaronia.dcvsm.grid;

import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.quaronia.dcvsm.DCVSMException;
import com.quaronia.dcvsm.client.SMClient;
import com.quaronia.dcvsm.client.SMClientFactory;
import com.quaronia.dcvsm.grid.gridml.GridMLMarshaller;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import org.w3c.dom.Node;

/**
 * This scriptlet produces a GridML descibing nodes list.<br/>
 *
 * For a description of the scriptlet input and output, see Scriptlet
 * documentation within raldanor.def file.
 *
 */
public class GridListHosts extends AbstractSMGridScriptlet {
    /**
     * Constant for the scriptlet title
     */
    private static final String SCRIPTLET_TITLE = "dcvsm.grid.list.hosts";

    public GridListHosts(ScriptletEnvironment raldanor) {
        super(raldanor, "host list", SCRIPTLET_TITLE);
    }

    /**
     * Injects a client factory but keeps the base class's default operation and scriptlet names.
     */
    public GridListHosts(ScriptletEnvironment raldanor,
            SMClientFactory smClientFactory) {
        super(raldanor, smClientFactory);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Node execute(String cluster) throws EFErrorException,
            DCVSMException, JAXBException {
        if (EfUtils.isVoid(cluster)) {
            cluster = this.retrieveFirstClusterId(SCRIPTLET_TITLE);
        }
        SMClient client = this.getClient(cluster, SCRIPTLET_TITLE);
        // The host list is wrapped in a JAXBElement so it marshals with its root element name.
        JAXBElement<HostListType> jaxbElement = this.getObjectFactory()
                .createHostList(this.getAdapter().getAllHosts(client));
        return GridMLMarshaller.jaxbElementToDocument(jaxbElement);
    }
}
