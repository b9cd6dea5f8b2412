/*
 * Turns the discovery documents built by the server into web-service Service objects, and runs
 * services or service actions on request. Discovery goes through discoverServices, which gets a
 * document from the server and, when a service ID is given, prunes it to that service and expands
 * its embeds. sdf2Services then walks the ef:service elements of the owning document. getService
 * first parses the SDF into the shared definition store so that the file defining the service can
 * be located. Running a service trims its inputs, appends the action as an extra option, and picks
 * an output mode from the EF_OUTPUT_MODE request header, which it reports back in the
 * X-EF_OUTPUT_MODE response header.
 */
package com.raldanor.server.webservices;

import com.raldanor.common.io.NoFlushOutputStream;
import com.raldanor.common.service.ActionInfo;
import com.raldanor.common.service.SdfParsingException;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.utils.ServerUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.rpc.holders.StringHolder;
import javax.xml.transform.stream.StreamResult;

import org.apache.axis.utils.XMLUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ServiceManager {

    /*
     * value passed for the action id option when an action is run
     */

    private static final String[] ACTION_ID_VALUE = {"execute"};

    /**
     * Compared exactly against the hidden attribute, so only the literal "true" hides a service;
     * "TRUE" or "yes" leaves it visible.
     */
    private static final String TRUE = "true";

    private final RaldaNorServer server;
    private final SdfTransformer transformer;
    private final ServiceDefinitionStore store;

    ServiceManager(RaldaNorServer server, SdfTransformer transformer,
            ServiceDefinitionStore store) {

        this.server = server;
        this.transformer = transformer;
        this.store = store;
    }

    /**
     * Passes false as the flag for keeping hidden services to the server, and adds no local
     * filtering of its own.
     */
    String getRawServices(String sessionID, String sdfURL)
            throws InvalidSession, InvalidSDF, RaldaNorInternalException {

        final Node node = discoverServices(sessionID, sdfURL, null, false);
        // Serializes the whole owner document, not just the returned node.
        return XMLUtils.DocumentToString(node.getOwnerDocument());
    }

    Service[] getServices(String sessionID, String sdfURL)
            throws InvalidSession, InvalidSDF, RaldaNorInternalException {

        // Asks the server to keep hidden services, then drops those marked hidden="true" locally
        // through sdf2Services with false.
        Node node = discoverServices(sessionID, sdfURL, null, true);
        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    "(" + sdfURL + ") " + "ef:discovery Document\n"
                            + XMLUtils.DocumentToString(node.getOwnerDocument()));
        }
        return sdf2Services(node.getOwnerDocument(), sdfURL, false);
    }

    /**
     * Retrieve a service computed by the discovery
     */
    Service getService(String sessionID, String sdfURL, String serviceID,
            StringHolder rawService) throws RaldaNorInternalException,
            InvalidSession, InvalidSDF, InvalidServiceID {

        // findService resolves the file that defines the service and prunes the discovery document
        // to that service.
        Node node = findService(sessionID, sdfURL, serviceID);
        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    "(" + sdfURL + ", " + serviceID + ") "
                            + "ef:discovery Document\n"
                            + XMLUtils.DocumentToString(node.getOwnerDocument()));
        }

        // Passes true so that a hidden service can still be fetched directly by its ID.
        final Service[] services = sdf2Services(node.getOwnerDocument(),
                sdfURL, true);

        // No ef:service element is left after pruning, so the ID matched nothing in the document.
        if (services.length == 0) {
            if (getLog().isWarnEnabled()) {
                getLog().warn(
                        "Specified Service ID (" + serviceID + ") not found");
            }
            throw new InvalidServiceID(serviceID);
        }

        // The holder is only filled once a service was found, so on an exception the caller's
        // holder keeps its old value.
        rawService.value = XMLUtils.DocumentToString(node.getOwnerDocument());

        return services[0];

    }

    /**
     * With a void serviceID this returns the server's discovery node unchanged; otherwise it
     * returns the root of the pruned document.
     */
    private Node discoverServices(String sessionID, String sdfURL,
            String serviceID, boolean keepHiddenServices) throws InvalidSession,
            InvalidSDF, RaldaNorInternalException {

        Node node =
                server.discoverServices(sessionID, sdfURL, keepHiddenServices);

        if (!Utils.isVoid(serviceID)) {

            /*
             * keep only the given service
             */

            final Document prundeDocument = transformer
                    .pruneDiscoveryDocument(node.getOwnerDocument(), serviceID);
            // A null result from pruning keeps the full discovery document rather than failing.
            if (prundeDocument != null) {
                node = prundeDocument.getDocumentElement();
            }

            /*
             * resolve references
             */

            server.expandEmbeds(sessionID, sdfURL, node.getOwnerDocument(),
                    WSUtils.wsServiceId2sdfServiceId(serviceID));

        }

        return node;
    }

    /**
     * Builds one Service per ef:service element, each tagged with the same agent ID and SDF
     * string.
     */
    private Service[] sdf2Services(Document doc,
            String sdf,
            boolean keepHiddenServices) {

        // Stays empty when the document has no ef:agent element; only the first agent's id is used
        // for every service.
        String agentID = "";

        if (getLog().isDebugEnabled()) {
            getLog().debug("sdfURL (" + sdf + ")");
        }

        // getElementsByTagName matches the qualified name literally, so elements under a prefix
        // other than "ef" are not found.
        final NodeList agents = doc.getElementsByTagName("ef:agent");
        if (agents.getLength() > 0) {
            agentID = ((Element) agents.item(0)).getAttribute("id");
            if (getLog().isDebugEnabled()) {
                getLog().debug("Agent ID (" + agentID + ")");
            }
        }

        final NodeList serviceNL = doc.getElementsByTagName("ef:service");
        final int length = serviceNL.getLength();
        if (getLog().isDebugEnabled()) {
            getLog().debug("found (" + length + ") services");
        }

        final ArrayList<Service> serviceList = new ArrayList<Service>();
        for (int i = 0; i < length; i++) {

            // get the i element
            final Element serviceElem = (Element) serviceNL.item(i);
            if (keepHiddenServices
                    || !serviceElem.getAttribute("hidden").equals(TRUE)) {

                final Service service =
                        new Service(serviceElem, agentID, sdf);
                serviceList.add(service);

            }

        }

        final Service[] services =
                serviceList.toArray(new Service[serviceList.size()]);

        if (getLog().isDebugEnabled()) {
            for (Service service : services) {
                getLog().debug(service.toString());
            }
        }
        return services;
    }

    /**
     * @return the resulting document
     */
    private Node findService(String sessionID, String sdfURL, String serviceID)
            throws RaldaNorInternalException, InvalidSDF, InvalidSession,
            InvalidServiceID {

        String pathSDF = server.getPath(sdfURL, sessionID);

        // A void path means the server could not map the URL, which is reported as an invalid SDF.
        if (Utils.isVoid(pathSDF)) {
            getLog().warn("Could not get path for SDF (" + sdfURL + ")");
            throw new InvalidSDF(sdfURL);
        }

        //
        // force loading the service map (if parsing fail then
        // the catch clause return the error)
        //
        try {
            // Parsing fills the shared store, and the store lookup below needs it; a parse failure
            // is logged with its cause and reported as InvalidSDF.
            store.parseSDF(pathSDF);
        } catch (SdfParsingException spe) {
            getLog().warn("Failed to parse SDF (" + sdfURL + ")", spe);
            throw new InvalidSDF(sdfURL);
        }

        // then retrieve path of sdf file
        if (!Utils.isVoid(serviceID)) {
            ServiceInfo si = store.getService(serviceID);
            if (si == null) {
                if (getLog().isWarnEnabled()) {
                    getLog().warn(
                            "Specified Service ID (" + serviceID
                                    + ") not found");
                }
                throw new InvalidServiceID(serviceID);
            }
            // Discovery then runs against the file that declares the service, which may differ
            // from the SDF the caller named.
            pathSDF = si.getFile();
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    "serviceID: " + serviceID + ", pathSDF: " + pathSDF);
        }

        // Hidden services are kept here, so the hidden flag filter is left to sdf2Services.
        return discoverServices(sessionID, pathSDF, serviceID, true);
    }

    /**
     * run a service
     */
    Flow runService(String sessionID, String sdfURL, String serviceID,
            OptionValue[] options, StringHolder rawStatus)
            throws RaldaNorInternalException, InvalidSDF, InvalidSession,
            InvalidServiceID {

        return runServiceImpl(sessionID, sdfURL, serviceID, null, options,
                rawStatus);
    }

    /**
     * run a service action
     */
    Flow runServiceAction(String sessionID, String sdfURL, String serviceID,
            String actionID, OptionValue[] options, StringHolder rawStatus)
            throws RaldaNorInternalException, InvalidSDF, InvalidSession,
            InvalidServiceID {

        return runServiceImpl(sessionID, sdfURL, serviceID, actionID, options,
                rawStatus);
    }

    /**
     * Both public entry points land here; runService passes a null actionID, which after trimming
     * stays null and adds no action option.
     */
    private Flow runServiceImpl(String sessionID, String sdf, String serviceID,
            String actionID, OptionValue[] options, StringHolder rawStatus)
            throws RaldaNorInternalException, InvalidSDF, InvalidSession,
            InvalidServiceID {

        Node node;

        /*
         * address white spaces
         */
        sessionID = StringUtils.trim(sessionID);
        sdf = StringUtils.trim(sdf);
        serviceID = StringUtils.trim(serviceID);
        actionID = StringUtils.trim(actionID);

        /*
         * add action id to option values; the detail of the implementation is
         * handled here.
         */
        OptionValue[] values = options;
        // Builds a new array so the caller's options are untouched. For example, two options give
        // a three-element array whose last entry has the action ID as its id and "execute" as its
        // value; null options give a one-element array.
        if (!Utils.isVoid(actionID)) {
            int index = 0;
            if (options == null) {
                values = new OptionValue[1];
            } else {
                values = new OptionValue[options.length + 1];
                System.arraycopy(options, 0, values, 0, options.length);
                index = options.length;
            }
            values[index] =
                    new OptionValue(actionID, ACTION_ID_VALUE, false);
        }
        /*
         * The targetOutputMode defines the Output Mode the WS server will set
         * in the HTTP response
         */
        ActionInfo ai = ServerUtils.getActionInfo(serviceID, actionID);
        final String mode = WSUtils.getRequestResponseProvider().getRequest()
                .getHeader("EF_OUTPUT_MODE");
        if (getLog().isDebugEnabled()) {
            getLog().debug("EF_OUTPUT_MODE (" + mode + ")");
        }
        // The mode is chosen from the header value together with the service and action info.
        final ActionInfo.OutputMode om = ServerUtils.getTargetOutputMode(mode, serviceID, ai);
        /*
         * if the output mode is REST, than a stream oriented approach must be
         * actuated
         */
        if (om == ActionInfo.OutputMode.REST) {
            /*
             * Create a NoFlushOutputStream wrapper over a byte buffer
             */
            final ByteArrayOutputStream bas = new ByteArrayOutputStream();
            // The stream is written through the wrapper and its flush is forced only once below,
            // after the transform ends.
            final NoFlushOutputStream os = new NoFlushOutputStream(bas);
            /* Invoke the server method */
            node = server.runAndTransform(sdf, sessionID, serviceID,
                    values,
                    com.raldanor.common.utils.xml.XMLUtils.findMethod(ai != null ? ai.outputType() : null),
                    new StreamResult(os));
            /*
             * flush the wrapped output stream
             */
            try {
                // Must happen before the buffer is read, or buffered output could be missing from
                // the raw status; an IOException becomes an internal exception that carries only
                // its message.
                os.doFlush();
            } catch (IOException ioe) {
                throw new RaldaNorInternalException(ioe.getMessage());
            }
            /* Get the document */
            rawStatus.value = bas.toString();
        } else {
            // In every non-REST mode the raw status is the serialized result document.
            node = server.run(sdf, sessionID, serviceID, values);
            final Document document = node.getOwnerDocument();
            rawStatus.value =
                    XMLUtils.DocumentToString(document);
        }
        // The header is set only after a run returned, so a failed run throws before any header is
        // added.
        WSUtils.getRequestResponseProvider().getResponse().addHeader("X-EF_OUTPUT_MODE", om.name());
        if (getLog().isDebugEnabled()) {
            getLog().debug("set header 'X-EF_OUTPUT_MODE' to: " + om.name());
        }
        /*
         * And return the flow
         */
        final NodeList flows = ((Element) node).getElementsByTagName("ef:flow");
        if (flows.getLength() > 0)
            return WSUtils.toFlowFromFlowTag((Element) flows.item(0));
        return null;
    }
    
    /**
     * Looks up the logger on every call, keyed by the runtime class.
     */
    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

}
