package com.raldanor.rest.grid;

import com.raldanor.rest.RestError;
import com.raldanor.rest.RestResponse;
import com.raldanor.rest.RestUtils;
import com.raldanor.timing.Traced;

import io.swagger.v3.oas.annotations.ExternalDocumentation;
import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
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
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * EF Portal REST API to manage GRID, MONITOR, and SYSTEM endpoints.
 */
@OpenAPIDefinition(info = @Info(title = "EF Portal REST API", //
        description = "EF Portal REST API to manage GRID, MONITOR, and SYSTEM endpoints.", version = "1.0", //
        contact = @Contact(name = "Vendor Co", //
                url = "https://vendor.example/", //
                email = "info@vendor.example") //
), //
        tags = @Tag(name = "eftoken", description = "Your personal access token is used for authentication when using the EF Portal REST API.\n\n"
                + "Find your personal access token in your EF Portal Settings page."), //
        externalDocs = @ExternalDocumentation(description = "Find out more", //
                url = "https://support.vendor.example/kb/"), //
        security = @SecurityRequirement(name = "eftoken") //
)
@SecurityScheme( //
        name = "eftoken", //
        type = SecuritySchemeType.HTTP, //
        scheme = "bearer", //
        bearerFormat = "EF Portal personal access token", //
        description = "Your personal access token is used for authentication when using the EF Portal REST API.\n\n"
                + "Find your personal access token in your EF Portal Settings page." //
)
@Path("/grid")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)

public class GridService {

    /**
     * GRID jobs list.
     */
    public static final String GRID_LIST_JOBS_DATA = "//com.raldanor.grid/list.jobs.data";

    /**
     * GRID job operations
     */
    public static final String GRID_JOB_ACTION_WS = "//com.raldanor.grid/job.action.ws";

    /**
     * GRID all jobs list.
     */
    public static final String GRID_LIST_ALL_JOBS_DATA = "//com.raldanor.grid/list.all.jobs.data";

    /**
     * Default constructor.
     */
    public GridService() {
    }

    /**
     * <b>List Clusters Details</b><br>
     * <br>
     * This endpoint performs a GET operation to retrieve a list of all available
     * clusters.
     *
     * @return Response
     */
    @Operation( //
            summary = "Retrieves a list of all clusters currently available.", //
            description = "**List Clusters Details**<br/><br/>"
                    + "This endpoint performs a GET operation to retrieve a list of all available clusters.", //
            responses = { //
                    @ApiResponse(responseCode = "200", //
                            description = "Returns a list of clusters. If no clusters are detected, the list will be empty.", //
                            content = @Content(array = @ArraySchema(schema = @Schema(implementation = Cluster.class))) //
                    ), //
                    @ApiResponse(responseCode = "400", //
                            description = "Bad request because underlying clusters are not working.", //
                            content = @Content(schema = @Schema(implementation = RestError.class)) //
                    ) //
            } //
    )

    @GET
    @Path("/clusters")
    @Traced
    public Response clusters() {
        // Each endpoint supplies only the conversion step. parse turns the ServiceData into the
        // object returned for this endpoint, and build is given the service path and the parameter
        // map.
        GridDataParser parser = new GridDataParser() {
            @Override
            public Object parse(ServiceData data) throws RestException {
                return GridData.getInstance().listClusters(data);
            }
        };

        // This endpoint offers no grid or cluster selection, so the service is always called with
        // an empty parameter map.
        return parser.build("//com.raldanor.grid/list.clusters.data", new HashMap<>());
    }

    /**
     * <b>Get Host Details</b><br>
     * <br>
     * This endpoint performs a GET operation to retrieve details about a specific
     * host by its name.
     *
     * @param host    The name of the host to lookup.
     * @param grid    Optional Path of HPC scheduler or VDI session manager to use.
     *                Not specifying this value means the default is used.
     * @param cluster Optional Cluster to use. Not specifying this value means the
     *                default is used.
     * @return Response
     */
    @Operation( //
            summary = "Retrieves detailed information about a host by specifying its name.", //
            description = "**Get Host Details**<br/><br/>"
                    + "This endpoint performs a GET operation to retrieve details about a specific host by its name.", //
            responses = { //
                    @ApiResponse(responseCode = "200", //
                            description = "Returns the details of the requested host.", //
                            content = @Content(schema = @Schema(implementation = Host.class)) //
                    ), //
                    @ApiResponse(responseCode = "400", //
                            description = "Bad request because underlying host cannot be found.", //
                            content = @Content(schema = @Schema(implementation = RestError.class)) //
                    ) //
            } //
    )
    @GET
    @Path("/hosts/{name}")
    @Traced
    public Response getHost(
            @Parameter(description = "Host to lookup by.", required = true) @PathParam("name") String host,
            @Parameter(description = "HPC scheduler or VDI session manager to use. Not specifying this value means the default is used.") @QueryParam("grid") String grid,
            @Parameter(description = "Cluster to use. Not specifying this value means the default is used.") @QueryParam("cluster") String cluster) {

        // A missing value is formatted by %s as the word "null", so an omitted grid shows up as
        // grid 'null' in this message.
        RestUtils.log().debug(String.format("Parameters: host '%s', grid '%s', cluster '%s'", host, grid, cluster));

        // Each entry is a one-element array. The map type allows several values per key, but every
        // endpoint here sends exactly one.
        Map<String, String[]> parameters = new HashMap<>();

        // The {name} template matches exactly one non-empty path segment, so host always holds a
        // string here. It goes into the map unconditionally, while grid and cluster are optional.
        parameters.put("host", new String[] { host });

        // StringUtils.isNotBlank gives the same result as the null and isBlank checks used by the
        // other endpoints. Null, empty and whitespace-only values are all left out of the map,
        // which is what lets the default grid apply.
        if (StringUtils.isNotBlank(grid)) {
            parameters.put("grid", new String[] { grid });
        }

        // Same rule for the cluster: only a non-blank value is sent on, otherwise the default
        // cluster is used.
        if (StringUtils.isNotBlank(cluster)) {
            parameters.put("cluster", new String[] { cluster });
        }

        GridDataParser parser = new GridDataParser() {
            @Override
            public Object parse(ServiceData data) throws RestException {
                // Unlike every other endpoint, parse here receives host, grid and cluster as
                // arguments as well as through the parameter map. These arguments are the raw
                // values, so a blank or null grid or cluster still reaches getHost even though it
                // was left out of the map above.
                return GridData.getInstance().getHost(data, host, grid, cluster);
            }
        };

        // host.info.data is called with "host" always set and with grid and cluster only when they
        // are non-blank.
        return parser.build("//com.raldanor.grid/host.info.data", parameters);
    }

    /**
     * <b>List Hosts Details</b><br>
     * <br>
     * This endpoint performs a GET operation to retrieve a list of all available
     * hosts.
     *
     * @param grid    Optional Path of HPC scheduler or VDI session manager to use.
     *                Not specifying this value means the default is used.
     * @param cluster Optional Cluster to use. Not specifying this value means the
     *                default is used.
     * @return Response
     */
    @Operation( //
            summary = "Retrieves a list of all available hosts.", //
            description = "**List Hosts Details**<br/><br/>"
                    + "This endpoint performs a GET operation to retrieve a list of all available hosts.", //
            responses = { //
                    @ApiResponse(responseCode = "200", //
                            description = "Returns a list of hosts. If no hosts are detected, the list will be empty.", //
                            content = @Content(array = @ArraySchema(schema = @Schema(implementation = Host.class))) //
                    ), //
                    @ApiResponse(responseCode = "400", //
                            description = "Bad request because underlying cluster gave an error.", //
                            content = @Content(schema = @Schema(implementation = RestError.class)) //
                    ) //
            } //
    )
    @GET
    @Path("/hosts")
    @Traced
    public Response hosts(
            @Parameter(description = "HPC scheduler or VDI session manager to use. Not specifying this value means the default is used.") @QueryParam("grid") String grid,
            @Parameter(description = "Cluster to use. Not specifying this value means the default is used.") @QueryParam("cluster") String cluster) {
        RestUtils.log().debug(String.format("Parameters: grid '%s', cluster '%s'", grid, cluster));

        Map<String, String[]> parameters = new HashMap<>();

        // A blank value is treated as absent rather than passed on, because leaving the key out is
        // what selects the default scheduler or session manager. For example, "?grid=%20" is
        // decoded to a single space and behaves like no grid at all.
        if (null != grid && !grid.isBlank()) {
            parameters.put("grid", new String[] { grid });
        }

        // Same rule for the cluster: null, empty and whitespace-only values are dropped so the
        // default cluster applies.
        if (null != cluster && !cluster.isBlank()) {
            parameters.put("cluster", new String[] { cluster });
        }

        GridDataParser parser = new GridDataParser() {
            @Override
            public Object parse(ServiceData data) throws RestException {
                return GridData.getInstance().listHosts(data);
            }
        };

        // The hosts list takes no required parameter, so the map may be empty when neither grid
        // nor cluster is given.
        return parser.build("//com.raldanor.grid/list.hosts.data", parameters);
    }

    /**
     * <b>List Queues Details</b><br>
     * <br>
     * This endpoint performs a GET operation to retrieve a list of all available
     * queues.
     *
     * @param grid    Optional Path of HPC scheduler or VDI session manager to use.
     *                Not specifying this value means the default is used.
     * @param cluster Optional Cluster to use. Not specifying this value means the
     *                default is used.
     * @return Response
     */
    @Operation( //
            summary = "Retrieves a list of all available queues.", //
            description = "**List Queues Details**<br/><br/>"
                    + "This endpoint performs a GET operation to retrieve a list of all available queues.", //
            responses = { //
                    @ApiResponse(responseCode = "200", //
                            description = "Returns a list of queues. If no queues are detected, the list will be empty.", //
                            content = @Content(array = @ArraySchema(schema = @Schema(implementation = Queue.class))) //
                    ), //
                    @ApiResponse(responseCode = "400", //
                            description = "Bad request because underlying cluster gave an error.", //
                            content = @Content(schema = @Schema(implementation = RestError.class)) //
                    ) //
            } //
    )
    @GET
    @Path("/queues")
    @Traced
    public Response queues(
            @Parameter(description = "HPC scheduler or VDI session manager to use. Not specifying this value means the default is used.") @QueryParam("grid") String grid,
            @Parameter(description = "Cluster to use. Not specifying this value means the default is used.") @QueryParam("cluster") String cluster) {
        RestUtils.log().debug(String.format("Parameters: grid '%s', cluster '%s'", grid, cluster));

        Map<String, String[]> parameters = new HashMap<>();

        if (null != grid && !grid.isBlank()) {
            parameters.put("grid", new String[] { grid });
        }

        if (null != cluster && !cluster.isBlank()) {
            parameters.put("cluster", new String[] { cluster });
        }

        GridDataParser parser = new GridDataParser() {
            @Override
            public Object parse(ServiceData data) throws RestException {
                return GridData.getInstance().listQueues(data);
            }
        };

        // As with hosts, an empty map here means the default grid and cluster are used.
        return parser.build("//com.raldanor.grid/list.queues.data", parameters);
    }

    /**
     * <b>List My Jobs Details</b><br>
     * <br>
     * This endpoint performs a GET operation to retrieve a list of jobs owned by
     * the authenticated user.
     *
     * @param grid    Optional Path of HPC scheduler or VDI session manager to use.
     *                Not specifying this value means the default is used.
     * @param cluster Optional Cluster to use. Not specifying this value means the
     *                default is used.
     * @return Response
     */
    @Operation( //
            summary = "Retrieves a list of jobs owned by the authenticated user.", //
            description = "**List My Jobs Details**<br/><br/>"
                    + "This endpoint performs a GET operation to retrieve a list of jobs owned by the authenticated user.", //
            responses = { //
                    @ApiResponse(responseCode = "200", //
                            description = "Returns a list of jobs belonging to the user. If no jobs are detected, the list will be empty.", //
                            content = @Content(array = @ArraySchema(schema = @Schema(implementation = Job.class))) //
                    ), //
                    @ApiResponse(responseCode = "400", //
                            description = "Bad request because underlying cluster gave an error.", //
                            content = @Content(schema = @Schema(implementation = RestError.class)) //
                    ) //
            } //
    )
    @GET
    @Path("/jobs")
    @Traced
    public Response myJobs(
            @Parameter(description = "HPC scheduler or VDI session manager to use. Not specifying this value means the default is used.") @QueryParam("grid") String grid,
            @Parameter(description = "Cluster to use. Not specifying this value means the default is used.") @QueryParam("cluster") String cluster) {
        RestUtils.log().debug(String.format("Parameters: grid '%s', cluster '%s'", grid, cluster));

        Map<String, String[]> parameters = new HashMap<>();

        if (null != grid && !grid.isBlank()) {
            // Only a non-blank grid is sent, so an empty query value selects the default scheduler
            // for the user's job list.
            parameters.put("grid", new String[] { grid });
        }

        if (null != cluster && !cluster.isBlank()) {
            parameters.put("cluster", new String[] { cluster });
        }

        GridDataParser parser = new GridDataParser() {
            @Override
            public Object parse(ServiceData data) throws RestException {
                return GridData.getInstance().listJobs(data);
            }
        };

        // The user's own jobs come from GRID_LIST_JOBS_DATA. allJobs uses GRID_LIST_ALL_JOBS_DATA
        // and a different GridData method, so the two lists are built separately even though they
        // take the same parameters.
        return parser.build(GridService.GRID_LIST_JOBS_DATA, parameters);
    }

    /**
     * <b>All Jobs Details</b><br>
     * <br>
     * This endpoint performs a GET operation to retrieve all jobs currently running
     * on the specified cluster.
     *
     * @param grid    Optional Path of HPC scheduler or VDI session manager to use.
     *                Not specifying this value means the default is used.
     * @param cluster Optional Cluster to use. Not specifying this value means the
     *                default is used.
     * @return Response
     */
    @Operation( //
            summary = "Retrieves a list of all jobs currently running on the specified cluster.", //
            description = "**All Jobs Details**<br/><br/>"
                    + "This endpoint performs a GET operation to retrieve all jobs currently running on the specified cluster.", //
            responses = { //
                    @ApiResponse(responseCode = "200", //
                            description = "Returns a list of jobs running on the cluster. If no jobs are detected, the list will be empty.", //
                            content = @Content(array = @ArraySchema(schema = @Schema(implementation = Job.class))) //
                    ), //
                    @ApiResponse(responseCode = "400", //
                            description = "Bad request because underlying cluster gave an error.", //
                            content = @Content(schema = @Schema(implementation = RestError.class)) //
                    ) //
            } //
    )
    @GET
    @Path("/jobs/all")
    @Traced
    public Response allJobs(
            @Parameter(description = "HPC scheduler or VDI session manager to use. Not specifying this value means the default is used.") @QueryParam("grid") String grid,
            @Parameter(description = "Cluster to use. Not specifying this value means the default is used.") @QueryParam("cluster") String cluster) {
        RestUtils.log().debug(String.format("Parameters: grid '%s', cluster '%s'", grid, cluster));

        Map<String, String[]> parameters = new HashMap<>();

        if (null != grid && !grid.isBlank()) {
            // Only a non-blank grid is sent, so an empty query value selects the default scheduler
            // for the full job list.
            parameters.put("grid", new String[] { grid });
        }

        if (null != cluster && !cluster.isBlank()) {
            parameters.put("cluster", new String[] { cluster });
        }

        GridDataParser parser = new GridDataParser() {
            @Override
            public Object parse(ServiceData data) throws RestException {
                return GridData.getInstance().listAllJobs(data);
            }
        };

        // This service path is also used by jobsByHost. Any change here affects that endpoint too.
        return parser.build(GridService.GRID_LIST_ALL_JOBS_DATA, parameters);
    }

    /**
     * <b>Find Jobs in Spooler Details</b><br>
     * <br>
     * This endpoint performs a GET operation to retrieve a list of jobs associated
     * with a specified spooler URI.
     *
     * @param uri     The spooler URI to search for jobs.
     * @param grid    Optional Path of HPC scheduler or VDI session manager to use.
     *                Not specifying this value means the default is used.
     * @param cluster Optional Cluster to use. Not specifying this value means the
     *                default is used.
     * @return Response
     */
    @Operation( //
            summary = "Retrieves a list of jobs associated with the specified spooler URI.", //
            description = "**Find Jobs in Spooler Details**<br/><br/>"
                    + "This endpoint performs a GET operation to retrieve a list of jobs associated with a specified spooler URI.", //
            responses = { //
                    @ApiResponse(responseCode = "200", //
                            description = "Returns a list of jobs linked to the spooler. If no jobs are detected, the list will be empty.", //
                            content = @Content(array = @ArraySchema(schema = @Schema(implementation = Job.class))) //
                    ), //
                    @ApiResponse(responseCode = "400", //
                            description = "Bad request because underlying cluster gave an error.", //
                            content = @Content(schema = @Schema(implementation = RestError.class)) //
                    ) //
            } //
    )
    @GET
    @Path("/jobs/spooler")
    @Traced
    public Response jobsBySpooler(
            @Parameter(description = "Spooler containing jobs to look for.", required = true) @QueryParam("uri") String uri,
            @Parameter(description = "HPC scheduler or VDI session manager to use. Not specifying this value means the default is used.") @QueryParam("grid") String grid,
            @Parameter(description = "Cluster to use. Not specifying this value means the default is used.") @QueryParam("cluster") String cluster) {
        // The caller may send either a spooler URI or a plain directory. spoolerdir starts as the
        // raw value so that the unprefixed form needs no extra branch.
        String spoolerdir = uri;

        if (uri.startsWith("spooler://")) {
            spoolerdir = uri.substring("spooler://".length());
        }

        // This is logged after the prefix has been removed, so the message shows the value
        // actually sent as spoolerdir rather than the URI as received.
        RestUtils.log().debug(String.format("Parameters: spoolerdir '%s', grid '%s', cluster '%s'", spoolerdir, grid, cluster));

        Map<String, String[]> parameters = new HashMap<>();

        parameters.put("spoolerdir", new String[] { spoolerdir });

        if (null != grid && !grid.isBlank()) {
            parameters.put("grid", new String[] { grid });
        }

        if (null != cluster && !cluster.isBlank()) {
            parameters.put("cluster", new String[] { cluster });
        }

        GridDataParser parser = new GridDataParser() {
            @Override
            public Object parse(ServiceData data) throws RestException {
                return GridData.getInstance().listJobsBySpooler(data);
            }
        };

        // Spooler lookups have their own service path and take "spoolerdir" in addition to the
        // optional grid and cluster.
        return parser.build("//com.raldanor.grid/spooler.jobs.data", parameters);
    }

    /**
     * <b>Find Jobs on Host Details</b><br>
     * <br>
     * This endpoint performs a GET operation to retrieve a list of jobs running on
     * a specified host.
     *
     * @param host    The name of the host.
     * @param grid    Optional Path of HPC scheduler or VDI session manager to use.
     *                Not specifying this value means the default is used.
     * @param cluster Optional Cluster to use. Not specifying this value means the
     *                default is used.
     * @return Response
     */
    @GET
    @Path("/jobs/host/{name}")
    @Operation( //
            summary = "Retrieves a list of all jobs running on the specified host.", //
            description = "**Find Jobs on Host Details**<br/><br/>"
                    + "This endpoint performs a GET operation to retrieve a list of jobs running on a specified host.", //
            responses = { //
                    @ApiResponse(responseCode = "200", //
                            description = "Returns a list of jobs currently running on the host. If no jobs are detected, the list will be empty.", //
                            content = @Content(array = @ArraySchema(schema = @Schema(implementation = Job.class))) //
                    ), //
                    @ApiResponse(responseCode = "400", //
                            description = "Bad request because underlying cluster gave an error.", //
                            content = @Content(schema = @Schema(implementation = RestError.class)) //
                    ) //
            } //
    )
    @Traced
    public Response jobsByHost(
            @Parameter(description = "Host which jobs to look for.", required = true) @PathParam("name") String host,
            @Parameter(description = "HPC scheduler or VDI session manager to use. Not specifying this value means the default is used.") @QueryParam("grid") String grid,
            @Parameter(description = "Cluster to use. Not specifying this value means the default is used.") @QueryParam("cluster") String cluster) {
        RestUtils.log().debug(String.format("Parameters: host '%s', grid '%s', cluster '%s'", host, grid, cluster));

        Map<String, String[]> parameters = new HashMap<>();

        // As in getHost, the path template guarantees a non-empty host, so it is always added. It
        // is the only entry that sets this endpoint apart from allJobs.
        parameters.put("host", new String[] { host });

        if (null != grid && !grid.isBlank()) {
            parameters.put("grid", new String[] { grid });
        }

        if (null != cluster && !cluster.isBlank()) {
            parameters.put("cluster", new String[] { cluster });
        }

        GridDataParser parser = new GridDataParser() {
            @Override
            public Object parse(ServiceData data) throws RestException {
                return GridData.getInstance().listJobsByHost(data);
            }
        };

        // This uses the same service path as allJobs. The two endpoints differ only in the "host"
        // entry added above and in the listJobsByHost call made by parse. Changing
        // GRID_LIST_ALL_JOBS_DATA therefore changes both endpoints at once.
        return parser.build(GridService.GRID_LIST_ALL_JOBS_DATA, parameters);
    }

    /**
     * <b>Find Job Details</b><br>
     * <br>
     * This endpoint performs a GET operation to retrieve details about a specific
     * job using its unique ID.
     *
     * @param id      The unique ID of the job.
     * @param grid    Optional Path of HPC scheduler or VDI session manager to use.
     *                Not specifying this value means the default is used.
     * @param cluster Optional Cluster to use. Not specifying this value means the
     *                default is used.
     * @return Response
     */
    @GET
    @Path("/jobs/{id}")
    @Operation( //
            summary = "Retrieves detailed information about a job by specifying its unique ID.", //
            description = "**Find Job Details**<br/><br/>"
                    + "This endpoint performs a GET operation to retrieve details about a specific job using its unique ID.", //
            responses = { //
                    @ApiResponse(responseCode = "200", //
                            description = "Returns the details of the requested job.", //
                            content = @Content(schema = @Schema(implementation = Job.class)) //
                    ), //
                    @ApiResponse(responseCode = "400", //
                            description = "Bad request because underlying job cannot be found.", //
                            content = @Content(schema = @Schema(implementation = RestError.class)) //
                    ) //
            } //
    )
    @Traced
    public Response jobInfo(@Parameter(description = "Job to look for", required = true) @PathParam("id") String id,
            @Parameter(description = "HPC scheduler or VDI session manager to use. Not specifying this value means the default is used.") @QueryParam("grid") String grid,
            @Parameter(description = "Cluster to use. Not specifying this value means the default is used.") @QueryParam("cluster") String cluster) {
        // GET /grid/jobs/all and GET /grid/jobs/spooler never reach this method. JAX-RS prefers
        // the template with more literal characters, so those requests go to allJobs and
        // jobsBySpooler. A job whose id is "all" or "spooler" cannot be looked up through this
        // path.
        RestUtils.log().debug(String.format("Parameters: id '%s', grid '%s', cluster '%s'", id, grid, cluster));

        Map<String, String[]> parameters = new HashMap<>();

        // The {id} template matches one non-empty segment, so the job id is always present. It is
        // stored under "jobid", not under the path parameter's name.
        parameters.put("jobid", new String[] { id });

        if (null != grid && !grid.isBlank()) {
            parameters.put("grid", new String[] { grid });
        }

        if (null != cluster && !cluster.isBlank()) {
            parameters.put("cluster", new String[] { cluster });
        }

        GridDataParser parser = new GridDataParser() {
            @Override
            public Object parse(ServiceData data) throws RestException {
                return GridData.getInstance().getJobInfo(data);
            }
        };

        // Job details use their own service path. The job is identified only by "jobid" and the
        // optional grid and cluster.
        return parser.build("//com.raldanor.grid/job.info.data", parameters);
    }

    /**
     * <b>Cancel Job Details</b><br>
     * <br>
     * This endpoint performs a DELETE operation to cancel a job identified by its
     * unique ID.
     *
     * @param id      The ID of the job to cancel.
     * @param grid    Optional Path of HPC scheduler or VDI session manager to use.
     *                Not specifying this value means the default is used.
     * @param cluster Optional Cluster to use. Not specifying this value means the
     *                default is used.
     * @return Response
     */
    @Operation( //
            summary = "Terminates a job by specifying its unique ID.", //
            description = "**Cancel Job Details**<br/><br/>"
                    + "This endpoint performs a DELETE operation to cancel a job identified by its unique ID.", //
            responses = { //
                    @ApiResponse(responseCode = "200", //
                            description = "Indicates the job was successfully canceled.", //
                            content = @Content(schema = @Schema(implementation = RestResponse.class)) //
                    ), //
                    @ApiResponse(responseCode = "400", //
                            description = "Bad request because underlying job cannot be cancelled.", //
                            content = @Content(schema = @Schema(implementation = RestError.class)) //
                    ) //
            } //
    )
    @DELETE
    @Path("/jobs/{id}")
    @Traced
    public Response cancelJob(@Parameter(description = "Job to cancel.", required = true) @PathParam("id") String id,
            @Parameter(description = "HPC scheduler or VDI session manager to use. Not specifying this value means the default is used.") @QueryParam("grid") String grid,
            @Parameter(description = "Cluster to use. Not specifying this value means the default is used.") @QueryParam("cluster") String cluster) {
        RestUtils.log().debug(String.format("Parameters: id '%s', grid '%s', cluster '%s'", id, grid, cluster));

        Map<String, String[]> parameters = new HashMap<>();

        // The path segment named "id" is sent under the key "jobid". jobInfo, suspendJob and
        // resumeJob use the same key, so a rename has to be made in all four places.
        parameters.put("jobid", new String[] { id });
        // The kill, suspend and resume endpoints all post to GRID_JOB_ACTION_WS. The "action"
        // value alone tells the service which operation to run, so editing this string changes
        // what a DELETE on a job does.
        parameters.put("action", new String[] { "kill" });

        if (null != grid && !grid.isBlank()) {
            parameters.put("grid", new String[] { grid });
        }

        if (null != cluster && !cluster.isBlank()) {
            parameters.put("cluster", new String[] { cluster });
        }

        GridDataParser parser = new GridDataParser() {
            @Override
            public Object parse(ServiceData data) throws RestException {
                return GridData.getInstance().cancelJob(data);
            }
        };

        // The same service handles kill, suspend and resume. Only the "action" entry set above
        // differs between these calls.
        return parser.build(GridService.GRID_JOB_ACTION_WS, parameters);
    }

    /**
     * <b>Suspend Job Details</b><br>
     * <br>
     * This endpoint performs a POST operation to suspend an active job using its
     * unique ID.
     *
     * @param id      The ID of the job to suspend.
     * @param grid    Optional Path of HPC scheduler or VDI session manager to use.
     *                Not specifying this value means the default is used.
     * @param cluster Optional Cluster to use. Not specifying this value means the
     *                default is used.
     * @return Response
     */
    @Operation( //
            summary = "Pauses an active job by specifying its unique ID.", //
            description = "**Suspend Job Details**<br/><br/>"
                    + "This endpoint performs a POST operation to suspend an active job using its unique ID.", //
            responses = { //
                    @ApiResponse(responseCode = "200", //
                            description = "Confirms the job was successfully suspended.", //
                            content = @Content(schema = @Schema(implementation = RestResponse.class)) //
                    ), //
                    @ApiResponse(responseCode = "400", //
                            description = "Bad request because underlying job cannot be suspended.", //
                            content = @Content(schema = @Schema(implementation = RestError.class)) //
                    ) //
            } //
    )
    @POST
    @Path("/jobs/suspend/{id}")
    @Traced
    public Response suspendJob(@Parameter(description = "Job to suspend.", required = true) @PathParam("id") String id,
            @Parameter(description = "HPC scheduler or VDI session manager to use. Not specifying this value means the default is used.") @QueryParam("grid") String grid,
            @Parameter(description = "Cluster to use. Not specifying this value means the default is used.") @QueryParam("cluster") String cluster) {
        RestUtils.log().debug(String.format("Parameters: id '%s', grid '%s', cluster '%s'", id, grid, cluster));

        Map<String, String[]> parameters = new HashMap<>();

        parameters.put("jobid", new String[] { id });
        // "suspend" is the action name sent to the shared job action service. resumeJob sends
        // "resume" to undo it.
        parameters.put("action", new String[] { "suspend" });

        if (null != grid && !grid.isBlank()) {
            parameters.put("grid", new String[] { grid });
        }

        if (null != cluster && !cluster.isBlank()) {
            parameters.put("cluster", new String[] { cluster });
        }

        GridDataParser parser = new GridDataParser() {
            @Override
            public Object parse(ServiceData data) throws RestException {
                return GridData.getInstance().suspendJob(data);
            }
        };

        // The shared job action service is used here as well, with "suspend" as its action.
        return parser.build(GridService.GRID_JOB_ACTION_WS, parameters);
    }

    /**
     * <b>Resume Job Details</b><br>
     * <br>
     * This endpoint performs a POST operation to resume a previously suspended job
     * using its unique ID.
     *
     * @param id      The ID of the job to resume.
     * @param grid    Optional Path of HPC scheduler or VDI session manager to use.
     *                Not specifying this value means the default is used.
     * @param cluster Optional Cluster to use. Not specifying this value means the
     *                default is used.
     * @return Response
     */
    @Operation( //
            summary = "Resumes a previously suspended job by specifying its unique ID.", //
            description = "**Resume Job Details**<br/><br/>"
                    + "This endpoint performs a POST operation to resume a previously suspended job using its unique ID.", //
            responses = { //
                    @ApiResponse(responseCode = "200", //
                            description = "Indicates the job was successfully resumed.", //
                            content = @Content(schema = @Schema(implementation = RestResponse.class)) //
                    ), //
                    @ApiResponse(responseCode = "400", //
                            description = "Bad request because underlying job cannot be resumed.", //
                            content = @Content(schema = @Schema(implementation = RestError.class)) //
                    ) //
            } //
    )
    @POST
    @Path("/jobs/resume/{id}")
    @Traced
    public Response resumeJob(@Parameter(description = "Job to resume.", required = true) @PathParam("id") String id,
            @Parameter(description = "HPC scheduler or VDI session manager to use. Not specifying this value means the default is used.") @QueryParam("grid") String grid,
            @Parameter(description = "Cluster to use. Not specifying this value means the default is used.") @QueryParam("cluster") String cluster) {
        RestUtils.log().debug(String.format("Parameters: id '%s', grid '%s', cluster '%s'", id, grid, cluster));

        Map<String, String[]> parameters = new HashMap<>();

        parameters.put("jobid", new String[] { id });
        // "resume" is the action name sent to the shared job action service for a job that was
        // suspended through suspendJob.
        parameters.put("action", new String[] { "resume" });

        if (null != grid && !grid.isBlank()) {
            parameters.put("grid", new String[] { grid });
        }

        if (null != cluster && !cluster.isBlank()) {
            parameters.put("cluster", new String[] { cluster });
        }

        GridDataParser parser = new GridDataParser() {
            @Override
            public Object parse(ServiceData data) throws RestException {
                return GridData.getInstance().resumeJob(data);
            }
        };

        // The shared job action service is used again, this time with the "resume" action.
        return parser.build(GridService.GRID_JOB_ACTION_WS, parameters);
    }

}
