package com.raldanor.server.webservices.axis;

import com.raldanor.common.utils.log.LogFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogConfigurationException;
import org.apache.commons.logging.impl.LogFactoryImpl;

/**
 * an enhanced version of the default axis commons logging implementation that uses the apache commons logging
 * implemented by RaldaNor.
 */
public class EfWebServiceLogFactory extends LogFactoryImpl {

    @Override
    public void release() {
        // Releases the RaldaNor loggers before the commons-logging state.
        LogFactory.release();
        super.release();
    }

    /**
     * {@inheritDoc} creates a new enhanced commons logging logger
     */
    @Override
    protected Log newInstance(final String name) throws LogConfigurationException {
        // Each logger wraps the RaldaNor logger of the same name.
        return new EfWebServiceLog(LogFactory.getLog(name));
    }
}
