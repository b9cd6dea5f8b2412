/*
 * Shares the plumbing of the DCV Session Manager scriptlets: logging, required-property reads, and
 * broker clients obtained through an SMClientFactory, which the second constructor lets a caller
 * supply. getSessionSpooler loads and refreshes the spooler named by the
 * EF_EXPORT_SPOOLER_METADATA property, and getSessionClient takes the cluster from that spooler's
 * metadata to pick the client. Subclasses override run or runString; the defaults throw
 * UnsupportedOperationException naming the class.
 */
package com.quaronia.dcvsm;

import com.ef.AbstractScriptlet;
import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.raldanor.repository.SpoolerDetails;
import com.quaronia.dcvsm.client.SMClient;
import com.quaronia.dcvsm.client.SMClientFactory;

/**
 * Base of the DCV Session Manager scriptlets: the "dcvsm" log, required properties and the
 * broker client of a cluster. A scriptlet answers through {@link #run()} or {@link #runString()}.
 */
public abstract class AbstractSMScriptlet extends AbstractScriptlet {

    private final SMClientFactory smClientFactory;

    protected AbstractSMScriptlet(final ScriptletEnvironment raldanor) {
        this(raldanor, new SMClientFactory(raldanor));
    }

    protected AbstractSMScriptlet(final ScriptletEnvironment raldanor, final SMClientFactory smClientFactory) {
        super(raldanor);
        this.smClientFactory = smClientFactory;
    }

    protected Log getLog() {
        return raldanor().getLog(Utils.DCVSM_PLUGIN_NAME);
    }

    /**
     * @throws EFErrorException when the property is void
     */
    protected String getRequiredProperty(final String key) throws EFErrorException {
        final String value = getProperty(key);
        if (EfUtils.isVoid(value)) {
            throw new EFErrorException(Utils.DCVSM_PLUGIN_ERROR, String.format("Parameter (%s) cannot be empty.", key));
        }
        return value;
    }

    /**
     * @param title the title of the error when the cluster has no client
     * @throws EFErrorException when the cluster is not configured
     */
    protected SMClient getClient(final String cluster, final String title) throws EFErrorException {
        // The factory returns an empty Optional for an unknown or unreadable cluster, which
        // becomes an EFErrorException with the caller's title, e.g. "Unable to create a DCV
        // Session Manager client for cluster (c1)".
        return smClientFactory.getClient(cluster).orElseThrow(() -> new EFErrorException(title,
                String.format("Unable to create a DCV Session Manager client for cluster (%s)", cluster)));
    }

    /**
     * @return the interactive session whose metadata the service exports (EF_EXPORT_SPOOLER_METADATA), refreshed
     */
    protected SpoolerDetails getSessionSpooler() throws EFErrorException {
        final SpoolerDetails sessionSpooler = raldanor().getSpooler(getRequiredProperty(Utils.EF_EXPORT_SPOOLER_METADATA));
        // Refreshed before returning so that the metadata read next, such as the cluster, reflects
        // the spooler's latest state.
        sessionSpooler.refresh();
        return sessionSpooler;
    }

    /**
     * @return the client of the cluster the session's delegate session runs on
     */
    protected SMClient getSessionClient(final SpoolerDetails sessionSpooler, final String title) throws EFErrorException {
        // The cluster comes from the session's metadata, so a session whose cluster entry is wrong
        // or not configured fails with the caller's title.
        return getClient(sessionSpooler.getMetadata(Utils.INTERACTIVE_SESSION_CLUSTER_METADATA), title);
    }

    public Object run() throws Exception {
        // A subclass overrides whichever entry point it answers through; calling the other one
        // fails with this message.
        throw new UnsupportedOperationException(getClass().getName() + " has no run()");
    }

    public String runString() throws Exception {
        throw new UnsupportedOperationException(getClass().getName() + " has no runString()");
    }
}
