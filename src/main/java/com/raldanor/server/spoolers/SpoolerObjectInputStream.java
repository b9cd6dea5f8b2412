/*
 * Hooks the reading of class descriptors. A descriptor naming AgentInfoImpl with the old serial
 * version is swapped for the local descriptor of a substitute class, so the object is rebuilt as
 * that class. Every other descriptor passes through unchanged.
 */
package com.raldanor.server.spoolers;

import com.raldanor.server.services.AgentInfoImpl;
import com.raldanor.server.services.OldAgentInfoImpl;
import com.raldanor.server.services.OldAgentInfoImplSvn6543;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads spooler repository files. Files written by older versions hold agent infos of an older
 * AgentInfoImpl (serial version OldAgentInfoImpl.SUID); these are read as OldAgentInfoImpl, or as
 * OldAgentInfoImplSvn6543 when they carry its portAsString field, and SpoolerImpl converts them.
 */
public class SpoolerObjectInputStream extends ObjectInputStream {

    public SpoolerObjectInputStream(final InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
        final ObjectStreamClass descriptor = super.readClassDescriptor();
        if (AgentInfoImpl.class.getName().equals(descriptor.getName())
                && descriptor.getSerialVersionUID() == OldAgentInfoImpl.SUID) {
            // The stream's field list picks the substitute: a portAsString field selects
            // OldAgentInfoImplSvn6543. lookup returns the local class's descriptor, against which
            // the stream's field values are then matched.
            return ObjectStreamClass.lookup(descriptor.getField("portAsString") != null
                    ? OldAgentInfoImplSvn6543.class : OldAgentInfoImpl.class);
        }
        return descriptor;
    }
}
