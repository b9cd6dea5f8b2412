/*
 * Serves a file from a spooler's working directory back to the HTTP client, either as one complete
 * copy or as a live stream that follows a growing file. executeDownload reads the spooler URI,
 * file name, streaming flag and offset from the request and rejects empty values with 400.
 * sendBackFile then resolves the spooler, sets the content type, works out the user and checks
 * access, answering 403 on any refusal. Allowed requests go to sendFile for a bounded copy or to
 * sendStreamFile, which polls the file until nothing new has arrived for the configured inactivity
 * timeout.
 */
package com.raldanor.server.download;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.io.IOUtils;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.utils.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This manager handles local downloads, that is those executed on the same machine that runs EngineFrame.
 */
public class LocalDownloadManager extends AbstractDownloadManager {

    /**
     * <p>Performs the real download for the specified request and response.</p>
     * 
     * @param request the incoming HTTP request
     * @param response the outgoing response
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void executeDownload(HttpServletRequest request, HttpServletResponse response) throws IOException {
        boolean doStream = isStreaming(request);
        long fileOffset = streamingOffset(request);
        String uri = null;
        String file = null;
        StringBuffer uriSB = new StringBuffer();
        StringBuffer fileSB = new StringBuffer();
        // The helper fills both buffers from the request; the checks that follow only test whether
        // the results are empty.
        retrieveSpoolerUriFile(request, response, uriSB, fileSB);

        if ((fileSB != null) && (uriSB != null)) {
            file = fileSB.toString();
            uri = uriSB.toString();
        }

        // The URI is checked before the file, so a request missing both gets the spooler URI
        // error.
        if (Utils.isVoid(uri)) {
            getLog().error("Spooler URI is void");
            response.sendError(400, "There is not content for specified Spooler URI");
            return;
        } else if (Utils.isVoid(file)) {
            getLog().error("File parameter is void");
            response.sendError(400, "The file parameter does not exist for specified Spooler URI");
            return;
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug("Download REQuest from (" + request.getRemoteAddr() + ")");
            getLog().debug(
                "Spooler URI (" + uri + ") - File (" + file + ") - Streaming (" + doStream + ") - Offset ("
                    + fileOffset + ")");
        }

        sendBackFile(uri, file, request, response, doStream, fileOffset);

    }

    /**
     * An unknown spooler, a user without access and a rejected path all produce the same 403 text,
     * so the client cannot tell these cases apart.
     */
    private void sendBackFile(String spoolURI, String file, HttpServletRequest req, HttpServletResponse resp,
            boolean doStream, long offset) throws IOException {

        // check if the returned spooler URI is authorized...
        Spooler spooler = spoolerRepository().getSpooler(spoolURI);

        if (spooler != null) {
            // The content type is set before any access check, so it is already present on the
            // response when a 403 follows.
            setContentType(resp, file, doStream, spooler);

            User user;
            // With an agent, the user is resolved against the agent's name and given the agent's
            // authority taken from the session; without one, the plain request user is used.
            if (spooler.getAgent() != null) {
                user = ServerUtils.getUserFrom(req, spooler.getAgent().getName());
                user.use(ServerUtils.getAuthority(spooler.getAgent(),req.getSession()));
                
            } else {
                user = ServerUtils.getUserFrom(req);
            }
            if(canDownload(user, spooler)){
            	if (isValidFilePath(file)) {
	                // The name is resolved against the spooler's working directory only after
	                // isValidFilePath has accepted it.
	                File fileToReturn = new File(spooler.getWorkingDirectory(), file);
	
	                if (doStream) {
	                    boolean rawStreaming = rawStreaming(req);
	                    sendStreamFile(fileToReturn, resp, offset, rawStreaming);
	                } else {
	                    sendFile(fileToReturn, resp);
	                }
            	} else {
                    resp.sendError(HttpServletResponse.SC_FORBIDDEN, "You are not authorized to download the requested file");
            	}
            }else {
            	resp.sendError(HttpServletResponse.SC_FORBIDDEN, "You are not authorized to download the requested file");
            }
        } else {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "You are not authorized to download the requested file");
        }
    }
    
    /**
     * Session spoolers go through the ACL read check, with its exception turned into false; every
     * other type requires the user to own the spooler.
     */
    private boolean canDownload(User user, Spooler spooler){
    	boolean downloadable = false;
    	if(getLog().isDebugEnabled()){
    		getLog().debug("Authenticated User (" + user.getUsername() + ") - Spooler owner (" + spooler.getOwnerName() + ")");
    		
    	}
    	if("session".equals(spooler.getType())){
    		try{
    			AuthorizationChecks.checkReadAuthorizationOnSpooler(user, spooler);
    			downloadable = true;
    		}catch(UnauthorizedOperationException e){
    			downloadable = false;
    		}
    	} else {
        	downloadable = spooler.belongsTo(user);
    	}
    	return downloadable;
    }
    


    private void sendFile(File file, HttpServletResponse resp) throws IOException {
        int wBufferSize = writeBufferSize();
        // A size of zero or less leaves the container's default buffer size in place.
        if (wBufferSize > 0) {
            resp.setBufferSize(wBufferSize);
        }

        // hidden files can be downloaded only if explicitly allowed
        if (IOUtils.isHidden(file) && !allowHiddenFileDownload()) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "You are not allowed to download the requested file");
            return;
        }

        getLog().debug("file to return (" + file + ")");
        // Gives a missing file one more chance to appear before the existence check decides
        // between a copy and a 404.
        refreshParentDirIfNeeded(file);
        if (file.exists()) {

            // The length is read once for the header before copying, and read again afterwards in
            // case the file changed meanwhile.
            long fileLength = file.length();
            resp.addHeader("Content-Length", String.valueOf(fileLength));

            FileInputStream inputStream = new FileInputStream(file);
            try {
                OutputStream out = resp.getOutputStream();
                try {
                    long bytesSent = IOUtils.writeStream(inputStream, out, readBufferSize());

                    long lastFileLength = file.length();
                    if (fileLength != lastFileLength) {
                        fileLength = lastFileLength;
                        resp.addHeader("Content-Length", String.valueOf(fileLength));
                    }

                    // A short copy raises an error; for example, with 1000 bytes at the start,
                    // 1200 by the end and 1100 sent, 1100 < 1200 fails.
                    if (bytesSent < fileLength) {
                        throw new IOException("Only (" + bytesSent + ") bytes of total (" + fileLength
                            + ") bytes have been written " + "of file (" + file + ")");
                    }

                } finally {
                    out.flush();
                    out.close();
                }
            } finally {
                inputStream.close();
            }

        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "The file(" + file + ") does not exist");
        }
    }

    /**
     * Lists the contents of the file parent to refresh the directory when the file is not found.
     * 
     * @param file the file
     * @throws IOException in case of I/O errors
     */
    private static void refreshParentDirIfNeeded(File file) throws IOException {
        // The parent listing is opened and closed only for its side effect on directory state; if
        // the parent itself is missing, newDirectoryStream throws and the caller fails with an
        // IOException instead of sending a 404.
        if (!file.exists()) {
            DirectoryStream<Path> stream = Files.newDirectoryStream(file.toPath().getParent());
            stream.close();
        }
    }

    private void sendStreamFile(File file, HttpServletResponse resp, long offset, boolean rawStreaming)
        throws IOException {
        OutputStream out = resp.getOutputStream();

        // hidden files can be downloaded only if explicitly allowed
        if (IOUtils.isHidden(file) && !allowHiddenFileDownload()) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "You are not allowed to download the requested file");
            return;
        }
        if (getLog().isDebugEnabled()) {
            getLog().debug("File to stream (" + file + ")");
        }
        refreshParentDirIfNeeded(file);
        if (file.exists()) {
            // This length is taken once and used only to clamp the start offset; later growth is
            // picked up by reopening the file on each pass.
            long fileLength = file.length();
            long len = 0;
            long now = System.currentTimeMillis();

            long streamInactivityTimeout = streamInactivityTimeout();
            long streamInactivityTime = streamInactivityTimeout + now;
            long streamSleepTime = streamSleepTime();
            boolean started = false;
            boolean resetTM = false;

            // Start position, with a 1000-byte file: offset 200 starts at 200, offset 5000 starts
            // at 1000 and waits for growth, offset -300 starts at 700, and offset -5000 is clamped
            // to 0.
            if (offset > 0) {
                // if offset more than file length, force to end.
                if (offset > fileLength) {
                    len = fileLength;
                } else {
                    len = offset;
                }
            } else if (offset < 0) {
                // a negative offset counts back from the end of the file
                len = fileLength + offset;
                if (len < 0) {
                    len = 0;
                }
            } else {
                len = 0;
            }

            // keep streaming until no new data has been sent for the inactivity timeout
            while (now < streamInactivityTime) {

                // Each pass reopens the file, sends everything past len, then sleeps; only a pass
                // that sends data pushes the inactivity deadline forward.
                resetTM = false;

                byte[] buffer = new byte[8192];

                int i = -1;

                RandomAccessFile fileToStream = null;
                try {
                    // A file that is deleted or unreadable while being streamed ends the download
                    // quietly, without an error status.
                    fileToStream = new RandomAccessFile(file, "r");
                } catch (IOException ioe) {
                    getLog().error("File has been removed", ioe);
                    return;
                } catch (SecurityException se) {
                    if (getLog().isErrorEnabled()) {
                        getLog().error("No permissions to read the file (" + file + ")");
                    }
                    return;
                }

                // len holds the next byte to send, so bytes from earlier passes are never sent
                // twice.
                fileToStream.seek(len);
                try {
                    started = false;
                    i = fileToStream.read(buffer);
                    if (i > 0) {
                        started = true;
                    }
                } catch (IOException ioe) {
                    getLog().error("File read error", ioe);
                    fileToStream.close();
                    return;
                }
                while (i > 0) {
                    try {
                        out.write(buffer, 0, i);
                    } catch (IOException ioe) {
                        getLog().warn("Client aborted download (on write)", ioe);
                        fileToStream.close();
                        return;
                    }
                    try {
                        out.flush();
                        // The position advances only after a successful flush, keeping len equal
                        // to the bytes that actually reached the client.
                        len += i;
                        resetTM = true;
                    } catch (IOException ioe) {
                        getLog().warn("Client aborted download (on flush)", ioe);
                        fileToStream.close();
                        return;
                    }
                    try {
                        i = fileToStream.read(buffer);
                    } catch (IOException n) {
                        getLog().error("File read error", n);
                        // A read error ends this pass's inner loop but not the stream; the next
                        // pass reopens the file at the same position.
                        i = 0;
                        continue;
                    }
                }
                try{
                	fileToStream.close();
                }catch(IOException ioe){
                	getLog().error("File Close Error", ioe);
                }
                now = System.currentTimeMillis();
                // With a 10000 ms timeout and 1000 ms sleep, about ten passes in a row without new
                // data let the deadline expire and end the outer loop.
                if (resetTM) {
                    streamInactivityTime = streamInactivityTimeout + now;
                } else if (now < streamInactivityTime) {
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("Inactive check on (" + file + ")");
                    }
                } else {
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("Inactive state detected on (" + file + ")");
                    }
                }
                try {
                    out.flush();
                    resp.flushBuffer();
                } catch (IOException ioe) {
                    getLog().warn("Client aborted download", ioe);
                    return;
                }
                try {
                    // An interrupt leaves the loop at once and skips the liveness probe, so the
                    // method ends through the close below.
                    Thread.sleep(streamSleepTime);
                } catch (InterruptedException ie) {
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("Thread interrupted", ie);
                    }
                    break;
                }
                // nothing was read: write zero bytes to check the client is still connected
                if (!started && !rawStreaming) {
                    try {
                        // The probe bytes become part of the response body; raw streaming skips
                        // them so the body contains only file bytes, and a failed write is how a
                        // vanished client is detected while the file is idle.
                        resp.getOutputStream().write(0);
                        resp.getOutputStream().write(0);
                        resp.getOutputStream().flush();
                        resp.flushBuffer();
                        getLog().debug("Checking client connection, write(0)");
                    } catch (IOException ioe) {
                        getLog().warn("Client abort connection (on check alive .write(0))");
                        return;
                    }

                }
            }
            // Reached only through timeout or interrupt; every abort path returns earlier without
            // closing the stream.
            out.close();
        } else {
            // The parent refresh has already been tried, so a file still absent here gets a 404.
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "The file (" + file + ") does not exist");
        }
    }
}
