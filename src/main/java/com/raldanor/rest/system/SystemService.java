/*
 * Exposes JAX-RS endpoints under /system that list and fetch service definitions, submit services,
 * list, browse and delete spoolers, and stream a file into a spooler. The read-only service
 * lookups go through WebServiceExecutable and toResponse. These open a session from the request's
 * _token parameter and turn any failure into a 400 RestError. Spooler listing, browsing and
 * deletion run a named service through an anonymous AbstractResponseBuilder, which maps the
 * resulting XML node to a response entity. Submission and upload share ExecutionResponse.build,
 * which looks up the service, may create a spooler and copy the streamed file into it, lets the
 * subclass fill in the parameters, and then runs the service. Each public endpoint only delegates
 * to a static body method and passes the current instance.
 */
package com.raldanor.rest.system;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.rest.AbstractResponseBuilder;
import com.raldanor.rest.RestError;
import com.raldanor.rest.RestHttpServletRequest;
import com.raldanor.rest.RestResponse;
import com.raldanor.rest.RestUtils;
import com.raldanor.server.authorization.CentralAuthority;
import com.raldanor.server.utils.ServerUtils;
import com.raldanor.server.webservices.Credentials;
import com.raldanor.server.webservices.EFServiceSubmit;
import com.raldanor.server.webservices.Session;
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

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.client.ResponseProcessingException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.rpc.holders.StringHolder;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;

/**
 * SystemService provides web services for performing commands on services, spoolers, and uploading files.
 * <p>
 * Spoolers are managed using the <i>list.spoolers.data</i> and <i>destroy.spooler</i> WS.<br/>
 * Upload files using the <i>browse.data</i> and <i>upload</i> WS.<br/>
 */
@OpenAPIDefinition(
    info = @Info( // Section required, providing metadata about the API
        title = "EF Portal REST API", // Required, the title of the application
        description = """
# Introduction to EF Portal REST API

Welcome to the documentation for the EF Portal REST API, which provides powerful endpoints to manage `GRID`, `MONITOR`, `VDI`, and `SYSTEM` operations.

This comprehensive guide will help you navigate and utilize our API effectively.
## Access Methods

You can interact with the EF Portal through two primary methods:\s
1. **Web UI**: <a href=\"swagger.html\" target=\"_blank\">Swagger UI</a> to submit commands. **ReDoc** is for documentation purposes.\s
1. **Command Line Interface**: A Python-based client for programmatic access.
- <a href=\"https://pypi.org/project/efpclient/\" target=\"_blank\">EF Portal Client</a> hosted on `PyPi.org`.

Both the Web UI and Python client support all API endpoints described in this documentation.
## API Structure

Our API is organized into three distinct categories for easy navigation and use:

1. **Grid**: Manage hosts, queues, jobs, and clusters.
1. **Monitor**: Access user information and manage licenses (admin-only operations).
1. **System**: Handle services, spoolers, and file operations.
1. **Vdi**: Manage interactive sessions.

## Key Operations

### Grid Operations

- Host and queue management
- Job control (find, list, delete, resume, suspend)
- Cluster information

### Monitor Operations (**_Admin Only_**)

- User session management
- License control and usage monitoring

### System Operations

- Service management (list, describe, submit)
- Spooler control (list, delete)
- File handling (list, upload)

### Vdi Operations

- Session management (list, submit)
- Session control (status, delete)
- Session connection (connect)

## OpenAPI Version

You can find the version of OpenAPI spec from the `version` object

```yaml
openapi: 3.0.1
  info:
  version: '1.0'
  title: EF Portal REST API
  ... \s
```

## Authentication
 \s
The EF Portal REST API uses **token-based** authentication:

- **EF Token**: Your personal access token for API authentication.

## Getting Started
To begin using the API, ensure you have your EF Token ready. Refer to the specific endpoint documentation for detailed usage instructions and examples.
""",
        version = "1.0", // Required, the version of your application
        contact = @Contact( // Provides API support contact information
                name = "Example Vendor GmbH", // Name of the person or organization
                url = "https://www.vendor.example/",
                email = "info@vendor.example"
        ),
    extensions = @Extension(name = "logo",
        properties = {
            @ExtensionProperty(name = "url", value = "../../images/logo-ef180x53-blue.png"), 
            @ExtensionProperty(name = "href", value = "../../"),
            @ExtensionProperty(name = "altText", value = "EF Portal Logo")            
        }) 
    ),
    tags = @Tag(name = "eftoken", description = """
Your personal access token is used for authentication when using the EF Portal REST API.

Find your personal access token in your EF Portal `eftoken` page."""),
    externalDocs = @ExternalDocumentation( // Retrieves the description for the externally documented link
        description = "Find out more", // Required, description of the external resource
        url = "https://support.vendor.example/kb-qa/" // Required, URL designating the external resource
    ),
    security = @SecurityRequirement(name = "eftoken")
    
)
@SecurityScheme(name = "eftoken",
                type = SecuritySchemeType.HTTP,
                description = """ 
Your personal access token is used for authentication when using the EF Portal REST API.

Find your personal access token in your EF Portal `eftoken` page.""",
                scheme = "bearer",
                bearerFormat = "EF Portal personal access token")
@Path("/system")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)

public class SystemService {

  // Lists the service entries of one SDF. The sdf query value is resolved to a file path before
  // the session is opened, so callers may pass the same SDF reference they would use elsewhere.
  @Operation(
      summary = "Returns a list of all service entries associated with a specified Service Definition File (SDF).",
      description =
          """
  This endpoint returns a list of service entries from a specified Service Definition File (SDF).<br/><br/>**Response**<br/><br/>The response includes key details for each service:<br/><br/>- `ID`: The unique identifier of the service.<br/><br/>- `Name`: The name of the service.<br/><br/>- `URI`: The URI associated with the service.""",
      responses = {
          @ApiResponse(description = "List of service entries associated to specified SDF.", responseCode = "200",
              content = @Content(array = @ArraySchema(schema = @Schema(implementation = ServiceEntry.class)))),
          @ApiResponse(description = "Bad request because underlying services cannot be found.", responseCode = "400",
              content = @Content(schema = @Schema(implementation = RestError.class))) })
  @Traced
  @GET
  @Path("/services/all")
  public Response services(
      @Parameter(description = "URI of SDF containing services to list.", required = true)
      @QueryParam("sdf") String sdf) {

    // The annotated endpoint holds no logic of its own. All work happens in the static body, which
    // receives this instance so it can reach the private toResponse.
    return servicesBody(this, sdf);
  }

  private static final Response servicesBody(SystemService systemService, String sdf) {
    // Logged before and after resolution so a debug log shows both the requested SDF and the path
    // it resolved to.
    RestUtils.log().debug(String.format("SDF is %s", sdf));
    // retrievePathSDF receives the current servlet request together with the raw sdf value. Its
    // result is the SDF value the session and the service lookup use from here on.
    String pathSDF = ServerUtils.retrievePathSDF(ContextUtils.getContext().getRequest(), sdf);
    RestUtils.log().debug(String.format("Found %s for %s", pathSDF, sdf));
    // No service URI is given (null), because listing concerns the whole SDF. The three strings
    // are only used if toResponse fails: "List Services" becomes the RestError service and the
    // other two become its title and message.
    WebServiceExecutable webServiceExecutable = new WebServiceExecutable(pathSDF, null, "List Services", "Missing Services", String.format("Unable to find services for %s in EF Portal", sdf)) {
      @Override
      Object entityFrom(String sessionId) throws Exception {
        // The session id opened by toResponse is passed with the resolved SDF path from getSdf()
        // to getServicesData. The raw result is then mapped into ServiceEntry objects.
        return new ServiceItem().asServiceEntryList(EFServiceSubmit.getInstance().getServicesData(sessionId, getSdf()));
      }
    };

    return systemService.toResponse(webServiceExecutable);
  }

  // Shared runner for WebServiceExecutable. It opens a session for the executable's SDF and URI,
  // then asks the executable for the response entity under that session id. Every exception,
  // whether it comes from session setup or from entityFrom, is logged and becomes a 400 whose body
  // is built from the executable's service, title and message. No 500 is produced on this path.
  private Response toResponse(WebServiceExecutable executable) {
    try {
      // Only one credential, named "_token", is passed to initSession. Its value is the _token
      // request parameter, which is null when that parameter is absent.
      Credentials tokenCredentials = new Credentials();
      tokenCredentials.setName("_token");
      tokenCredentials.setValue(ContextUtils.getContext().getRequest().getParameter("_token"));
      Session session = EFServiceSubmit.getInstance().initSession(executable.getSdf(), executable.getUri(), new Credentials[]{tokenCredentials});
      // A successful result is always 200, whatever entityFrom returns, including an empty list.
      return Response.ok(executable.entityFrom(session.getId())).build();
    } catch (Exception e) {
      RestUtils.log().error("Executing WS code", e);
      return Response.status(Response.Status.BAD_REQUEST).entity(newRestError(executable.getService(), executable.getTitle(), executable.getMessage())).build();
    }
  }

  // Builds the error body used for 400 responses. Its type is fixed to "rest", so clients can tell
  // these errors apart from other error types RestError may carry.
  private static RestError newRestError(String service, String title, String message) {
    RestError restError = new RestError();
    restError.setType("rest");
    restError.setService(service);
    restError.setTitle(title);
    restError.setMessage(message);
    return restError;
  }

  // Carries everything toResponse needs for one call. The sdf and uri go into session setup, and
  // service, title and message fill the RestError when anything fails. Subclasses supply only
  // entityFrom, which receives the id of the session toResponse just opened. All fields are final,
  // so an instance always reports the same error text.
  abstract static class WebServiceExecutable {
    private final String sdf;
    private final String uri;
    private final String service;
    private final String title;
    private final String message;

    WebServiceExecutable(String sdf, String uri, String service, String title, String message) {
      this.sdf = sdf;
      this.uri = uri;
      this.service = service;
      this.title = title;
      this.message = message;
    }

    /**
     * Called at most once per toResponse call, and only after initSession has succeeded. Any
     * exception it throws turns into the 400 error response.
     */
    abstract Object entityFrom(String sessionId) throws Exception;

    public String getSdf() {
      return sdf;
    }

    public String getUri() {
      return uri;
    }

    public String getService() {
      return service;
    }

    public String getTitle() {
      return title;
    }

    public String getMessage() {
      return message;
    }
  }

  // Fetches one service by SDF and service URI and maps it to a Service entity. A missing service
  // or any lookup failure yields a 400 RestError.
  @Operation(
      summary = "Retrieves the service associated with the specified URI from the Service Definition File (SDF).",
      description =
          """
  This endpoint retrieves a service based on its unique URI and the associated Service Definition File (SDF) that contains it.""",
      responses = {
          @ApiResponse(description = "Service fetched by its URI.", responseCode = "200",
              content = @Content(schema = @Schema(implementation = Service.class))),
          @ApiResponse(description = "Bad request because underlying service cannot be found.", responseCode = "400",
              content = @Content(schema = @Schema(implementation = RestError.class))) }
      )
  @Traced
  @GET
  @Path("/services")
  public Response getService(
      @Parameter(description = "SDF URI containing service to fetch.", required = true)
      @QueryParam("sdf") String sdf,
      @Parameter(description = "Service URI to fetch.", required = true)
      @QueryParam("uri") String uri) {

    return getServiceBody(this, sdf, uri);
  }

  private static final Response getServiceBody(SystemService systemService, String sdf, String uri) {
    // Unlike the list endpoint, the sdf value here is passed to the session and to getService
    // exactly as it arrived, without retrievePathSDF. The error message quotes both the URI and
    // the SDF, for example "Unable to find service //a/b for x.xml in EF Portal".
    WebServiceExecutable webServiceExecutable = new WebServiceExecutable(sdf, uri, "Get Service", "Missing Service", String.format("Unable to find service %s for %s in EF Portal", uri, sdf)) {
      @Override
      Object entityFrom(String sessionId) throws Exception {
        // A fresh StringHolder is passed to getService as its holder argument. Its contents are
        // not read afterwards.
        return new ServiceItem().asService(EFServiceSubmit.getInstance().getService(sessionId, sdf, uri, new StringHolder()));
      }
    };

    return systemService.toResponse(webServiceExecutable);
  }

  // Submits a service described by the JSON body. The work happens in SubmitResponse.build, so a
  // missing service gives 400, while an I/O or processing failure while preparing the spooler
  // gives 500 with a plain text message.
  @Operation(
      summary = "Allows you to submit a service to the EF Portal for processing.",
      description =
          """
  This endpoint allows you to submit a service by posting a JSON request.<br/><br/>**Request Details**<br/><br/>The JSON payload must include:<br/><br/>- `SDF`: The Service Definition File describing the service.<br/><br/>- `URI`: The unique identifier defining the service.<br/><br/>- `Options`: Any additional options required for submitting the service.<br/><br/>**Handling Local Files**<br/><br/>- If the service requires one or more local files, upload them to a spooler first using the `/rest/system/spoolers/upload/{filename}` endpoint.<br/>- Once uploaded, include the resulting spooler URI in the `spoolerUri` field of the JSON payload.""",
      responses = {
        @ApiResponse(description = "Result for submitted service.<br/></br>`outputJson` contains the JSON representation of the service output when it is in XML format, otherwise it is omitted.",
          responseCode = "200", content = @Content(schema = @Schema(implementation = ServiceSubmissionResponse.class))),
        @ApiResponse(description = "Bad request because underlying service could not be submitted.", responseCode = "400",
          content = @Content(schema = @Schema(implementation = RestError.class))) })
  @Traced
  @POST
  @Path("/services")
  public Response submitService(@Parameter(description = "Contains SDF, service URI, service options and spooler URI to reuse.", required = true) ServiceRequest serviceRequest) {

    return submitServiceBody(this, serviceRequest);
  }

  private static final Response submitServiceBody(SystemService systemService, ServiceRequest serviceRequest) {
    // SubmitResponse is an inner class, so it is created through the instance. This gives it
    // access to the enclosing SystemService.
    return systemService.new SubmitResponse(serviceRequest).build();
  }

  // Deletes one spooler by URI by running the system destroy.spooler service.
  @Operation(
      summary = "Removes a spooler identified by its URI from the system.",
      description =
          """
  This endpoint deletes a spooler identified by its URI from the underlying operating system hosting the EF Portal.""",
      responses = {
          @ApiResponse(description = "Operation completed successfully.", responseCode = "200",
              content = @Content(schema = @Schema(implementation = RestResponse.class))),
          @ApiResponse(description = "Bad request because underlying spooler cannot be found.", responseCode = "400",
              content = @Content(schema = @Schema(implementation = RestError.class))) })
  @Traced
  @DELETE
  @Path("/spoolers")
  public Response deleteSpooler(
      @Parameter(description = "URI specifying spooler to delete.", required = true)
      @QueryParam("uri") String uri) {

    return deleteSpoolerBody(this, uri);
  }

  private static final Response deleteSpoolerBody(SystemService systemService, String uri) {
    Map<String, String[]> parameters = new HashMap<>();
    // The destroy service expects the spooler under the key _spooler, with a leading underscore.
    // This differs from the plain "spooler" key used by the browse call below.
    parameters.put("_spooler", new String[]{uri});

    return new AbstractResponseBuilder() {
      @Override
      protected Object buildEntity(Node result) {
        // The service's XML result is turned into a generic RestResponse. No spooler-specific data
        // is extracted.
        return RestResponse.buildResponse(result);
      }

    }.build(CentralAuthority.SYSTEM_SDF, "//com.raldanor.system/destroy.spooler", parameters);
  }

  // Lists the items stored in a spooler, optionally below a sub-path. It uses the same private
  // helper that the upload path uses to discover a spooler's vroot.
  @Operation(
      summary = "Retrieves a list of files in the spooler identified by its URI.",
      description =
          """
  This endpoint allows you to retrieve a list of items stored within a specified spooler.<br/><br/>**Request Details**<br/><br/>- `Spooler URI`: Provide the spooler URI to identify the spooler you want to query.<br/><br/>- `Sub-path`: Optionally specify a sub-path within the spooler to narrow the search. If no sub-path is provided, the root directory of the spooler will be queried.""",
      responses = {
          @ApiResponse(description = "List of items contained in spooler.", responseCode = "200",
              content = @Content(array = @ArraySchema(schema = @Schema(implementation = Item.class)))),
          @ApiResponse(description = "Bad request because underlying spooler cannot be found.", responseCode = "400",
              content = @Content(schema = @Schema(implementation = RestError.class))) })
  @Traced
  @GET
  @Path("/spoolers/files")
  public Response spoolerFiles(
      @Parameter(description = "URI specifying spooler whose files you want listed.", required = true)
      @QueryParam("uri") String uri,
      @Parameter(description = "Sub-path below path that you want to visit. The root (/) path is used if it is empty.")
      @QueryParam("sub") String subPath) {

    return spoolerFilesBody(this, uri, subPath);
  }

  private static final Response spoolerFilesBody(SystemService systemService, String uri, String subPath) {
    // No extra parameters are passed, so only the spooler URI and the path reach the browse
    // service.
    return systemService.spoolerFiles(uri, subPath, new HashMap<>());
  }

  // Runs the browse service with "spooler" and "path" parameters. additionalParams are copied in
  // last, so any of their keys override those two. The upload path uses this to add its spooler
  // reuse and TTL flags.
  private Response spoolerFiles(String uri, String subPath, Map<String, String[]> additionalParams) {
    Map<String, String[]> parameters = new HashMap<>();
    parameters.put("spooler", new String[]{uri});
    // A null or empty sub-path becomes "/". For example, sub="" browses the spooler root and
    // sub="/data" browses that folder.
    if (StringUtils.isEmpty(subPath)) {
      subPath = "/";
    }
    parameters.put("path", new String[]{subPath});
    parameters.putAll(additionalParams);

    return new AbstractResponseBuilder() {
      @Override
      protected Object buildEntity(Node result) {
        if (RestUtils.log().isDebugEnabled()) {
          RestUtils.log().debug(String.format("Browse Spooler Data:\n%s", RestUtils.safeNodeToString(result)));
        }

        // Only the first fm:items element of the browse output is read. The spooler URI is handed
        // to Item.asList together with it.
        return Item.asList(uri, XMLUtils.getFirstElementByTagName(result, "fm:items"));
      }

    }.build("${EF_ROOT}/plugins/rest/lib/xml/com.efportal.rest.xml", "//com.efportal.rest/rest.browse.data", parameters);
  }

  // Streams one raw octet-stream body into a spooler. The target spooler and folder come from the
  // "spooler" and "path" request headers, and the file name comes from the URL path.
  @Operation(
      summary = "Streams a file into the specified spooler.",
      description =
          """
  This endpoint allows you to stream-upload a single file into a spooler.<br/><br/>**Request Details**<br/><br/>- `Spooler URI`: Specify the spooler URI using the custom `spooler` header. If this header is omitted, a new spooler will be created with a default expiration of `1 day`.<br/><br/>- `Sub-path`: Optionally, specify a sub-path within the spooler using the custom `path` header. If this header is omitted, the file will be uploaded to the spooler’s root directory.""",
      responses = {
          @ApiResponse(description = "Files uploaded successfully.", responseCode = "200",
              content = @Content(schema = @Schema(implementation = SpoolerUploadResponse.class))),
          @ApiResponse(description = "Bad request because files could not be uploaded.", responseCode = "400",
              content = @Content(schema = @Schema(implementation = RestError.class))) })
  @Traced
  @POST
  @Path("/spoolers/upload/{filename}")
  @Consumes(MediaType.APPLICATION_OCTET_STREAM)
  public Response uploadFile(
      @Parameter(description = "Name of the file to upload", required = true)
      @PathParam("filename") String filename,
      @Parameter(description = "File content to upload as a stream", required = true)
      InputStream content) {

    return uploadFileBody(this, filename, content);
  }

  private static final Response uploadFileBody(SystemService systemService, String filename, InputStream content) {
    // Headers are read from the request held in the shared context, not from JAX-RS parameters. An
    // absent header yields null, which UploadResponse later treats as "create a new spooler" or
    // "use the root".
    HttpServletRequest request = ContextUtils.getContext().getRequest();
    UploadRequest uploadRequest = new UploadRequest().setFilename(filename).setContent(content).setSpoolerUri(request.getHeader("spooler")).setPath(request.getHeader("path"));
    RestUtils.log().debug(String.format("Filename: %s, values in header: spooler: %s, path: %s", filename, uploadRequest.getSpoolerUri(), uploadRequest.getPath()));
    // UploadResponse, through ExecutionResponse.build, owns the content stream from here on and
    // closes it when the service call ends.
    return systemService.new UploadResponse(uploadRequest).build();
  }

  // Lists the spoolers of the current user by running the system list.spoolers.data service with
  // no parameters.
  @Operation(
      summary = "Retrieves a list of spoolers owned by the authenticated user.",
      description =
          """
  This endpoint retrieves a list of spoolers owned by the authenticated user.""",
      responses = {
          @ApiResponse(description = "List of spoolers.", responseCode = "200",
              content = @Content(array = @ArraySchema(schema = @Schema(implementation = Spooler.class)))),
          @ApiResponse(description = "Bad request because underlying spoolers cannot be found.", responseCode = "400",
              content = @Content(schema = @Schema(implementation = RestError.class))) })
  @Traced
  @GET
  @Path("/spoolers")
  public Response spoolers() {

    return spoolersBody(this);
  }

  private static final Response spoolersBody(SystemService systemService) {
    return new AbstractResponseBuilder() {
      @Override
      protected Object buildEntity(Node result) {
        if (RestUtils.log().isDebugEnabled()) {
          RestUtils.log().debug(String.format("List Spooler Data:\n%s", RestUtils.safeNodeToString(result)));
        }
        // Only the first ef:list-spoolers element of the listing is read.
        return Spooler.asList(XMLUtils.getFirstElementByTagName(result, "ef:list-spoolers"));
      }

    }.build(CentralAuthority.SYSTEM_SDF, "//com.raldanor.system/list.spoolers.data", new HashMap<>());
  }

  // Template for the endpoints that run a service with a spooler. build looks up the service,
  // prepares the spooler, calls addParameters, runs the service, and maps the result through
  // entityFrom. restSpooler is the spooler created during this request, if any. targetSpoolerUri
  // is the spooler reported back to the client. addParameters must set the target before
  // entityFrom reads it.
  private abstract class ExecutionResponse {

    private com.raldanor.common.service.Spooler restSpooler;
    private String targetSpoolerUri;

    /**
     * Returns 400 when the SDF does not define the service, and 500 with a plain text message when
     * copying the file or preparing the parameters throws. Otherwise the result is whatever
     * AbstractResponseBuilder.build returns for the service's XML output.
     */
    Response build() {
      RestHttpServletRequest request = (RestHttpServletRequest) ContextUtils.getContext().getRequest();
      // Switched to form URL-encoded before the service runs. The REST request itself was declared
      // as JSON or as an octet stream.
      request.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
      ServiceDefinitionStore serviceDefinitionStore = Utils.locate(ServiceDefinitionStore.class);
      // sdf() and serviceUri() are called again below for the service run and for the error
      // message. SubmitResponse caches its resolved SDF, so all these calls see the same path.
      ServiceInfo serviceInfo = serviceDefinitionStore.getService(sdf(), serviceUri());
      if (serviceInfo != null) {
        Map<String, String[]> parameters = new HashMap<>();
        // try-with-resources closes the stream after the service has run, or after a failure. A
        // null stream from SubmitResponse is allowed and is simply not closed.
        try (InputStream content = content()) {
          // A file is copied only when there is both a non-blank name and a stream. For example, a
          // submit request always skips this branch because its filename() and content() are null.
          if (StringUtils.isNotBlank(filename()) && (content != null)) {
            setRestSpooler(downloadFile(serviceInfo, filename(), content));
          }
          else if (serviceInfo.getSpooler().timeToLive() >= 0L) {
            setRestSpooler(createSpooler(serviceInfo));
          }
          // addParameters runs after the spooler is prepared because both subclasses read
          // getRestSpooler() to choose the target URI.
          addParameters(parameters);
          return new AbstractResponseBuilder() {
            @Override
            protected Object buildEntity(Node result) {
              // Delegates to the subclass, so the same builder maps the output of the submit
              // service and of the upload service differently.
              return ExecutionResponse.this.entityFrom(result);
            }
          }.build(sdf(), serviceUri(), parameters);
        }
        catch (IOException | ResponseProcessingException e) {
          String message = String.format("Saving to spooler: %s", e.getMessage());
          RestUtils.log().error(message, e);
          // Only a spooler created in this request is removed. A spooler named by the client
          // through spoolerUri or the spooler header is never deleted here.
          if (getRestSpooler() != null) {
            try {
              Utils.locate(SpoolerRepository.class).delete(getRestSpooler());
            }
            catch (ServiceExecuteException see) {
              // A failed cleanup only logs a warning. The response is still the 500 describing the
              // original error.
              RestUtils.log().warn(String.format("REST service spooler not removed: %s", see.getMessage()));
            }
          }
          return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(message).build();
        }
      }

      // toString() supplies the service label of the error, either "Submit Service" or "Upload
      // Files".
      return Response.status(Response.Status.BAD_REQUEST).entity(newRestError(toString(), "Missing Service", String.format("Unable to find service %s for %s in EF Portal", serviceUri(), sdf()))).build();
    }

    abstract Object entityFrom(Node result);

    /**
     * The new spooler is built from the service's own spooler settings and belongs to the user in
     * the current context.
     */
    private com.raldanor.common.service.Spooler createSpooler(ServiceInfo serviceInfo) {
      return Utils.locate(SpoolerRepository.class).create(serviceInfo.getSpooler(), ContextUtils.getContext().getUser());
    }

    /**
     * Creates a spooler and copies the stream into a file named by the client inside its working
     * directory. The name is resolved against the normalized absolute working directory and
     * checked before any write. Names that escape the directory, such as "../x" or an absolute
     * "/etc/x", or that resolve to the directory itself, such as ".", cause an IOException.
     */
    private com.raldanor.common.service.Spooler downloadFile(ServiceInfo serviceInfo, String filename, InputStream content) throws IOException {
      com.raldanor.common.service.Spooler restSpooler = createSpooler(serviceInfo);
      RestUtils.log().debug(String.format("Created spooler %s", restSpooler.getWorkingDirectory()));
      if (content != null) {
        java.nio.file.Path base = restSpooler.getWorkingDirectory().toPath().toAbsolutePath().normalize();
        java.nio.file.Path target = base.resolve(filename).normalize();
        if (!target.startsWith(base) || target.equals(base)) {
          throw new IOException(String.format("Invalid file name: %s", filename));
        }
        // REPLACE_EXISTING overwrites a file of the same name instead of failing. For example,
        // "a/../f.txt" normalizes to f.txt directly under the working directory.
        Files.copy(content, target, StandardCopyOption.REPLACE_EXISTING);
        RestUtils.log().debug(String.format("Files in spooler\n%s", Arrays.toString(restSpooler.getWorkingDirectory().list())));
      }
      else {
        RestUtils.log().warn("Content is null on input stream, no file uploaded");
      }

      return restSpooler;
    }

    /**
     * Fills the parameters for the service run and must set the target spooler URI. It may throw
     * ResponseProcessingException, which build turns into a 500 and a spooler cleanup.
     */
    abstract void addParameters(Map<String, String[]> parameters) throws ResponseProcessingException;

    abstract String sdf();

    abstract String serviceUri();

    abstract String filename();

    abstract InputStream content();

    public void setRestSpooler(com.raldanor.common.service.Spooler restSpooler) {
      this.restSpooler = restSpooler;
    }

    public void setTargetSpoolerUri(String targetSpoolerUri) {
      this.targetSpoolerUri = targetSpoolerUri;
    }

    public com.raldanor.common.service.Spooler getRestSpooler() {
      return restSpooler;
    }

    public String getTargetSpoolerUri() {
      return targetSpoolerUri;
    }
  }

  // Runs a service chosen by the client. No file is streamed, so a spooler comes either from the
  // request's spoolerUri or from the service's own spooler setting.
  private class SubmitResponse extends ExecutionResponse {

    private final ServiceRequest serviceRequest;
    /**
     * Cache for the resolved SDF path, filled on the first call to sdf().
     */
    private String sdf;

    private SubmitResponse(ServiceRequest serviceRequest) {
      this.serviceRequest = serviceRequest;
    }

    @Override
    public String toString() {
      return "Submit Service";
    }

    @Override
    Object entityFrom(Node result) {
      if (RestUtils.log().isDebugEnabled()) {
        RestUtils.log().debug(String.format("Service execution output\n%s", RestUtils.safeNodeToString(result)));
      }

      // The client receives the target spooler URI together with the raw service output node, so
      // it can reuse that spooler in later calls.
      return ServiceSubmissionResponse.of(getTargetSpoolerUri(), result);
    }

    @Override
    void addParameters(Map<String, String[]> parameters) {
      if (RestUtils.log().isDebugEnabled()) {
        RestUtils.log().debug(String.format("Submitting %s from %s", serviceRequest.getUri(), sdf()));
        RestUtils.log().debug(String.format("%s has these parameters %s", serviceRequest.getUri(), serviceRequest.getOptions()));
      }

      // A client-supplied spoolerUri takes priority over the spooler created in build. If neither
      // exists, the target stays null and EF_REUSE_SPOOLER is not set.
      if (StringUtils.isNotBlank(serviceRequest.getSpoolerUri())) {
        setTargetSpoolerUri(serviceRequest.getSpoolerUri());
      }
      else if (getRestSpooler() != null) {
        setTargetSpoolerUri(getRestSpooler().getURI());
      }
      // Options are added before EF_REUSE_SPOOLER and _actionid, so those two keys override any
      // option with the same name.
      parameters.putAll(convert(serviceRequest.getOptions()));
      if (StringUtils.isNotBlank(getTargetSpoolerUri())) {
        parameters.put("EF_REUSE_SPOOLER", new String[]{getTargetSpoolerUri()});
      }

      // A null action adds no _actionid entry. An empty string is still passed on.
      if (serviceRequest.getAction() != null) {
        parameters.put("_actionid", new String[]{serviceRequest.getAction()});
      }
    }

    /**
     * Turns the option list into the name-to-values map the service expects. A null list gives an
     * empty map. When a name appears twice, the later entry wins because HashMap.put replaces the
     * earlier one.
     */
    private Map<String, String[]> convert(List<ServiceParam> parameters) {
      Map<String, String[]> map = new HashMap<>();
      if (parameters != null) {
        parameters.forEach(sp -> map.put(sp.getName(), sp.getValues()));
      }
      return map;
    }

    @Override
    String sdf() {
      // Resolved only once because build calls sdf() several times. A null SDF in the request gets
      // resolved again on each call.
      if (sdf == null) {
        sdf = ServerUtils.retrievePathSDF(ContextUtils.getContext().getRequest(), serviceRequest.getSdf());
      }
      return sdf;
    }

    @Override
    String serviceUri() {
      return serviceRequest.getUri();
    }

    @Override
    String filename() {
      return null;
    }

    @Override
    InputStream content() {
      return null;
    }
  }

  // Uploads the streamed file by running the file manager upload service. The file is first
  // written to a spooler created in build and then passed on to the target spooler chosen by the
  // client.
  private class UploadResponse extends ExecutionResponse {

    /**
     * Used both as the folder browsed to read the vroot and as the default upload path when no
     * path header was sent.
     */
    private static final String EF_SPOOLER_ROOT = "/";
    // one day in milliseconds
    private static final int ONE_DAY_TTL = 86400000;

    private final UploadRequest uploadRequest;

    private UploadResponse(UploadRequest uploadRequest) {
      this.uploadRequest = uploadRequest;
    }

    @Override
    public String toString() {
      return "Upload Files";
    }

    @Override
    Object entityFrom(Node result) {
      if (RestUtils.log().isDebugEnabled()) {
        RestUtils.log().debug(String.format("File upload output\n%s", RestUtils.safeNodeToString(result)));
      }

      return new SpoolerUploadResponse(getTargetSpoolerUri(), "File uploaded successfully.");
    }

    @Override
    void addParameters(Map<String, String[]> parameters) throws ResponseProcessingException {
      // With a spooler header, the file goes to that existing spooler. Without one, the spooler
      // created for the stream becomes the target, and its time to live is extended by
      // ONE_DAY_TTL.
      if (StringUtils.isNotBlank(uploadRequest.getSpoolerUri())) {
        setTargetSpoolerUri(uploadRequest.getSpoolerUri());
      }
      else {
        setTargetSpoolerUri(getRestSpooler().getURI());
        getRestSpooler().extendTTL(ONE_DAY_TTL);
      }
      // get the vroot by browsing the root of the target spooler
      Map<String, String[]> spoolerFilesParams = new HashMap<>();
      // The browse call reuses the target spooler, and EF_RESET_SPOOLER_TTL=false keeps its expiry
      // unchanged. These entries override nothing, because spoolerFiles sets only "spooler" and
      // "path" itself.
      spoolerFilesParams.put("EF_REUSE_SPOOLER", new String[]{getTargetSpoolerUri()});
      spoolerFilesParams.put("EF_RESET_SPOOLER_TTL", new String[]{Boolean.FALSE.toString()});
      Response spoolerFiles = SystemService.this.spoolerFiles(getTargetSpoolerUri(), EF_SPOOLER_ROOT, spoolerFilesParams);
      if (spoolerFiles.getStatus() == Response.Status.OK.getStatusCode()) {
        // An OK response from spoolerFiles carries the list built by Item.asList, so this cast
        // holds only on that status.
        List<Item> items = (List<Item>) spoolerFiles.getEntity();
        // An empty root listing gives no vroot to read, so the upload stops here. build then
        // returns a 500 and deletes the spooler it created.
        if (items.isEmpty()) {
          throw new ResponseProcessingException(spoolerFiles, String.format("Unable to get vroot from empty spooler: %s", getTargetSpoolerUri()));
        }

        // Only the first item's vroot is used. For example, if the first root entry reports vroot
        // "/home/u", that value is sent as the upload's vroot.
        parameters.put("vroot", new String[]{items.get(0).getVroot()});
        parameters.put("spooler", new String[]{getTargetSpoolerUri()});
        // A blank or missing path header uploads to the spooler root.
        parameters.put("path", new String[]{StringUtils.isNotBlank(uploadRequest.getPath()) ? uploadRequest.getPath() : EF_SPOOLER_ROOT});
        RestUtils.log().debug(String.format("File name being uploaded: %s", uploadRequest.getFilename()));
        // Only the single streamed file name is listed for upload.
        parameters.put("files", new String[]{uploadRequest.getFilename()});
        parameters.put("isRest", new String[]{Boolean.TRUE.toString()});
        // tell fm/upload to reuse this one
        parameters.put("EF_REUSE_SPOOLER", new String[]{getRestSpooler().getURI()});
        parameters.put("EF_RESET_SPOOLER_TTL", new String[]{Boolean.FALSE.toString()});
      }
      else {
        // Any non-OK browse status, such as a 400 for an unknown spooler, also aborts the upload
        // with a ResponseProcessingException.
        throw new ResponseProcessingException(spoolerFiles, String.format("Error trying to get vroot from spooler: %s", getTargetSpoolerUri()));
      }
    }

    @Override
    String sdf() {
      // The file manager SDF path is expanded on every call from the EF_ROOT variable.
      return Utils.expand("${EF_ROOT}/plugins/fm/WEBAPP/lib/xml/com.raldanor.fm.xml");
    }

    @Override
    String serviceUri() {
      return "//com.raldanor.fm/upload";
    }

    @Override
    String filename() {
      // Both values come straight from the request. A blank name or a null stream skips the copy
      // in build, and the spooler may then be created only from the service's time-to-live
      // setting.
      return uploadRequest.getFilename();
    }

    @Override
    InputStream content() {
      return uploadRequest.getContent();
    }
  }
}
