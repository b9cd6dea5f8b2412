package com.quaronia.dcvsm.grid;

import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.quaronia.dcvsm.AbstractSMScriptlet;
import com.quaronia.dcvsm.DCVSMException;
import com.quaronia.dcvsm.client.SMClientFactory;
import com.quaronia.dcvsm.grid.gridml.GridMLAdapter;

import javax.xml.bind.JAXBException;

import org.w3c.dom.Node;

/**
 * Base class for Grid related scriptlets that e.g. need an adapter for DCV SM
 * GridML
 */
public abstract class AbstractSMGridScriptlet extends AbstractSMScriptlet {

    /**
     * Property naming the GridMLAdapter class that getAdapter() loads.
     */
    private static final String GRIDML_ADAPTER_CLASS = "gridml_adapter_class";

    private static final String CLUSTER_ID_PARAM = "cluster_id";

    /**
     * The "abstract" defaults below stay in place only when the package-private constructor is
     * used.
     */
    private String operationName = "abstract";

    private String scriptletName = "grid.dcvsm.abstract";

    /**
     * @param raldanor Raldanor scriptlet environment, auto-injected by
     *            raldanor
     * @param operationName the name of the performed operation, mainly for
     *            logging purposes
     * @param scriptletName the name of the scriptlet, mainly for logging
     *            purposes
     */
    public AbstractSMGridScriptlet(ScriptletEnvironment raldanor, String operationName, String scriptletName) {
        super(raldanor);
        this.operationName = operationName;
        this.scriptletName = scriptletName;
    }

    /**
     * Leaves operationName and scriptletName at their "abstract" defaults, so log and error texts
     * from run() will say "abstract".
     */
    AbstractSMGridScriptlet(ScriptletEnvironment raldanor, SMClientFactory smClientFactory) {
        super(raldanor, smClientFactory);
    }

    protected String getOperationName() {
        return operationName;
    }

    protected String getScriptletName() {
        return scriptletName;
    }

    /**
     * @return the {@link ObjectFactory} for the {@link GridML} adapter creation
     */
    protected final ObjectFactory getObjectFactory() {
        // Returns a new factory on every call; nothing is cached.
        return new ObjectFactory();
    }

    /**
     * Method to return a grid adapter to convert the object view to {@link GridML}
     * data model, specified in property gridml_adapter_class
     *
     * @return the specified adapter
     */
    protected final GridMLAdapter getAdapter() {
        String className = getProperty(GRIDML_ADAPTER_CLASS);
        getLog().debug("Trying to create an " + className + " instance as specified in "
            + GRIDML_ADAPTER_CLASS + " property.");
        GridMLAdapter newAdapter;
        try {
            // The class is loaded through this scriptlet's own class loader and must have a public
            // constructor taking a ScriptletEnvironment.
            Class<?> clazz = getClass().getClassLoader().loadClass(className);
            newAdapter = (GridMLAdapter) clazz.getConstructor(ScriptletEnvironment.class).newInstance(raldanor());
        } catch (Exception e) {
            getLog().error("Exception caught while trying to create GridMLAdapter " + className, e);
            newAdapter = new EmptyGridMLAdapter(raldanor());
        }
        getLog().debug("Using adapter class " + newAdapter.getClass().getName());
        return newAdapter;
    }

    /**
     * Runs the scriptlet
     *
     * @return the namespace declaration with the scriptlet result as DOM
     *         {@link Node}
     * @throws Exception
     *             if anything goes wrong during retrieval
     */
    public final Node run() throws Exception {
        getLog().debug(getScriptletName() + " called");
        // run() takes the cluster from "cluster_id", while runString() reads "cluster".
        String cluster = getProperty(CLUSTER_ID_PARAM);
        try {
            return execute(cluster);
        } catch (Exception e) {
            // Every exception is wrapped, including the UnsupportedOperationException from an
            // execute() that was not overridden.
            throw buildException(cluster, e);
        }
    }

    /**
     * Runs the scriptlet and returns a string
     *
     * @return the namespace declaration with the scriptlet result as DOM {@link String}
     * @throws Exception
     *             if anything goes wrong during retrieval
     */
    public final String runString() throws Exception {
        getLog().debug(getScriptletName() + " called");
        String cluster = getProperty("cluster");
        try {
            return executeString(cluster);
        } catch (Exception e) {
            throw buildException(cluster, e);
        }
    }

    /**
     * A null cluster is printed as "null" in both the log and the error texts.
     */
    private EFErrorException buildException(String cluster, Exception e) {
        String operationName = getOperationName();
        getLog().error("Unable to get " + operationName + " for cluster " + cluster + ": " + e.getMessage(), e);
        return new EFErrorException("DcvSM: Unable to get " + operationName + " for cluster " + cluster,
                "Error during retrieval of " + operationName + " for cluster " + cluster,
                "Operation failed with exception " + e.getMessage());
    }

    /**
     * Retrieves the operation result as a {@link Node}. Needs to be
     * implemented individually
     *
     * @param cluster the cluster ID as string
     * @return the resulting {@link Node}
     * @throws EFErrorException be thrown in case of EF relevant exceptions
     * @throws DCVSMException be thrown in case of a failure in the SM SDK
     * @throws JAXBException in case of a general JAXB/XML error
     */
    protected Node execute(String cluster) throws EFErrorException, DCVSMException, JAXBException {
        // Subclasses override whichever of execute/executeString matches the entry point they are
        // called through.
        throw new UnsupportedOperationException("Implement execute method in your child class");
    }

    /**
     * Retrieves the operation result as a DOM {@link String}. Needs to be
     * implemented individually
     *
     * @param cluster the cluster ID as string
     * @return the resulting DOM {@link String}
     * @throws EFErrorException be thrown in case of EF relevant exceptions
     */
    protected String executeString(String cluster) throws EFErrorException {
        throw new UnsupportedOperationException("Implement executeString method in your child class");
    }

    protected String retrieveFirstClusterId(String scriptletTitle) throws EFErrorException {
        String confClusterIds = getProperty("DCVSM_CLUSTER_IDS");
        // split drops trailing empty strings, so "," yields no elements and the error below is
        // thrown. "c1, c2" yields "c1". Ids are not trimmed.
        String[] clusters = confClusterIds.split(",");
        if (clusters.length > 0) {
            getLog().debug("Returning cluster " + clusters[0]);
            return clusters[0];
        }
        throw new EFErrorException(scriptletTitle, "No clusters configured for DCVSM");
    }

}
