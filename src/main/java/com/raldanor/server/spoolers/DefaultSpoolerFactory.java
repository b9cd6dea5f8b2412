/*
 * SpoolerFactory that builds SpoolerImpl instances in one of two ways: by reading a saved spooler
 * from an object stream, or by creating a new one from a SpoolerInfo and a user. Both paths hand
 * the new spooler the same ServiceDefinitionStore given at construction.
 */
package com.raldanor.server.spoolers;

import com.raldanor.common.User;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerFactory;
import com.raldanor.common.service.SpoolerInfo;

import java.io.IOException;
import java.io.ObjectInputStream;

public class DefaultSpoolerFactory implements SpoolerFactory {
    private final ServiceDefinitionStore serviceDefinitionStore;

    public DefaultSpoolerFactory(final ServiceDefinitionStore store) {
        this.serviceDefinitionStore = store;
    }

    /**
     * Restores a spooler from serialized data. Only the stream is null-checked here, and
     * IOException or ClassNotFoundException from reading propagate to the caller.
     */
    public Spooler create(final ObjectInputStream ois) throws IOException,
            ClassNotFoundException {
        if (ois == null) {
            throw new IllegalArgumentException("Null ObjectInputStream");
        }

        final Spooler spooler = new SpoolerImpl(serviceDefinitionStore, ois);

        return spooler;
    }

    /**
     * Only spoolerInfo must be non-null; the user is passed through unchecked.
     */
    public Spooler create(final SpoolerInfo spoolerInfo, final User user) {
        if (spoolerInfo == null) {
            throw new IllegalArgumentException("Null SpoolerInfo");
        }

        return new SpoolerImpl(serviceDefinitionStore, spoolerInfo, user);
    }
}
