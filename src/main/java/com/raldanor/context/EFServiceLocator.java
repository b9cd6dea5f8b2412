/*
 * Builds a PicoContainer whose only registration maps SourceFactory to DefaultSourceFactory, and
 * hands it to PicoLocator. Code outside the web container that locates a SourceFactory therefore
 * gets a DefaultSourceFactory created by the container.
 */
package com.raldanor.context;

import com.raldanor.common.utils.sources.DefaultSourceFactory;
import com.raldanor.common.utils.sources.SourceFactory;
import com.raldanor.server.pico.PicoLocator;

import org.picocontainer.MutablePicoContainer;
import org.picocontainer.defaults.DefaultPicoContainer;

/**
 * Service locator for code running outside the web container, such as the Ant tasks. Its container
 * holds the stand-alone components that code locates through Utils.locate.
 */
public class EFServiceLocator extends PicoLocator {

    public EFServiceLocator() {
        // compose is static because it has to run before the superclass constructor is called.
        super(compose());
    }

    private static MutablePicoContainer compose() {
        // Each locator gets a new container of its own, so instances share no components.
        final MutablePicoContainer container = new DefaultPicoContainer();
        // located by the license file loading (LicenseUtil.getSourceFactory)
        container.registerComponentImplementation(SourceFactory.class, DefaultSourceFactory.class);
        return container;
    }

}
