/*
 * Serves administrator-only REST endpoints under /monitor that list logged-in sessions,
 * force-log-out every session of a named user, and summarise license usage. Each handler reads the
 * caller from ContextUtils, authorizes them, then queries the session manager or license manager,
 * which are looked up through Utils.locate on every call rather than held in fields. Session and
 * license data come back as XML elements and are mapped into Session and License objects for the
 * JSON response. The users and logout endpoints authorize by catching
 * UnauthorizedOperationException, while licenses uses a boolean ACL check; a failed check becomes
 * a 401 error response in both styles.
 */
package com.raldanor.rest.monitor;

import com.raldanor.acl.ApplyACLInfo;
import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.AuthorizationManager;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.license.SessionDetails;
import com.raldanor.common.license.SessionDetailsList;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.rest.RestError;
import com.raldanor.rest.RestResponse;
import com.raldanor.rest.RestUtils;
import com.raldanor.server.RaldaNorSessionManager;
import com.raldanor.timing.Traced;

import io.swagger.v3.oas.annotations.ExternalDocumentation;
import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.info.Contact;
import io.swagger.v3.oas.annotations.info.Info;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityScheme;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.w3c.dom.Element;

/**
 * The OpenAPI annotations only shape the generated API documentation, declaring a bearer-token
 * scheme named eftoken that every operation requires. The JAX-RS annotations mount the class at
 * /monitor and make JSON the default media type for requests and responses.
 */
@OpenAPIDefinition(
        info = @Info(
                title = "EF Portal REST API",
                description = "EF Portal REST API to manage GRID, MONITOR, and SYSTEM endpoints.",
                contact = @Contact(
                        name = "Example Vendor",
                        url = "https://www.vendor.example/",
                        email = "info@vendor.example"
                ),
                version = "1.0"
        ),
        tags = @Tag(
                name = "eftoken",
                description = "Your personal access token is used for authentication when using the EF Portal REST API.\n\n" +
                        "Find your personal access token in your EF Portal Settings page."
        ),
        externalDocs = @ExternalDocumentation(
                description = "Find out more",
                url = "https://support.vendor.example/kb/"
        ),
        security = {
                @SecurityRequirement(name = "eftoken")
        }
)
@SecurityScheme(
        name = "eftoken",
        description = "Your personal access token is used for authentication when using the EF Portal REST API.\n\n" +
                "Find your personal access token in your EF Portal Settings page.",
        type = SecuritySchemeType.HTTP,
        scheme = "bearer",
        bearerFormat = "EF Portal personal access token"
)
@Path("/monitor")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class MonitorService {

    // Action name shared by the users authorization check and the isPortalAdmin ACL check, so both
    // read paths ask for the same permission.
    private static final String ACL_READ = "read";

    // Built once and reused by every isPortalAdmin call, which pairs it with the read action. Its
    // first argument lists the admin roles that satisfy the rule.
    private static final ApplyACLInfo ADMIN_ROLES_ACL = new ApplyACLInfo("allow-to[applications:admin], allow-to[vdi:admin], admin-only", "simple", "allow");

    /**
     * Returns the interface to the underlying RaldaNor session management sub system.
     *
     * @return the interface to the underlying RaldaNor session management sub system.
     */
    private RaldaNorSessionManager getSessionManager() {
        // Resolved on each call, so two uses in one request, such as logout looping over sessions,
        // each perform their own lookup.
        return Utils.locate(RaldaNorSessionManager.class);
    }

    /**
     * Returns the complete list of sessions currently active on this RaldaNor server<br>
     *
     * @return the complete list of sessions currently active on this RaldaNor server.
     */
    private SessionDetailsList getSessionList() {
        // The returned list is iterable; logout streams over it with a spliterator, while users
        // converts it to an XML element instead.
        return this.getSessionManager().getSessionList();
    }

    @Operation(
            summary = "Displays a list of all users currently logged into the system.",
            description = "**Logged-In Users Details**<br/><br/>" +
                    "This endpoint performs a GET operation to retrieve information about users currently logged into the system.",
            extensions = {
                    @Extension(properties = {
                            @ExtensionProperty(name = "x-badges", value = "[{\"name\":\"ADMIN ONLY\",\"label\":\"ADMIN ONLY\",\"color\":\"red\"}]", parseValue = true),
                    }),
            },
            responses = {
                    @ApiResponse(responseCode = "200", description = "Returns a list of users who are currently logged in.", content = @Content(array = @ArraySchema(schema = @Schema(implementation = Session.class)))),
                    @ApiResponse(responseCode = "400", description = "Bad request because logged users cannot be found.", content = @Content(schema = @Schema(implementation = RestError.class))),
                    @ApiResponse(responseCode = "401", description = "An unauthorized request because you do not have admin privileges.", content = @Content(schema = @Schema(implementation = RestError.class)))
            }
    )
    @GET
    @Path("/users")
    @Traced
    public Response users() {
        // Only UnauthorizedOperationException is caught, so other runtime failures from the
        // session manager or the mapping propagate to the JAX-RS layer.
        try {
            // Throws UnauthorizedOperationException when the caller lacks admin read rights, which
            // skips all session access below and jumps to the 401 branch.
            AuthorizationChecks.checkAdminAuthorization(ContextUtils.getContext().getUser(), ACL_READ);
            // The whole session list is serialised to a DOM element, which serves both the debug
            // log and the DTO mapping that follows.
            final Element users = this.getSessionList().toNode();
            // safeNodeToString is used so that logging the XML cannot break the request; the
            // string is still built even when debug logging is off.
            RestUtils.log().debug(String.format("Session list\n%s", RestUtils.safeNodeToString(users)));
            // Session.asList turns the XML into a list, and an empty system yields a 200 with
            // whatever that mapping produces rather than an error.
            return Response.ok().entity(Session.asList(users)).build();
        } catch (final UnauthorizedOperationException exc) {
            // The caller is looked up again here because the try block stored no reference to it.
            RestUtils.log().error(String.format("User %s is not authorized to list logged users", ContextUtils.getContext().getUser()), exc);
            // The 401 body carries the operation name "users" so clients can tell which endpoint
            // refused them.
            return RestUtils.newErrorResponse("users", "Unauthorized to query users currently logged in", "Monitoring Error", Response.Status.UNAUTHORIZED);
        }
    }

    @Operation(
            summary = "Logs out a user by specifying their username.",
            description = "**Force User Logout Details**<br/><br/>" +
                    "This endpoint performs a POST operation to forcibly log out a specified user.",
            extensions = {
                    @Extension(properties = {
                            @ExtensionProperty(name = "x-badges", value = "[{\"name\":\"ADMIN ONLY\",\"label\":\"ADMIN ONLY\",\"color\":\"red\"}]", parseValue = true),
                    }),
            },
            responses = {
                    @ApiResponse(responseCode = "200", description = "Indicates the user was successfully logged out.", content = @Content(schema = @Schema(implementation = RestResponse.class))),
                    @ApiResponse(responseCode = "400", description = "Bad request because user could not be logged out.", content = @Content(schema = @Schema(implementation = RestError.class))),
                    @ApiResponse(responseCode = "401", description = "An unauthorized request because you do not have admin privileges.", content = @Content(schema = @Schema(implementation = RestError.class)))
            }
    )
    @POST
    @Path("/users/logout/{name}")
    @Traced
    public Response logout(@Parameter(description = "User to logout identified by name", required = true) @PathParam("name") final String name) {
        // Same pattern as users, but authorization requires the write action because the endpoint
        // changes server state.
        try {
            AuthorizationChecks.checkAdminAuthorization(ContextUtils.getContext().getUser(), "write");
            // The match is exact and case-sensitive, so "alice" does not match "Alice". All of a
            // user's sessions are collected first, so a user logged in from two browsers loses
            // both. A session with a null username never matches, because equals is called on the
            // path value.
            final List<SessionDetails> sessions = StreamSupport.stream(this.getSessionList().spliterator(), false).filter(sd -> name.equals(sd.getUsername())).collect(Collectors.toList());
            // An empty match list is reported as 400 rather than a silent success, so callers can
            // tell that nothing was invalidated.
            if (sessions.isEmpty()) {
                return RestUtils.newErrorResponse("logout", String.format("No sessions found for %s", name), "Monitoring Error", Response.Status.BAD_REQUEST);
            }
            // Sessions are invalidated one by one by id. A failure part way through leaves the
            // earlier ones already invalidated, because nothing is rolled back.
            sessions.forEach(sd -> this.getSessionManager().invalidate(sd.getId()));
            // Success is reported with a 200 RestResponse even though the sessions were removed
            // only through the invalidate calls above.
            return Response.ok(new RestResponse("Monitor Service", "User logged out successfully.")).build();
        } catch (UnauthorizedOperationException exc) {
            // The refused caller is logged at error level together with the exception for
            // auditing.
            RestUtils.log().error(String.format("User %s is not authorized to logout users", ContextUtils.getContext().getUser()), exc);
            return RestUtils.newErrorResponse("logout", "Unauthorized to logout users", "Monitoring Error", Response.Status.UNAUTHORIZED);
        }
    }

    @Operation(
            summary = "Provides a summary of the current license usage.",
            description = "**License Usage Details**<br/><br/>" +
                    "This endpoint performs a GET operation to retrieve license usage information.",
            extensions = {
                    @Extension(properties = {
                            @ExtensionProperty(name = "x-badges", value = "[{\"name\":\"ADMIN ONLY\",\"label\":\"ADMIN ONLY\",\"color\":\"red\"}]", parseValue = true),
                    }),
            },
            responses = {
                    @ApiResponse(responseCode = "200", description = "Returns a list of currently used licenses.", content = @Content(array = @ArraySchema(schema = @Schema(implementation = License.class)))),
                    @ApiResponse(responseCode = "400", description = "Bad request because used licenses cannot be found.", content = @Content(schema = @Schema(implementation = RestError.class))),
                    @ApiResponse(responseCode = "401", description = "An unauthorized request because you do not have admin privileges.", content = @Content(schema = @Schema(implementation = RestError.class)))            }
    )
    @GET
    @Path("/licenses")
    @Traced
    public Response licenses() {
        // Unlike the other endpoints, this check returns a boolean instead of throwing, so no
        // try/catch is needed here.
        if (isPortalAdmin()) {
            // getStatus returns an XML document, and its root element holds the license data that
            // is mapped below.
            final Element status = Utils.locate(LicenseManager.class).getStatus()
                    .getDocumentElement();
            RestUtils.log().debug(String.format("License list\n%s", RestUtils.safeNodeToString(status)));
            // Only the first ef:license-list child of the status root is mapped. Any sibling
            // elements in the status document are ignored by this response.
            return Response
                    .ok()
                    .entity(License.asList(XMLUtils.getFirstChildElementByTagName(status, "ef:license-list"))).build();
        } else {
            // No exception exists on this path, so only the message is logged.
            RestUtils.log().error(String.format("User %s is not authorized to list used licenses", ContextUtils.getContext().getUser()));
            return RestUtils.newErrorResponse("users", "Unauthorized to query users currently logged in", "Monitoring Error", Response.Status.UNAUTHORIZED);
        }
    }

    // Runs the ADMIN_ROLES_ACL rule for the current user's username with the read action through
    // the AuthorizationManager, which is looked up on each call.
    private boolean isPortalAdmin(){
        return Utils.locate(AuthorizationManager.class).check(ADMIN_ROLES_ACL, ContextUtils.getContext().getUser().getUsername(), ACL_READ);
    }
}
