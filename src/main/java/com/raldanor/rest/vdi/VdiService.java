/*
 * Serves JSON endpoints under /vdi for interactive sessions: listing the caller's sessions or all
 * sessions, reading one session's connection details, closing a session, and producing a
 * connection for it. Each handler packs its query values into a map from name to a string array,
 * points the current request's translated path at an XML definition file, and then hands that
 * file, a selector naming a node in it, and the map to build on a fresh anonymous XXsltRunner,
 * whose Response is returned. The only state the handlers share is the per-request context reached
 * through ContextUtils, which supplies the request being changed and the user being checked.
 * Listing all sessions needs an authorization check to pass first. Connecting reuses sessionInfo
 * and only goes on when that lookup returns 200.
 */
package com.raldanor.rest.vdi;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.utils.Utils;
import com.raldanor.rest.RestError;
import com.raldanor.rest.RestHttpServletRequest;
import com.raldanor.rest.RestResponse;
import com.raldanor.rest.RestUtils;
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

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * The class-level annotations carry only API metadata. They define the OpenAPI document's info,
 * the eftoken tag, and a global security requirement bound to the HTTP bearer scheme declared
 * below, so every operation here is documented as needing that token. JAX-RS mounts the class at
 * /vdi and reads and writes JSON.
 */
@OpenAPIDefinition(
		externalDocs = @ExternalDocumentation(description="Find out more", url="https://support.vendor.example/kb/"),
		info =
		@Info(
				title = "EF Portal REST API",
				description = "# Introduction to EF Portal REST API\n\nWelcome to the documentation for the EF Portal REST API, which provides powerful endpoints to manage `GRID`, `MONITOR`, `VDI`, and `SYSTEM` operations.\n\nThis comprehensive guide will help you navigate and utilize our API effectively.\n## Access Methods\n\nYou can interact with the EF Portal through two primary methods: \n1. **Web UI**: <a href=\"swagger.html\" target=\"_blank\">Swagger UI</a> to submit commands. **ReDoc** is for documentation purposes. \n1. **Command Line Interface**: A Python-based client for programmatic access.\n- <a href=\"https://pypi.org/project/efpclient/\" target=\"_blank\">EF Portal Client</a> hosted on `PyPi.org`.\n\nBoth the Web UI and Python client support all API endpoints described in this documentation.\n## API Structure\n\nOur API is organized into three distinct categories for easy navigation and use:\n\n1. **Grid**: Manage hosts, queues, jobs, and clusters.\n1. **Monitor**: Access user information and manage licenses (admin-only operations).\n1. **System**: Handle services, spoolers, and file operations.\n1. **Vdi**: Manage interactive sessions.\n\n## Key Operations\n\n### Grid Operations\n\n- Host and queue management\n- Job control (find, list, delete, resume, suspend)\n- Cluster information\n\n### Monitor Operations (**_Admin Only_**)\n\n- User session management\n- License control and usage monitoring\n\n### System Operations\n\n- Service management (list, describe, submit)\n- Spooler control (list, delete)\n- File handling (list, upload)\n\n### Vdi Operations\n\n- Session management (list)\n- Session control (info, delete)\n- Session connection (connect)\n\n## OpenAPI Version\n\nYou can find the version of OpenAPI spec from the `version` object\n\n```yaml\nopenapi: 3.0.1\n  info:\n  version: '1.0'\n  title: EF Portal REST API\n  ...  \n```\n\n## Authentication\n  \nThe EF Portal REST API uses **token-based** authentication:\n\n- **EF Token**: Your personal access token for API authentication.\n\n## Getting Started\nTo begin using the API, ensure you have your EF Token ready. Refer to the specific endpoint documentation for detailed usage instructions and examples.\n",
				version = "1.0",
				contact = 
				@Contact(
						name = "Example Vendor",
						url = "https://www.vendor.example/",
						email = "info@vendor.example"),
				extensions = { 
						@Extension(
								name = "logo", 
								properties = {
										@ExtensionProperty(name = "url", value = "../../images/logo-ef180x53-blue.png"),
										@ExtensionProperty(name = "href", value = "../../"),
										@ExtensionProperty(name = "altText", value = "EF Portal Logo"),
										
								}
								)}
				)
		,
		tags = { 
				@Tag(name = "eftoken", 
						description = "Your personal access token is used for authentication when using the EF Portal REST API.\n\nFind your personal access token in your EF Portal `eftoken` page."),
				},
		security = @SecurityRequirement(name = "eftoken")
		)
@SecurityScheme(
        name = "eftoken",
        type = SecuritySchemeType.HTTP,
        scheme = "bearer",
        description = "Your personal access token is used for authentication when using the EF Portal REST API.\n\nFind your personal access token in your EF Portal `eftoken` page.",
        bearerFormat = "EF Portal personal access token"
)
@Path("/vdi")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class VdiService {

	// GET /vdi/sessions lists the caller's own sessions. Both query values are optional. Which
	// user's sessions are returned is decided inside the selected definition node, not in this
	// method.
	@Operation(summary = "Retrieves a list of interactive sessions owned by the authenticated user.",
			description = "**List My Interactive Session Details**\n\nThis endpoint performs a GET operation to retrieve a list of interactive sessions owned by the authenticated user.\n\nIt supports flexible filtering and search capabilities via two query parameters: `filter` and `query`.\n\nBoth parameters are optional and can be used independently or together.\n\n**How to Use Filters**\n\nFilters are used to access attributes belonging to an interactive session.\n\nYou could filter on creation date using this formula: ```creation-time ~= '^${formatted_date}.*'``` where the variable `formatted_date` is created like this:\n\n```python\ntoday = date.today()\nformatted_date = today.strftime(\"%Y-%m-%d\")\n```\n\n**How to Use Queries**\n\nQueries are used to access metadata stored in the spooler backing your interactive session.\n\nThis is how EF portal queries sessions that are active\n\n```bash\nmetadata.INTERACTIVE_SESSION_STATUS != 'Failed' and metadata.INTERACTIVE_SESSION_STATUS != 'Closed'\n```\n",
			responses = {
					@ApiResponse(responseCode = "200", 
							description = "Returns a list of interactive sessions belonging to the user. If no sessions are detected, the list will be empty.", 
							content  = @Content(array = @ArraySchema(schema = @Schema(implementation = InteractiveSession.class)))),
					@ApiResponse(responseCode = "400", 
							description = "Bad request because underlying VDI provider gave an error.", 
							content  = @Content(schema = @Schema(implementation = RestError.class)))
			}
			)
	@GET
	@Path("/sessions")
	@Traced
	public Response sessions(
			@Parameter(description = "Filters used to find sessions.") @QueryParam("filter") final String filter,
			@Parameter(description = "Query used to find sessions.") @QueryParam("query") final String query) {
		// String.format renders a missing parameter as the text null, so the log line shows absent
		// values as null rather than failing.
		RestUtils.log().debug(String.format("Parameters: filter '%s', query '%s'", filter, query));

		// Only non-blank values become entries, and each entry is a single-element array. An
		// absent, empty or whitespace-only value leaves its key out entirely instead of passing an
		// empty string.
		final Map<String, String[]> parameters = new HashMap<>();
		// For example, filter="   " gives no filter entry, while filter="creation-time ~= '^2.*'"
		// gives {"filter": ["creation-time ~= '^2.*'"]}.
		if (StringUtils.isNotBlank(filter)) {
			parameters.put("filter", new String[]{filter});
		}
		if (StringUtils.isNotBlank(query)) {
			parameters.put("query", new String[]{query});
		}

		((RestHttpServletRequest) ContextUtils.getContext().getRequest())
		.setPathTranslated(Utils.expand("${EF_ROOT}/plugins/rest/lib/xml/com.efportal.rest.xml"));

		// The request's translated path is set to the expanded file before build is called, so it
		// names the same definition file while build runs. build itself gets the unexpanded
		// ${EF_ROOT} form of the path, and the selector picks the node that produces the session
		// list.
		return new XXsltRunner() {}.build("${EF_ROOT}/plugins/rest/lib/xml/com.efportal.rest.xml",
				"//com.efportal.rest/rest.list.sessions.data",
				parameters);
	}


	// GET /vdi/sessions/all lists every session on the system. The x-badges extension only marks
	// the operation as admin-only in the generated docs; the real gate is the authorization check
	// in the method body.
	@Operation(
			summary = "Retrieves a list of all interactive sessions currently running on the system.",
			description = "**All Interactive Sessions Details**\n\nThis endpoint performs a GET operation to retrieve a list of all interactive sessions currently running on the system.\n\nIt supports flexible filtering and search capabilities via two query parameters: `filter` and `query`.\n\nBoth parameters are optional and can be used independently or together.\n\n**How to Use Filters**\n\nFilters are used to access attributes belonging to an interactive session.\n\nYou could filter on creation date using this formula: ```creation-time ~= '^${formatted_date}.*'``` where the variable `formatted_date` is created like this:\n\n```python\ntoday = date.today()\nformatted_date = today.strftime(\"%Y-%m-%d\")\n```\n\n**How to Use Queries**\n\nQueries are used to access metadata stored in the spooler backing your interactive session.\n\nThis is how EF portal queries sessions that are active\n\n```bash\nmetadata.INTERACTIVE_SESSION_STATUS != 'Failed' and metadata.INTERACTIVE_SESSION_STATUS != 'Closed'\n```\n",
			extensions = {
					@Extension(
							properties = {
									@ExtensionProperty(name = "x-badges", 
											value = "[{\"name\":\"ADMIN ONLY\",\"label\":\"ADMIN ONLY\",\"color\":\"red\"}]",
											parseValue = true
											)
							}
							)
			},
			responses = {
					@ApiResponse(responseCode = "200", 
							description = "Returns a list of all interactive sessions running on the system. If no sessions are detected, the list will be empty.", 
							content  = @Content(array = @ArraySchema(schema = @Schema(implementation = InteractiveSession.class)))),
					@ApiResponse(responseCode = "400", 
							description = "Bad request because underlying VDI provider gave an error.", 
							content  = @Content(schema = @Schema(implementation = RestError.class))),
					@ApiResponse(responseCode = "401", 
					description = "An unauthorized request because you do not have admin privileges.", 
					content  = @Content(schema = @Schema(implementation = RestError.class)))

			}
			)
	@GET
	@Path("/sessions/all")
	@Traced
	public Response allSessions(
			@Parameter(description = "Filters used to find sessions.") @QueryParam("filter") final String filter,
			@Parameter(description = "Query used to find sessions.") @QueryParam("query") final String query) {
		// The check is made against the current user's name with the rule list
		// "allow-to[vdi:admin], admin-only" and the action "read". Only a true result goes on to
		// list sessions; any other result falls to the 401 branch.
		if (AuthorizationChecks.checkAuthorization(ContextUtils.getContext().getUser().getUsername(), "allow-to[vdi:admin], admin-only", "read" )) {

			// This builds the same blank-skipping parameter map as the per-user list. Only the
			// selector differs, naming the all-sessions node.
			Map<String, String[]> parameters = new HashMap<>();
			if (StringUtils.isNotBlank(filter)) {
				parameters.put("filter", new String[]{filter});
			}
			if (StringUtils.isNotBlank(query)) {
				parameters.put("query", new String[]{query});
			}

			((RestHttpServletRequest) ContextUtils.getContext().getRequest())
			.setPathTranslated(Utils.expand("${EF_ROOT}/plugins/rest/lib/xml/com.efportal.rest.xml"));

			// As in sessions, the translated path is set first and the unexpanded file path goes
			// to build.
			return new XXsltRunner() {}.build("${EF_ROOT}/plugins/rest/lib/xml/com.efportal.rest.xml",
					"//com.efportal.rest/rest.list.all.sessions.data",
					parameters);
		}
		else {
			// The refusal is logged at error level using the user object from the context, and
			// nothing is sent to the runner.
			RestUtils.log().error(String.format("User %s is not authorized to list all sessions running on the system", ContextUtils.getContext().getUser()));
			// The client gets a 401 error body with the field users, the message, and the title
			// VDI Error, which matches the 401 response documented on the operation.
			return RestUtils.newErrorResponse("users",
					"Unauthorized to list all sessions running on the system",
					"VDI Error",
					Response.Status.UNAUTHORIZED);
		}
	}

	// GET /vdi/sessions/info returns one session's connection details. connect also calls it and
	// relies on a 200 response carrying a Connection entity.
	@Operation(summary = "Retrieves detailed connection information about an interactive session by specifying its unique URI.",
			description = "**Find Interactive Sessions Details**<br/><br/>This endpoint performs a GET operation to retrieve connection details about a specific interactive session using its unique URI.",
			responses = {
					@ApiResponse(responseCode = "200", 
							description = "Returns the connection details of the requested session.", 
							content  = @Content(schema = @Schema(implementation = Connection.class))),
					@ApiResponse(responseCode = "400", 
							description = "Bad request because underlying session cannot be found.", 
							content  = @Content(schema = @Schema(implementation = RestError.class)))
			}
			)
	@GET
	@Path("/sessions/info")
	@Traced
	public Response sessionInfo(@Parameter(description = "Session to look for.", required = true) @QueryParam("uri") final String uri) {
		// The uri is stored under sessionUri exactly as received, with no blank check like the
		// list endpoints have. A missing uri therefore arrives as a one-element array holding
		// null.
		final Map<String, String[]> parameters = new HashMap<>();
		parameters.put("sessionUri", new String[]{uri});

		((RestHttpServletRequest) ContextUtils.getContext().getRequest())
		.setPathTranslated(Utils.expand("${EF_ROOT}/plugins/rest/lib/xml/com.efportal.rest.xml"));

		// The selector names the connection data node of the REST definition file. A lookup
		// failure comes back as the documented 400 response.
		return new XXsltRunner() {}.build("${EF_ROOT}/plugins/rest/lib/xml/com.efportal.rest.xml",
				"//com.efportal.rest/rest.connection.data",
				parameters);
	}


	// DELETE /vdi/sessions closes one session. It works against the interactive plugin's
	// definition file, not the REST one.
	@Operation(summary = "Closes a session by specifying its unique URI.",
			description = "**Close Session Details**<br/><br/>This endpoint performs a DELETE operation to close a session identified by its unique URI.",
			responses = {
					@ApiResponse(responseCode = "200", 
							description = "Indicates the session was successfully closed.", 
							content  = @Content(schema = @Schema(implementation = RestResponse.class))),
					@ApiResponse(responseCode = "400", 
							description = "Bad request because underlying session cannot be closed.", 
							content  = @Content(schema = @Schema(implementation = RestError.class)))
			}
			)
	@DELETE
	@Path("/sessions")
	@Traced
	public Response closeSession(@Parameter(description = "Session to close.", required = true) @QueryParam("uri") final String uri) {
		// The key is the plural sessionUris, but only one uri is ever supplied here, as a
		// single-element array.
		final Map<String, String[]> parameters = new HashMap<>();
		parameters.put("sessionUris", new String[]{uri});

		((RestHttpServletRequest) ContextUtils.getContext().getRequest())
		.setPathTranslated(Utils.expand("${EF_ROOT}/plugins/interactive/WEBAPP/lib/xml/com.raldanor.interactive.xml"));

		// The translated path and the build file both point at the interactive plugin's XML, and
		// the selector names its close-sessions node.
		return new XXsltRunner() {}.build("${EF_ROOT}/plugins/interactive/WEBAPP/lib/xml/com.raldanor.interactive.xml",
				"//com.raldanor.interactive/close.sessions",
				parameters);
	}

	// POST /vdi/sessions turns a session uri into something a client can connect with. A BROWSER
	// type returns the session URL, and the FILE path builds file contents from the session's
	// connection fields.
	@Operation(summary = "Allows you to connect to a running session.",
			description = "**Connect to Session Details**<br/><br/>This endpoint allows you to connect to a running session identified by its unique URI.<br/><br/>The `ConnectionType` parameter must be one of:<br/><br/>- `BROWSER`: Then a URL to the session is returned.<br/><br/>- `FILE`: Then the contents are returned to be stored locally.",
			responses = {
					@ApiResponse(responseCode = "200", 
							description = "A URL if ConnectionType is BROWSER otherwise FILE contents to store locally.", 
							content  = @Content(schema = @Schema(implementation = String.class))),
					@ApiResponse(responseCode = "400", 
							description = "Bad request because underlying session cannot be found.", 
							content  = @Content(schema = @Schema(implementation = RestError.class)))
			}
			)
	@POST
	@Path("/sessions")
	@Traced
	public Response connect(
			@Parameter(description = "Session to connect to.", required = true) @QueryParam("uri") final String uri, 
			@Parameter(description = "Type of connection, one of BROWSER or FILE.", required = true) @QueryParam("type") final ConnectionType type) {

		// The lookup goes through sessionInfo on this same instance, so this request's translated
		// path is first set to the REST definition file.
		final Response response = sessionInfo(uri);
		// Any status other than 200 is passed back unchanged. For example, a 400 from a session
		// that cannot be found reaches the caller exactly as sessionInfo built it.
		if (response.getStatus() != Response.Status.OK.getStatusCode()) {
			return response;
		}

		// This cast assumes a 200 response from sessionInfo always carries a Connection. Any other
		// entity type would throw ClassCastException here.
		final Connection connection = (Connection) response.getEntity();
		// Only BROWSER returns early, wrapping the connection URL in ConnectionData. FILE, or a
		// missing type where type is null, goes on to file generation.
		if (type == ConnectionType.BROWSER) {
			return Response.ok(new ConnectionData().setConnection(connection.getConnectionURL())).build();
		}

		// The seven connection fields are copied one by one into single-element arrays under the
		// names basename, remote_address, remote_port, remote_remoteSessionId, remote_proxyType,
		// remote_webUrlPath and remote_authToken.
		final Map<String, String[]> parameters = new HashMap<>();
		parameters.put("basename", new String[]{connection.getName()});
		parameters.put("remote_address", new String[]{connection.getHost()});
		parameters.put("remote_port", new String[]{connection.getPort()});
		parameters.put("remote_remoteSessionId", new String[]{connection.getId()});
		parameters.put("remote_proxyType", new String[]{connection.getProxy()});
		parameters.put("remote_webUrlPath", new String[]{connection.getWebUrlPath()});
		parameters.put("remote_authToken", new String[]{connection.getToken()});

		((RestHttpServletRequest) ContextUtils.getContext().getRequest())
		.setPathTranslated(Utils.expand("${EF_ROOT}/plugins/interactive/WEBAPP/lib/xml/com.raldanor.interactive.xml"));

		// The translated path is reset to the interactive plugin file just before this call. That
		// replaces the REST file path set during the sessionInfo lookup, so the order of these two
		// steps matters. The selector names the node that generates the connection file.
		return new XXsltRunner() {}.build("${EF_ROOT}/plugins/interactive/WEBAPP/lib/xml/com.raldanor.interactive.xml",
				"//com.raldanor.interactive/generate.dcv2file",
				parameters);
	}
}
