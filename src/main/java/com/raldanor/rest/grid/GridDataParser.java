/*
 * Like AbstractResponseBuilder, but the descriptor is always RestUtils.GRID_SDF and there is a
 * second failure path. An error result becomes a 400 through RestUtils.error. A RestException from
 * parse becomes a 400 "Grid Error" through RestUtils.newErrorResponse. Subclasses only supply
 * parse, which gets the uri together with the result.
 */
package com.raldanor.rest.grid;

import com.raldanor.common.utils.ServiceCallerFactory;
import com.raldanor.common.utils.Utils;
import com.raldanor.rest.RestUtils;

import java.util.Map;

import javax.ws.rs.core.Response;

import org.w3c.dom.Node;

/**
 * Runs a service of the grid plug-in ({@link RestUtils#GRID_SDF}) and answers with what
 * {@link #parse(ServiceData)} makes of its GridML: 200 with that entity, or 400 with the error of
 * the result, or with the {@link RestException} of the parse.
 */
public abstract class GridDataParser {

    /**
     * @param data the result of the grid service
     * @return the entity of the REST operation
     * @throws RestException when the result does not hold what the operation answers with
     */
    public abstract Object parse(ServiceData data) throws RestException;

    /**
     * @param uri the grid service
     * @param parameters its parameters
     * @return the response of the REST operation
     */
    public Response build(final String uri, final Map<String, String[]> parameters) {
        // The descriptor is fixed; only the service uri and its parameters vary between
        // operations.
        final Node result = ServiceCallerFactory.newCaller(Utils.expand(RestUtils.GRID_SDF), uri).execute(parameters).getResult();
        if (RestUtils.containsErrors(result)) {
            RestUtils.log().error(String.format("%s gave an error:\n%s", uri, RestUtils.safeNodeToString(result)));
            return Response.status(Response.Status.BAD_REQUEST).entity(RestUtils.error(result)).build();
        }
        try {
            // Only RestException is caught; runtime exceptions from parse propagate out of build.
            return Response.ok(parse(new ServiceData(uri, result))).build();
        } catch (final RestException exc) {
            // Only the message is logged here, not the result document.
            RestUtils.log().error(String.format("%s: %s", uri, exc.getMessage()));
            return RestUtils.newErrorResponse(uri, exc.getMessage(), "Grid Error", Response.Status.BAD_REQUEST);
        }
    }
}
