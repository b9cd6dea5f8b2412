/*
 * Base for REST operations. build expands the descriptor, runs the service through
 * ServiceCallerFactory and checks the result with RestUtils.containsErrors before the subclass
 * sees it, so buildEntity only ever gets results without errors. An error result is logged in full
 * and answered as 400 with the body RestUtils.error builds.
 */
package com.raldanor.rest;

import com.raldanor.common.utils.ServiceCallerFactory;
import com.raldanor.common.utils.Utils;

import java.util.Map;

import javax.ws.rs.core.Response;

import org.w3c.dom.Node;

/**
 * Runs a service for a REST operation and answers with what the subclass builds from its result:
 * 200 with that entity, or 400 with the {@link RestError} of the ef:error the result holds.
 */
public abstract class AbstractResponseBuilder {

    /**
     * @param sdf the descriptor of the service (it may name ${EF_ROOT})
     * @param uri the service
     * @param parameters the parameters of the run
     * @return the response of the REST operation
     */
    public Response build(final String sdf, final String uri, final Map<String, String[]> parameters) {
        // Utils.expand resolves variables such as ${EF_ROOT} before the caller is created.
        // Exceptions thrown by the call are not caught here and reach the caller of build.
        final Node result = ServiceCallerFactory.newCaller(Utils.expand(sdf), uri).execute(parameters).getResult();
        if (RestUtils.containsErrors(result)) {
            RestUtils.log().error(String.format("%s gave an error:\n%s", uri, RestUtils.safeNodeToString(result)));
            // Nothing reaches buildEntity on this path.
            return Response.status(Response.Status.BAD_REQUEST).entity(RestUtils.error(result)).build();
        }
        return Response.ok(buildEntity(result)).build();
    }

    /**
     * @param result the result of the service, without errors
     * @return the entity the REST operation answers with
     */
    protected abstract Object buildEntity(Node result);
}
