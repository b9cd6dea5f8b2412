package com.quaronia.dcvsm.grid;

import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.quaronia.dcvsm.AbstractSMScriptlet;
import com.quaronia.dcvsm.DCVSMException;
import com.quaronia.dcvsm.client.SMClientFactory;
import com.quaronia.dcvsm.grid.gridml.GridMLAdapter;

import java.lang.reflect.Constructor;

import javax.xml.bind.JAXBException;

import org.w3c.dom.Node;

/**
 * Abstract GRID Connector SM scriptlet.<br/>
 * It implements all the common logic among GRID scriptlets. In order to reuse
 * this logic, subclass AbstractSMGridScriptlet and call the constructor with
 * specific message to display in case of errors.<br/>
 * To change the format of the GRID IaML, specialize the adapter method.
 *
 */
public abstract class AbstractSMGridScriptlet extends AbstractSMScriptlet {
    /**
     * Constant field holding the name of the property to override to specialize
     * the GridMLAdapter class.
     */
    private static final String GRIDML_ADAPTER_CLASS = "gridml_adapter_class";

    /**
     * Constant field holding property constant for Cluster-Id associated with
     * the current GRID invocation
     */
    private static final String CLUSTER_ID_PARAM = "cluster_id";

    /**
     * Operation currently executing
     */
    private String operationName = "abstract";

    /**
     * Scriptlet currently executing
     */
    private String scriptletName = "grid.dcvsm.abstract";

    /**
     * The names given here appear in debug logs and in the messages built by buildException.
     */
    public AbstractSMGridScriptlet(ScriptletEnvironment raldanor,
            String operationName, String scriptletName) {
        super(raldanor);
        this.operationName = operationName;
        this.scriptletName = scriptletName;
    }

    /**
     * This constructor keeps the default names, so messages then read "abstract" and
     * "grid.dcvsm.abstract".
     */
    AbstractSMGridScriptlet(ScriptletEnvironment raldanor,
            SMClientFactory smClientFactory) {
        super(raldanor, smClientFactory);
    }

    /**
     * Utility to log successful and error exception
     *
     * @return the text describing the operation performed
     *
     */
    protected String getOperationName() {
        return this.operationName;
    }

    /**
     * Utility to log successful/error exception
     *
     * @return the text describing the scriptlet performed
     *
     */
    protected String getScriptletName() {
        return this.scriptletName;
    }

    /**
     * Utility to create the GridML object factory
     *
     * @return the Object factory
     *
     */
    final protected ObjectFactory getObjectFactory() {
        // A new factory is made on each call. It is the ObjectFactory of this package, not the
        // delegate one.
        return new ObjectFactory();
    }

    /**
     * Creates the GridML Adapter to convert data from DCV API to GridML.<br/>
     * The adapter used depends on the configuration provided within Plugin .def
     * file. Specify the property gridml_adapter_class and provide the instance
     * of GridMLAdapter class name to be used.<br/>
     * If no adapter is specified or the desired adapter cannot be instantiated,
     * a no operation adapter is returned, returning only empty values.
     *
     * @return a GridML Adapter
     */
    final protected GridMLAdapter getAdapter() {
        // The named class must implement GridMLAdapter and have a public constructor taking a
        // ScriptletEnvironment. It is loaded again by reflection on every call.
        String className = getProperty(GRIDML_ADAPTER_CLASS);
        this.getLog().info("Trying to create an " + className
                + " instance as specified in " + GRIDML_ADAPTER_CLASS
                + " property.");
        GridMLAdapter newAdapter = null;
        try {
            // Look the adapter up through this class's class loader
            Class<?> clazz = this.getClass().getClassLoader()
                    .loadClass(className);
            Constructor<?> cons = clazz
                    .getConstructor(ScriptletEnvironment.class);
            newAdapter = (GridMLAdapter) cons.newInstance(raldanor());
        }
        catch (Exception e) {
            // Any failure is logged and replaced by the empty adapter: a missing class, no
            // matching constructor, a throwing constructor, or a class of the wrong type. Callers
            // therefore always get an adapter, and get empty host lists instead of an error.
            this.getLog().error(
                    "Exception caught while trying to create GridMLAdapter " +
                            className, e);
            newAdapter = new EmptyGridMLAdapter(raldanor());
        }
        this.getLog().info(
                "Using adapter class " + newAdapter.getClass().getName());
        return newAdapter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Node run() throws Exception {
        getLog().debug(getScriptletName() + " called");
        // run reads the cluster from cluster_id, while runString below reads "cluster".
        String cluster = getProperty(CLUSTER_ID_PARAM);
        try {
            return this.execute(cluster);
        }
        catch (Exception e) {
            // Every failure, including an EFErrorException already thrown by execute, is wrapped
            // in a new EFErrorException naming the operation and cluster.
            throw this.buildException(cluster, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String runString() throws Exception {
        getLog().debug(getScriptletName() + " called");
        // Reads the "cluster" property, not cluster_id as run does.
        String cluster = getProperty("cluster");
        try {
            return this.executeString(cluster);
        }
        catch (Exception ex) {
            throw buildException(cluster, ex);
        }
    }

    /**
     * The cluster may be null and then shows as "null" in the messages. The cause's message is
     * repeated, but the cause itself is only logged.
     */
    private EFErrorException buildException(String cluster, Exception e) {
        String operationName = this.getOperationName();
        getLog().error(
                "Unable to get " + operationName + " for cluster " + cluster +
                        ": " + e.getMessage(), e);
        return new EFErrorException(
                "DcvSM: Unable to get " + operationName + " for cluster " +
                        cluster,
                "Error during retrieval of " +
                        operationName + " for cluster " + cluster,
                "Operation failed with exception " + e.getMessage());
    }

    /**
     * A must override method to execute the client opertion performed by the
     * scriptlet.
     *
     * @param cluster
     *            cluster specified as parameter by the caller
     * @return a XML Node, representing the data returned by the client
     *
     * @throws EFErrorException
     * @throws DCVSMException
     * @throws JAXBException
     */
    protected Node execute(String cluster)
            throws EFErrorException, DCVSMException, JAXBException {
        // Reached when a subclass called through run does not override execute. run then wraps
        // this into an EFErrorException.
        throw new UnsupportedOperationException(
                "Implement execute method in your child class");
    }

    /**
     * A must override method to execute the client operation performed by the
     * scriptlet.
     *
     * @param cluster
     *            cluster specified as parameter by the caller
     * @return a String, represented by the data returned by the client
     *
     * @throws EFErrorException
     */
    protected String executeString(String cluster)
            throws EFErrorException {
        throw new UnsupportedOperationException(
                "Implement executeString method in your child class");
    }

    /**
     * Utility to retrieve first cluster configured in grid
     *
     * @param scriptletTitle
     *            title of the scriptlet calling the method
     * @return a String with first cluster identifier
     * @throws EFErrorException
     *             if no cluster is configured
     */
    protected String retrieveFirstClusterId(String scriptletTitle)
            throws EFErrorException {
        String confClusterIds = getProperty("DCVSM_CLUSTER_IDS");
        // split drops trailing empty strings and does not trim. "c1,c2" returns "c1" and an empty
        // value returns "". A value of only commas gives no entries and reaches the exception
        // below.
        String[] clusters = confClusterIds.split(",");
        if (clusters.length > 0) {
            getLog().debug("Returning cluster " + clusters[0]);
            return clusters[0];
        }

        throw new EFErrorException(scriptletTitle,
                "No clusters configured for DCVSM");
    }

}
