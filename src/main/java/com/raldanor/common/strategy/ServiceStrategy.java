package com.raldanor.common.strategy;

import com.raldanor.common.service.Service;

/**
 * Implements strategy pattern for executing RaldaNor services. The strategy
 * used depends of the service context.
 */
public interface ServiceStrategy {

    /**
     * Context name for operating system services.
     */
    public static final String OS = "os";

    /**
     * Context name for AFS services.
     */
    public static final String AFS = "afs";

    /**
     * Context name for Globus services.
     */
    public static final String GLOBUS = "globus";

    /**
     * Context name for scriptlet services.
     */
    public static final String SCRIPTLET = "script";

    /**
     * Returns the service context name.
     *
     * @return the service context name
     */
    public String getContext();

    /**
     * Executes the service.
     * @param service the service
     * @return the service
     * @throws ServiceExecuteException if the execution fails
     */
    public Service execute(Service service, boolean synchronous)
            throws ServiceExecuteException;
}
