/*
 * Relays a file held by a remote agent's spooler to a browser client over two HTTP requests that
 * meet through a shared map. A client request is checked for spooler, file and ownership,
 * registered under a random request ID, and turned into a DownloadService that the ServiceExecutor
 * runs; the agent then posts the file back to the same servlet with the query "downloadResponse"
 * and the ID in the EFDownloadID header. The agent-side thread copies that body into the client's
 * response and releases a semaphore in the shared DownloadRequestAttributes, which the client-side
 * thread waits on. In streaming mode the client thread repeats the service call, advancing the
 * offset after each agent post, until the entry disappears, an error occurs or inactivity expires.
 */
package com.raldanor.server.download;

import com.raldanor.common.User;
import com.raldanor.common.service.ServiceExecutor;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.ConfiguredServlet;
import com.raldanor.server.browser.BrowserInfo;
import com.raldanor.server.browser.DetectBrowser;
import com.raldanor.server.services.multipart.BufferedServletInputStream;
import com.raldanor.server.utils.ServerUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class RemoteDownloadManager extends AbstractDownloadManager {

    /**
     * Upper bound, in milliseconds (120 s), on how long a non-streaming client thread waits for
     * the agent post to finish before dropping its entry.
     */
    private static final long DOWNLOAD_FINALIZATION_TIMEOUT = 120 * 1000;
    /**
     * Size, in bytes, to which each small chunk is padded with filler while the streamed file
     * offset is still zero.
     */
    private static final int FIRST_STREAMING_PAYLOAD_MINSIZE = 4096;
    /**
     * Filler byte value used for padding and connection probes unless getFiller picks zero for
     * older IE versions.
     */
    private static final byte DEFAULT_FILLER_CHAR = 27;

    /**
     * Supplies the random part of every request ID from getUniqueID.
     */
    private static final Random RANDOM = new SecureRandom();

    /**
     * Keyed by request ID and shared between client-request threads and agent-response threads; an
     * entry exists only while its download is in progress, and removing it is how either side
     * tells the streaming loop to stop.
     */
    private final Map<String, DownloadRequestAttributes> downloadReqs = Collections.synchronizedMap(new HashMap<String, DownloadRequestAttributes>());
    private final ServiceExecutor itsExecutor = Utils.locate(ServiceExecutor.class);

    /**
     * Routes agent posts (query "downloadResponse") to the agent-side handler and every other
     * request to the client-side handler.
     */
    @Override
    public void executeDownload(final HttpServletRequest request,
            final HttpServletResponse response) throws IOException {
        if (isDownloadResponse(request)) {
            handleAgentRequest(request, response);
        } else {
            handleClientRequest(request, response);
        }
    }

    @Override
    public boolean recognizeRequestSequence(final HttpServletRequest request) {
        return isDownloadResponse(request);
    }

    /**
     * True only when the whole query string equals "downloadResponse", ignoring case; any extra
     * parameter makes it a client request.
     */
    private static boolean isDownloadResponse(final HttpServletRequest request) {
        return "downloadResponse".equalsIgnoreCase(request.getQueryString());
    }

    /**
     * Builds the URL the agent posts back to, from scheme, "://", server name, ":", port, "/", the
     * root context and the servlet path of the client's own request, so the response reaches this
     * servlet.
     */
    private String getServletURI(final HttpServletRequest clientRequest) {
        final String servletURI = new StringBuilder(clientRequest.getScheme()) //
                .append("://").append(clientRequest.getServerName()) //
                .append(":").append(clientRequest.getServerPort()) //
                .append("/").append(Utils.getRootContext()) //
                .append(clientRequest.getServletPath()).toString();
        getLog().debug(new StringBuilder("Download servlet URI (").append(servletURI).append(")").toString());
        return servletURI;
    }

    /**
     * Client-side entry: validates the request, registers it, runs the DownloadService and then
     * blocks until the agent side has delivered the data or a limit is hit. All error paths remove
     * the request ID so stale entries do not stay in the map.
     */
    private void handleClientRequest(final HttpServletRequest clientRequest,
            final HttpServletResponse clientResponse) throws IOException {
        if (getLog().isDebugEnabled()) {
            getLog().debug(new StringBuilder("Download REQuest from (").append(clientRequest.getRemoteAddr()).append(")").toString());
        }

        final StringBuffer fileSB = new StringBuffer();
        // On failure the helper has normally already sent an error status, and it leaves the
        // requested file name in fileSB on success.
        final Spooler spooler = retrieveSpoolerFile(clientRequest, clientResponse, fileSB);
        if (spooler == null) {
            if (getLog().isWarnEnabled()) {
                getLog().warn(new StringBuilder("No spooler from this request URI (").append(clientRequest.getRequestURI()).append(")").toString());
            }
            ConfiguredServlet.error(clientRequest, clientResponse, //
                    new StringBuilder("No spooler from this request URI (").append(clientRequest.getRequestURI()).append(")").toString(), null, //
                    HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        final String file = fileSB.toString();
        if (Utils.isVoid(file)) {
            if (getLog().isErrorEnabled()) {
                getLog().error(new StringBuilder("File parameter is missing - Request URI (").append(clientRequest.getRequestURI()).append(")").toString());
            }
            clientResponse.sendError(HttpServletResponse.SC_NOT_FOUND, "File parameter is missing!");
            return;
        }

        // Rejects file paths that the inherited isValidFilePath check refuses, with 403, before
        // anything is registered.
        if (!isValidFilePath(file)) {
            clientResponse.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid file requested for download.");
            return;
        }

        final boolean isStreaming = isStreaming(clientRequest);
        final long offset = streamingOffset(clientRequest);

        if (getLog().isDebugEnabled()) {
            getLog().debug(new StringBuilder("Spooler URI (").append(spooler.getURI()).append(") - File (").append(file).append(") - Streaming (").append(isStreaming)
                    .append(") - Offset (").append(offset).append(")")
                    .toString());
        }

        // The attributes are registered under the new ID before the service runs, so an agent post
        // carrying this ID finds its entry instead of getting 404.
        final DownloadRequestAttributes attributes = createDownloadRequestAttributes(clientRequest, clientResponse, isStreaming, offset, file);
        final String reqID = getUniqueID();
        downloadReqs.put(reqID, attributes);
        if (getLog().isDebugEnabled()) {
            getLog().debug(new StringBuilder("Download REQuest management - Request ID (").append(reqID).append(")").toString());
        }

        // The service carries the servlet URI and request ID so the agent can address its post
        // back; for non-streaming requests the inactivity time passed is the fixed 300 of
        // newNormalAttributes.
        DownloadService ds = createService(clientRequest, spooler, file, fileSize(clientRequest), getServletURI(clientRequest), reqID,
                attributes.streamInactivityTimeout(), isStreaming, offset);
        setAttributes2DownloadService(ds, clientRequest);
        setEnvironment2DownloadService(ds, clientRequest);

        // Content type is set before any body is written by the agent thread, since headers can no
        // longer change once the response is committed.
        setContentType(clientResponse, file, isStreaming, spooler);

        if (isStreaming) {

            try {
                // Streaming runs the service repeatedly inside the loop and removes the entry
                // itself when done.
                ds = handleClientRequestStreaming(reqID, ds);
                if (ds.hasErrors()) {
                    handleServiceError(clientRequest, clientResponse, reqID, attributes, ds);
                }

            } catch (final ServiceExecuteException see) {
                handleExecutionError(clientRequest, clientResponse, reqID, see);
            } catch (final IOException ioe) {
                // An I/O failure still drops the entry so agent posts for this ID are answered as
                // not found, then propagates.
                downloadReqs.remove(reqID);
                throw ioe;
            }

        } else {

            try {
                // Non-streaming runs the service once; the file body arrives later on the agent
                // thread through sendBackFile.
                ds = execute(ds);
                if (ds.hasErrors()) {
                    handleServiceError(clientRequest, clientResponse, reqID, attributes, ds);
                } else {
                    if (getLog().isDebugEnabled()) {
                        getLog().debug(new StringBuilder("Request ID (").append(reqID).append(") - file (").append(attributes.getFile()).append(") - No errors. ")
                                .append("Finalization timeout (").append(DOWNLOAD_FINALIZATION_TIMEOUT).append(") ms").toString());
                    }
                    // Blocks until the agent thread calls notifySynch or 120000 ms pass; the
                    // result is ignored, and either way the entry is then removed (a no-op if the
                    // agent side already removed it).
                    attributes.waitSynch(DOWNLOAD_FINALIZATION_TIMEOUT);
                    downloadReqs.remove(reqID);
                    if (getLog().isDebugEnabled()) {
                        getLog().debug(new StringBuilder("Request ID (").append(reqID).append(") - file (").append(attributes.getFile()).append(") - Waked-up").toString());
                    }
                }
            } catch (final ServiceExecuteException see) {
                handleExecutionError(clientRequest, clientResponse, reqID, see);
            }

        }
    }

    /**
     * Resolves spooler URI and file name from the request, looks up the spooler and checks that
     * the authenticated user owns it. Each failure sends its own status (404 for missing file or
     * unknown spooler, 403 for a foreign spooler) and yields null.
     */
    private Spooler retrieveSpoolerFile(final HttpServletRequest req,
            final HttpServletResponse resp, final StringBuffer fileSB) throws IOException {
        String uri = null;
        String file = null;

        final StringBuffer uriSB = new StringBuffer("");
        if (!retrieveSpoolerUriFile(req, resp, uriSB, fileSB)) {
            return null;
        }

        // Both buffers are non-null here, so uri and file always take the buffered values.
        if (fileSB != null && uriSB != null) {
            file = fileSB.toString();
            uri = uriSB.toString();
        }

        getLog().debug(new StringBuilder("Spooler URI (").append(uri).append(") - File (").append(file).append(")").toString());
        if (Utils.isVoid(file)) {
            getLog().error(new StringBuilder("File not specified in spooler (").append(uri).append(")").toString());
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "The file to download has not been specified!");
            return null;
        }

        final Spooler spooler = spoolerRepository().getSpooler(uri);
        if (spooler == null) {
            getLog().error(new StringBuilder("Spooler URI (").append(uri).append(") does not exist").toString());
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Spooler reference does not exist!");
            return spooler;
        }

        getLog().debug(new StringBuilder("Spooler Agent (").append(spooler.getAgent()).append(")").toString());
        // The user is resolved for the spooler's agent name and given the authority taken from the
        // agent and the session, which belongsTo then checks against the spooler owner.
        final User authUser = ServerUtils.getUserFrom(req, spooler.getAgent().getName());
        authUser.use(ServerUtils.getAuthority(spooler.getAgent(), req.getSession()));
        if (getLog().isDebugEnabled()) {
            getLog().debug(new StringBuilder("Authenticated User (").append(authUser.getUsername()).append(") - Spooler owner (").append(spooler.getOwnerName()).append(")").toString());
        }
        if (!spooler.belongsTo(authUser)) {
            getLog().error(new StringBuilder("User (").append(authUser.getUsername()).append(") is not allowed to download file from spooler (").append(spooler.getURI()).append(")").toString());
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "You are not authorized to download the requested file");
            return null;
        }
        return spooler;
    }

    /**
     * Logs the service's error text, drops the request ID so late agent posts are rejected, and
     * reports the message to the client.
     */
    private void handleServiceError(final HttpServletRequest clientRequest,
            final HttpServletResponse clientResponse, final String reqID,
            final DownloadRequestAttributes attributes, final DownloadService ds) throws IOException {
        final String errorMsg = ds.getErrorMessage();
        if (getLog().isErrorEnabled()) {
            getLog().error(new StringBuilder("Request ID (").append(reqID).append(") - file (").append(attributes.getFile())
                    .append(") - Error in executing the DownloadService:\n").append(errorMsg).toString());
        }
        downloadReqs.remove(reqID);
        sendErrorMessage(clientRequest, clientResponse, errorMsg);
    }

    private void sendErrorMessage(final HttpServletRequest clientRequest,
            final HttpServletResponse clientResponse, String errorMsg)
            throws IOException {

        // Messages already holding an "<ef:error " element are passed through unchanged; any other
        // text gets a generic "Error found handling the request" prefix.
        if (!errorMsg.contains("<ef:error ")) {
            errorMsg = new StringBuilder("Error found handling the request:\n").append(errorMsg).toString();
        }
        ConfiguredServlet.error(clientRequest, clientResponse, errorMsg);
    }

    /**
     * Used when the executor itself throws: logs the cause, drops the ID and sends the exception
     * message to the client.
     */
    private void handleExecutionError(
            final HttpServletRequest clientRequest,
            final HttpServletResponse clientResponse, final String reqID,
            final ServiceExecuteException see) throws IOException {
        if (getLog().isErrorEnabled()) {
            getLog().error("Service execution gave an error", see);
        }
        downloadReqs.remove(reqID);
        ConfiguredServlet.error(clientRequest, clientResponse,
                new StringBuilder("Error found handling the request:\n").append(see.getMessage()).toString());
    }

    /**
     * Streaming attributes take the configured inactivity timeout and raw-streaming flag; normal
     * ones use offset 0, timeout 300 and no raw streaming.
     */
    private DownloadRequestAttributes createDownloadRequestAttributes(
            final HttpServletRequest clientRequest, final HttpServletResponse clientResponse,
            final boolean doStream, final long offset, final String file) {
        if (doStream) {
            return DownloadRequestAttributes.newStreamingAttributes(clientRequest, clientResponse, file, offset, streamInactivityTimeout(),
                    rawStreaming(clientRequest));
        }
        return DownloadRequestAttributes.newNormalAttributes(clientRequest, clientResponse, file);
    }

    /**
     * Copies each request parameter into the service environment, skipping names in
     * DOWNLOAD_PARAMETERS and names that Utils.isValidPropertyName rejects; only the first value
     * of a repeated parameter is used.
     */
    private void setEnvironment2DownloadService(final DownloadService service,
            final HttpServletRequest request) {
        final Enumeration<String> params = request.getParameterNames();
        while (params.hasMoreElements()) {
            final String paramName = params.nextElement();
            if (DOWNLOAD_PARAMETERS.contains(paramName)) {
                continue;
            }

            if (Utils.isValidPropertyName(paramName)) {
                service.setEnv(paramName, request.getParameter(paramName));
                if (getLog().isDebugEnabled()) {
                    getLog().debug(new StringBuilder("Set DownloadService extra environment variable - name(").append(paramName).append(")")
                            .append(" - value (").append(request.getParameter(paramName)).append(")")
                            .toString());
                }
            }
        }
    }

    /**
     * Forwards the client's Authorization header and, when present, the trimmed "_plugin"
     * parameter as service attributes.
     */
    private void setAttributes2DownloadService(final DownloadService service,
            final HttpServletRequest request) {
        final String authorization = request.getHeader("Authorization");
        if (!Utils.isVoid(authorization)) {
            service.setAttribute("Authorization", authorization);
            getLog().debug("HTTP Authorization header set for DownloadService");
        }

        if (!Utils.isVoid(request.getParameter("_plugin"))) {
            service.setAttribute("ef.download.plugin", request.getParameter("_plugin").trim());
        }
    }

    /**
     * Streaming loop: each round runs the service for the current offset, then waits for the agent
     * post that advances the offset. It ends when the entry is gone, the service reports errors,
     * the semaphore wait times out, no bytes arrive for the whole inactivity period, or the sleep
     * is interrupted.
     */
    private DownloadService handleClientRequestStreaming(final String reqID,
            final DownloadService pService) throws ServiceExecuteException {
        DownloadService service = pService;
        final DownloadRequestAttributes attributes = downloadReqs.get(reqID);
        // Manage streaming
        boolean timeExpired = false;
        final long streamInactivityTime = streamInactivityTimeout();
        final long streamSleepTime = streamSleepTime();
        final long streamSleepTimeData = streamSleepTimeData();
        long now = System.currentTimeMillis();
        // Deadline for total inactivity; it moves forward only when a round transfers data.
        long timeout = now + streamInactivityTime;
        while (downloadReqs.containsKey(reqID) && !timeExpired) {
            if (getLog().isDebugEnabled()) {
                getLog().debug(new StringBuilder("Executing DownloadService Request ID(").append(reqID).append(")- file (").append(service.getFile())
                        .append(") - offset (").append(service.getOffset())
                        .append(")").toString());
            }
            // The executor returns the service instance to reuse; its offset and buffers are reset
            // below before the next round.
            service = execute(service);
            if (getLog().isDebugEnabled()) {
                getLog().debug(new StringBuilder("DownloadService Executed - Request ID(").append(reqID).append(")- file (").append(service.getFile()).append(")").toString());
            }
            if (service.hasErrors()) {
                if (getLog().isDebugEnabled()) {
                    getLog().debug(new StringBuilder("DownloadService has errors - Request ID(").append(reqID).append(")- file (").append(service.getFile())
                            .append("): exit code (").append(service.exitCode()).append(")").toString());
                }
                break;
            }
            // Waits for resetStreaminInformation on the agent thread; a timeout means no agent
            // post arrived within the window and ends streaming.
            timeExpired = !attributes.waitSynch(attributes.streamInactivityTimeout());
            service.setOffset(attributes.getOffset());
            service.resetBuffers();
            now = System.currentTimeMillis();
            // Example with a 10000 ms inactivity time: a round with bytes moves the deadline to
            // now + 10000; rounds with zero bytes leave it fixed, so once 10000 ms pass without
            // data the loop stops.
            if (attributes.getLastTransferredBytes() > 0) {
                timeout = now + streamInactivityTime;
            } else {
                if (now >= timeout) {
                    timeExpired = true;
                    if (getLog().isDebugEnabled()) {
                        getLog().debug(new StringBuilder("Request ID(").append(reqID).append(")- file (").append(attributes.getFile()).append(") - Inactive state detected").toString());
                    }
                }
            }
            // Skips the sleep; the loop condition then fails and the loop exits.
            if (!downloadReqs.containsKey(reqID) || timeExpired) {
                continue;
            }

            // Rounds that moved data sleep for the data interval, idle rounds for the normal
            // interval.
            long sleeptime = streamSleepTime;
            if (attributes.getLastTransferredBytes() > 0) {
                sleeptime = streamSleepTimeData;
            }
            try {
                if (getLog().isDebugEnabled()) {
                    getLog().debug(new StringBuilder("Request ID(").append(reqID).append(") - file (").append(service.getFile()).append(") - Sleep for (")
                            .append(sleeptime).append(") ms")
                            .toString());
                }
                Thread.sleep(sleeptime);
            } catch (final InterruptedException ie) {
                if (getLog().isDebugEnabled()) {
                    getLog().debug(new StringBuilder("Request ID(").append(reqID).append(")- file (").append(service.getFile()).append(") - Thread interrupted")
                            .toString(), ie);
                }
                break;
            }
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug(new StringBuilder("END - Request ID (").append(reqID).append(") - reqID exists? (").append(downloadReqs.containsKey(reqID)).append(") - file (")
                    .append(service.getFile())
                    .append(") - bytes read (").append(attributes.getOffset() - 1).append(") - TimeExpired (").append(timeExpired).append(") - Service has errors (")
                    .append(service.hasErrors())
                    .append(")")
                    .toString());
        }
        // Removing here makes any later agent post for this ID get "not found".
        downloadReqs.remove(reqID);
        return service;
    }

    private DownloadService execute(final DownloadService service) throws ServiceExecuteException {
        return (DownloadService) itsExecutor.execute(service);
    }

    private DownloadService createService(
            final HttpServletRequest userRequest, final Spooler spooler,
            final String file, final long fileSize, final String uri,
            final String uniqueID, final long inactiveTime,
            final boolean doStreaming, final long offset) {
        return new DownloadService(userRequest, this, spooler, file, fileSize, uri, uniqueID, inactiveTime, doStreaming, offset);
    }

    /**
     * Agent-side dispatch on the already extracted ID, offset header, body stream and length. An
     * unknown ID is only logged and ignored.
     */
    void handleAgentRequest(final String reqID, final String offset, final InputStream stream, final String contentLength) throws IOException {
        if (!downloadReqs.containsKey(reqID)) {
            if (getLog().isWarnEnabled()) {
                getLog().warn(new StringBuilder("Download RESponse management - Request ID (").append(reqID).append(") - not found")
                        .toString());
            }
            return;
        }

        final DownloadRequestAttributes dra = downloadReqs.get(reqID);
        if (getLog().isDebugEnabled()) {
            getLog().debug(new StringBuilder("Download RESponse management - Request ID (").append(reqID).append(") - file (").append(dra.getFile()).append(")").toString());
        }
        // Streaming posts keep the entry for the next round; an I/O error that escapes the
        // streaming handler drops it and rethrows.
        if (dra.isStreaming()) {
            try {
                handleAgentRequestStreaming(reqID, offset, stream, dra);
            } catch (final IOException exc) {
                downloadReqs.remove(reqID);
                if (getLog().isErrorEnabled()) {
                    getLog().error(new StringBuilder("Request ID (").append(reqID).append(") - file (").append(dra.getFile()).append(") - Error in serviceDownloadStream")
                            .toString(), exc);
                }
                throw exc;
            }
        } else {
            // A non-streaming download is finished by this post, so the entry is removed first and
            // a repeated post with the same ID is ignored.
            downloadReqs.remove(reqID);
            try {
                sendBackFile(reqID, dra.getFile(), stream, contentLength, dra.getResponse());
            } finally {
                // Released even if sending fails, so the client thread waiting in
                // handleClientRequest wakes without waiting out its timeout.
                dra.notifySynch();
            }
        }
    }

    /**
     * HTTP entry for agent posts: the EFDownloadID header carries the request ID; unknown IDs get
     * 404 on the agent's response, handled ones 200.
     */
    private void handleAgentRequest(final HttpServletRequest agentRequest,
            final HttpServletResponse agentResponse) throws IOException {

        final String reqID = agentRequest.getHeader("EFDownloadID");
        if (!downloadReqs.containsKey(reqID)) {
            getLog().warn(new StringBuilder("Download RESponse management - from host (").append(agentRequest.getRemoteAddr()).append(") - Request ID (")
                    .append(reqID).append(") - not found")
                    .toString());
            agentResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        handleAgentRequest(reqID, agentRequest.getHeader("FileOffset"), agentRequest.getInputStream(), agentRequest.getHeader("Content-Length"));
        agentResponse.setStatus(HttpServletResponse.SC_OK);
    }

    /**
     * Copies one agent post into the client's open response and always records the new offset and
     * byte count and wakes the streaming loop in the finally block.
     */
    private void handleAgentRequestStreaming(final String reqID, final String offsetString, final InputStream stream, final DownloadRequestAttributes attributes)
            throws IOException {
        final HttpServletResponse userResponse = attributes.getResponse();
        final OutputStream outputStream = userResponse.getOutputStream();
        final long offset = convertOffset(offsetString);
        long bytesRead = 0;

        // Filler byte depends on the client browser
        final byte filler = getFiller(attributes);

        try {
            final StreamInfo streamInfo = sendBackStream(stream, userResponse, attributes, reqID);
            bytesRead = streamInfo.bytesRead();

            // An empty post would write nothing, so a single filler byte is sent and flushed; if
            // the client has gone, the write fails and the download is dropped. Raw streaming
            // skips this probe.
            if (streamInfo.bytesRead() == 0 && !attributes.rawStreaming()) {
                outputStream.write(filler);
                outputStream.flush();
                userResponse.flushBuffer();
                getLog().debug(new StringBuilder("Request ID(").append(reqID).append(")- file (").append(attributes.getFile())
                        .append(") - Checking client connection, write(").append(filler).append(")")
                        .toString());
            }
        } catch (final IOException ioe) {
            downloadReqs.remove(reqID);
            getLog().debug(new StringBuilder("Request ID(").append(reqID).append(")- file (").append(attributes.getFile()).append(") - Client aborted connection: ")
                    .append(ioe.getMessage())
                    .toString());
            IOUtils.closeQuietly(outputStream);
            return;
        } finally {
            resetStreaminInformation(reqID, offset, bytesRead, attributes);
        }
    }

    /**
     * IE family browsers with a major version below 9 get a zero filler; IE 9 and above, IE with
     * an unparsable version, and every other browser get the default filler.
     */
    private byte getFiller(final DownloadRequestAttributes attributes) {
        BrowserInfo browserInfo;
        browserInfo = DetectBrowser.parse(attributes.getRequest());
        if (browserInfo.family().startsWith("IE")) {
            try {
                final int version = Integer.valueOf(browserInfo.majorVersion());
                if (version >= 9) {
                    return DEFAULT_FILLER_CHAR;
                }
                return 0x00;
            } catch (final NumberFormatException e) {
                return DEFAULT_FILLER_CHAR;
            }
        }
        return DEFAULT_FILLER_CHAR;
    }

    /**
     * New offset is the offset the agent reported plus the bytes copied, e.g. 5000 + 2000 = 7000.
     * The values are stored before the semaphore release so the woken loop reads this round's
     * numbers.
     */
    private void resetStreaminInformation(final String reqID, final long offset, final long bytesRead, final DownloadRequestAttributes attributes) {
        final long newOffset = offset + bytesRead;
        if (getLog().isDebugEnabled()) {
            getLog().debug(new StringBuilder("Request ID(").append(reqID).append(")- file (").append(attributes.getFile()).append(") - Bytes transfered (")
                    .append(bytesRead).append(") - New offset (").append(newOffset)
                    .append(")").toString());
            getLog().debug(new StringBuilder("Request ID (").append(reqID).append(") - file (").append(attributes.getFile()).append(") - Wake up DownloadService")
                    .toString());
        }
        attributes.setOffset(newOffset);
        attributes.setLastTransferredBytes(bytesRead);
        attributes.notifySynch();
    }

    /**
     * Non-streaming copy of the agent's body into the client response, passing the agent's
     * Content-Length through when given. Read errors are logged and reported but not rethrown.
     */
    private void sendBackFile(final String reqID,
            final String file, final InputStream stream,
            final String length, final HttpServletResponse clientResponse)
            throws IOException {
        final BufferedServletInputStream inputStream = new BufferedServletInputStream(stream);
        try {
            // Buffer size is applied only when positive, and before the output stream is obtained;
            // calling it after content is written throws IllegalStateException, caught below.
            final int wBufferSize = writeBufferSize();
            if (wBufferSize > 0) {
                clientResponse.setBufferSize(wBufferSize);
            }
            final OutputStream outputStream = clientResponse.getOutputStream();
            try {
                if (!Utils.isVoid(length)) {
                    clientResponse.addHeader("Content-Length", length);
                }

                final byte[] buffer = new byte[readBufferSize()];
                if (getLog().isDebugEnabled()) {
                    getLog().debug(new StringBuilder("Read buffer size (").append(buffer.length).append(") - Write buffer size (").append(clientResponse.getBufferSize())
                            .append(")")
                            .toString());
                }

                int bytes = -1;
                try {
                    // Copies until read returns zero or less, flushing each chunk so the client
                    // receives data as it arrives.
                    while ((bytes = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, bytes);
                        outputStream.flush();
                    }
                    clientResponse.setStatus(HttpServletResponse.SC_OK);
                } catch (final IOException dsIOE) {
                    if (getLog().isErrorEnabled()) {
                        getLog().error(new StringBuilder("Request ID(").append(reqID).append(")- file (").append(file).append(") - IO Error in downloading the file.")
                                .append("Connection may have been interrupted by the client.").toString(), dsIOE);
                    }
                    ConfiguredServlet.error(clientResponse, "Network error downloading the file", dsIOE);
                }
            } finally {
                IOUtils.closeQuietly(outputStream);
            }
        } catch (final IllegalStateException ise) {
            if (getLog().isErrorEnabled()) {
                getLog().error(new StringBuilder("Request ID(").append(reqID).append(")- file (").append(file).append(") - Error in downloading the file")
                        .toString(), ise);
            }
            ConfiguredServlet.error(clientResponse, new StringBuilder("Error in downloading the file (")
                    .append(file).append(")").toString(),
                    ise, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Copies the agent body to the client in 8192-byte reads and returns how many payload bytes
     * were copied; padding bytes are not counted.
     */
    private StreamInfo sendBackStream(final InputStream stream,
            final HttpServletResponse response,
            final DownloadRequestAttributes attributes, final String reqID)
            throws IOException {
        final InputStream inputStream = new BufferedServletInputStream(stream);
        try {
            final OutputStream outputStream = response.getOutputStream();
            final byte[] buffer = new byte[8192];
            long bytesRead = 0;
            int bytes = -1;
            final byte filler = getFiller(attributes);
            while ((bytes = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytes);
                // The offset only advances after the whole post in resetStreaminInformation, so
                // while it is zero every short chunk is padded. Example: a 1000-byte chunk is
                // followed by 3096 filler bytes, making 4096.
                if ((attributes.getOffset() == 0) && (bytes < FIRST_STREAMING_PAYLOAD_MINSIZE)) {
                    final byte[] padding = new byte[FIRST_STREAMING_PAYLOAD_MINSIZE - bytes];
                    Arrays.fill(padding, filler);
                    outputStream.write(padding);
                }
                outputStream.flush();
                if (getLog().isDebugEnabled()) {
                    getLog().debug(new StringBuilder("Request ID (").append(reqID).append(")- file (").append(attributes.getFile()).append(") - Sent back streamed bytes (")
                            .append(bytes)
                            .append(")")
                            .toString());
                }
                bytesRead += bytes;
            }
            return new StreamInfo(bytesRead);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }

    }

    /**
     * Decimal random int followed by the current time in milliseconds, e.g. 42 and 1000 give
     * "421000"; the random part may be negative.
     */
    private static String getUniqueID() {
        return new StringBuilder(Integer.toString(RANDOM.nextInt())).append(Long.toString(System.currentTimeMillis())).toString();
    }

    /**
     * Per-download state shared by the client thread, which waits, and the agent thread, which
     * updates offset and byte count and then signals.
     */
    private static final class DownloadRequestAttributes {

        /**
         * Starts with no permits, so each wait needs a matching notifySynch; a release that
         * happens before the wait is kept and not lost.
         */
        private final Semaphore semaphore = new Semaphore(0);
        private final HttpServletRequest clientRequest;
        private final HttpServletResponse clientResponse;
        private final String file;
        private final boolean isStreaming;
        /**
         * Next file position to request in streaming mode; written by the agent thread, read by
         * the streaming loop.
         */
        private long offset;
        private final long streamInactiveTimeout;
        /**
         * Bytes copied by the latest agent post; zero marks an idle round for the inactivity
         * check.
         */
        private long lastTransferredBytes;
        private final boolean rawStreaming;

        private DownloadRequestAttributes(final HttpServletRequest clientRequest,
                final HttpServletResponse clientResponse, final String file,
                final boolean streaming, final long offset,
                final long inactivityTimeout, final boolean rawStreaming) {
            this.clientRequest = clientRequest;
            this.clientResponse = clientResponse;
            this.file = file;
            this.isStreaming = streaming;
            this.offset = offset;
            this.streamInactiveTimeout = inactivityTimeout;
            this.rawStreaming = rawStreaming;
        }

        static DownloadRequestAttributes newStreamingAttributes(
                final HttpServletRequest clientRequest,
                final HttpServletResponse clientResponse, final String file,
                final long offset, final long inactivityTimeout, final boolean rawStreaming) {
            return new DownloadRequestAttributes(clientRequest, clientResponse, file, true, offset, inactivityTimeout, rawStreaming);
        }

        static DownloadRequestAttributes newNormalAttributes(
                final HttpServletRequest clientRequest,
                final HttpServletResponse clientResponse, final String file) {

            return new DownloadRequestAttributes(clientRequest, clientResponse, file, false, 0, 300, false);
        }

        HttpServletResponse getResponse() {
            return this.clientResponse;
        }

        HttpServletRequest getRequest() {
            return this.clientRequest;
        }

        String getFile() {
            return this.file;
        }

        boolean isStreaming() {
            return this.isStreaming;
        }

        long getOffset() {
            return this.offset;
        }

        long streamInactivityTimeout() {
            return this.streamInactiveTimeout;
        }

        boolean rawStreaming() {
            return this.rawStreaming;
        }

        void setOffset(final long offset) {
            this.offset = offset;
        }

        void setLastTransferredBytes(final long bytes) {
            this.lastTransferredBytes = bytes;
        }

        long getLastTransferredBytes() {
            return this.lastTransferredBytes;
        }

        /**
         * Returns false only when the timeout passes without a release; an interrupt is treated as
         * a wake-up and returns true.
         */
        boolean waitSynch(final long timeout) {
            try {
                return this.semaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS);
            } catch (final InterruptedException e) {
                return true;
            }
        }

        /**
         * Adds one permit, waking one waiting thread or letting the next wait return at once.
         */
        void notifySynch() {
            this.semaphore.release();
        }
    }

    /**
     * Carries the payload byte count of one streamed agent post back to
     * handleAgentRequestStreaming.
     */
    private static class StreamInfo {
        private final long bytesRead;

        StreamInfo(final long bytesRead) {
            super();
            this.bytesRead = bytesRead;
        }

        long bytesRead() {
            return this.bytesRead;
        }

    }

}
