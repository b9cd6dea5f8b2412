package com.quaronia.dcvsm.grid;

import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.quaronia.dcvsm.client.SMClient;
import com.quaronia.dcvsm.grid.gridml.GridMLAdapter;

/**
 * Empty implementation of GridMLAdapter.<br/>
 * Used as fallback when the configured adapter cannot be created.
 */
public class EmptyGridMLAdapter implements GridMLAdapter {

    /**
     * Empty constructor
     *
     * @param raldanor
     *            ScriptletEnvironment to gather internal raldanor objects
     */
    public EmptyGridMLAdapter(ScriptletEnvironment raldanor) {
        // EMPTY CONSTRUCTOR
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final HostListType getAllHosts(SMClient smClient)
            throws EFErrorException {
        // Returns a host-list with no hosts and no type or cluster attributes, whatever the client
        // holds.
        return new HostListType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final HostListType getHostInfo(SMClient smClient, String host)
            throws EFErrorException {
        // smClient and host are ignored, so the result is always empty.
        new HostListType();
        // WHEN CALLED, WE ALWAYS RETURN EMPTY
        return new HostListType();
    }

}
