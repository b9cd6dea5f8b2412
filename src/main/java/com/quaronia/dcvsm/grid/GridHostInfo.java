/*
 * Builds a GridML host list for a single host of a DCVSM cluster and returns it as a DOM document.
 * The base class's final run supplies the cluster from the cluster_id property and turns any
 * exception into an EFErrorException. The adapter comes from the gridml_adapter_class property; if
 * it can't be created, the empty adapter returns an empty host list.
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
 * Scriptlet to retrieve information for a single DCV GridMLAdapter host.<br/>
 * For a description of the scriptlet input and output, see Scriptlet
 * documentation within raldanor.def file.
 *
 */
public class GridHostInfo extends AbstractSMGridScriptlet {

    /**
     * Constant for the scriptlet title
     */
    private static final String SCRIPTLET_TITLE = "dcvsm.grid.host.info";

    public GridHostInfo(ScriptletEnvironment raldanor) {
        super(raldanor, "host info", SCRIPTLET_TITLE);
    }

    /**
     * Takes an injected client factory, but leaves the base class's default operation and
     * scriptlet names in place.
     */
    public GridHostInfo(ScriptletEnvironment raldanor,
            SMClientFactory smClientFactory) {
        super(raldanor, smClientFactory);
    }

    @Override
    protected final Node execute(String cluster) throws EFErrorException,
            DCVSMException, JAXBException {
        // Read before the cluster is resolved and passed to the adapter unchanged; the empty
        // adapter ignores it.
        String host = this.getProperty("host");

        // An empty cluster falls back to the first entry of DCVSM_CLUSTER_IDS.
        if (EfUtils.isVoid(cluster)) {
            cluster = this.retrieveFirstClusterId(SCRIPTLET_TITLE);
        }
        SMClient smClient = this.getClient(cluster, SCRIPTLET_TITLE);

        // The adapter is looked up again on every call.
        JAXBElement<HostListType> jaxbElement = this.getObjectFactory()
                .createHostList(this.getAdapter().getHostInfo(smClient, host));

        return GridMLMarshaller.jaxbElementToDocument(jaxbElement);
    }

}
