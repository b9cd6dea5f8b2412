package com.raldanor.server.services;

import com.raldanor.acl.AuthorizationManager;
import com.raldanor.common.io.IOUtils;
import com.raldanor.common.service.OptionInfo;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.EmbedHttpServletRequestWrapper;
import com.raldanor.server.services.multipart.MultipartRequest;
import com.raldanor.server.utils.ServerUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;

/**
 * AbstractService implementation for the Multipart requests
 *
 */
class MultipartService extends AbstractService {

    /**
     * Stays null until parsing succeeds. While it is null, findParameterNames() and findValues()
     * return null.
     */
    private transient MultipartRequest multiPartRequest;

    MultipartService(final SpoolerRepository spoolerRepository, final AuthorizationManager authorizationManager, final HttpServletRequest request, final ServiceInfo serviceInfo) {
        super(spoolerRepository, authorizationManager, request, serviceInfo);
    }

    /* (non-Javadoc)
     * @see com.raldanor.server.services.AbstractService#setParameters(javax.servlet.http.HttpServletRequest, com.raldanor.common.service.ServiceInfo)
     */
    @Override
    protected void setParameters(HttpServletRequest request, ServiceInfo serviceInfo) {
        /*
         * Retrieve information about the working directory
         */
        final String workDir;
        try {
            workDir = getWorkDir();
        } catch (IOException ioe) {
            getLog().error("Cannot create temporary directory", ioe);
            setError(true);
            return;
        }
        /*
         * Now retrieve the number of bytes being uploaded
         */
        try {
            // workDir is the current spooler's directory when one exists, otherwise a temp
            // directory of this request. The upload is parsed with that directory.
            final long contentLength = ServerUtils.getContentLength(request);
            multiPartRequest = new MultipartRequest(request, workDir, contentLength);
            if (getLog().isDebugEnabled()) {
                getLog().debug("Content-Length (" + contentLength + ")");
            }
        } catch (IOException ioe) {
            // On failure the whole workDir is deleted and the service is marked as failed.
            // Returning here skips spooler reuse, the environment and the request wrapper.
            getLog().debug("Error uploading user content", ioe);
            getLog().error("Upload was interrupted: " + ioe.getMessage());
            exit(workDir);
            return;
        }

        // This runs before the environment is filled, so a resetWorkingDir() triggered by reuse is
        // already applied when the full paths are read.
        handleSpoolerReuse(request, serviceInfo, workDir);

        addUploadedFilesToEnvironment(serviceInfo);

        /*
         * For the multipart request set the namespace to guarantee that all standard actions
         * are executed on the multipart inner HttpServletRequest object
         */
        setRequest(new EmbedHttpServletRequestWrapper(request, request.getParameter("_uri"),multiPartRequest.getParameterMap()));

        // This must come after setRequest(), so the base class reads parameters through the
        // multipart-aware wrapper via request().
        super.setParameters(request, serviceInfo);

    }

    /*
     * Handles uploaded files and add corresponding info to the spooler environment
     */
    private void addUploadedFilesToEnvironment(ServiceInfo serviceInfo) {
        // Only file fields matching a declared option are exported. For field "in" with two files,
        // in="a.txt\nb.txt" and in_FULLPATH="/w/a.txt\n/w/b.txt".
        final Enumeration<String> e = multiPartRequest.getFileNames();
        while (e.hasMoreElements()) {
            final String name = e.nextElement();
            final OptionInfo option = serviceInfo.getOption(name);
            if (option != null) {
                final StringBuilder filenames = new StringBuilder();
                final StringBuilder fileFullpaths = new StringBuilder();
                final int nFiles = getFileInfoAsString(multiPartRequest.getFiles(name), filenames, fileFullpaths);
                // add the option to the environment only if there is at least one uploaded file
                if (nFiles > 0) {
                    if (getLog().isDebugEnabled()) {
                        final long totalLength = getTotalLength(multiPartRequest.getFiles(name));
                        getLog().debug("Parameter (" + name + "), uploaded files (" + filenames + "), total length (" + totalLength + ")");
                    }
                    final String filenamesStr = filenames.toString();
                    // Only the joined file names are validated; full paths are not.
                    option.validate(name, filenamesStr);
                    setEnv(name, filenamesStr);
                    setEnv(name + "_FULLPATH", fileFullpaths.toString());
                }
            }
        }

    }

    /*
     * Returns the sum of the length of all the passed files
     */
    private long getTotalLength(final List<File> files) {
        // A null list gives 0. File.length() returns 0 for a missing file, so such a file adds
        // nothing.
        long tot = 0;
        if (files != null) {
            for (File file : files) {
                tot += file.length();
            }

        }
        return tot;
    }

    /*
     * Fills the passed builders with the newline separated names and full paths of the passed files.
     * Return the total number of files
     */
    private int getFileInfoAsString(final List<File> files, final StringBuilder filenames, final StringBuilder fileFullpaths) {
        // Backslashes become slashes, so C:\w\a.txt is recorded as C:/w/a.txt. The final newline
        // is removed. A null or empty list returns 0 and leaves both builders untouched.
        int nfiles = 0;
        if (files != null && files.size() > 0) {
            nfiles = files.size();
            for (File file : files) {
                filenames.append(file.getName()).append('\n');
                fileFullpaths.append(file.getAbsolutePath().replace("\\", "/")).append('\n');
            }
            filenames.deleteCharAt(filenames.length() - 1);
            fileFullpaths.deleteCharAt(fileFullpaths.length() - 1);
            return nfiles;
        }
        return nfiles;
    }

    /*
     * if request is to reuse a spooler an attempt will be performed to reuse it
     */
    private void handleSpoolerReuse(final HttpServletRequest request, final ServiceInfo serviceInfo, final String workDir) {
        final String reuse;
        final String resetTTL;
        // An already wrapped request exposes these parameters directly. For a raw multipart body
        // they are read from the parsed multiPartRequest.
        if (request instanceof EmbedHttpServletRequestWrapper) {
            reuse = request.getParameter("EF_REUSE_SPOOLER");
            resetTTL = request.getParameter("EF_RESET_SPOOLER_TTL");
        } else {
            reuse = multiPartRequest.getParameter("EF_REUSE_SPOOLER");
            resetTTL = multiPartRequest.getParameter("EF_RESET_SPOOLER_TTL");
        }
        if (getLog().isDebugEnabled()) {
            getLog().debug("EF_REUSE_SPOOLER (" + reuse + ") from request");
        }
        // A void EF_REUSE_SPOOLER means no reuse, and the current spooler and files stay as they
        // are.
        if (!Utils.isVoid(reuse)) {
            boolean moved = false;
            final Spooler spoolerToReuse = spoolerRepository().getSpooler(reuse);
            if (getLog().isDebugEnabled()) {
                getLog().debug("reusing spooler (" + spoolerToReuse + ")");
            }
            // If the spooler is not reusable, nothing is moved or reset. The outcome is only
            // logged, and only at info level.
            if (spoolerIsReuseable(spoolerToReuse)) {
                /*
                 * if a temporay spooler have been created move data from temp spooler into real one and
                 * cleanup
                 */
                final Spooler spooler = getSpooler();

                if (spooler != null) {
                    /*
                     * if spooler have been created -> move data from the spooler's working dir
                     */
                    if (!spooler.equals(spoolerToReuse)) {
                        moved = IOUtils.moveFiles(spooler.getWorkingDirectory(), spoolerToReuse.getWorkingDirectory(), getLog());
                        if (moved) {
                            try {
                                spoolerRepository().delete(spooler);
                            } catch (ServiceExecuteException see) {
                                getLog().warn("deleting spooler", see);
                            }
                            if (getLog().isDebugEnabled()) {
                                getLog().debug("moved data from temp spooler (" + spooler + ") to spooler (" + spoolerToReuse + ")");
                            }
                        }
                    }
                } else { // if a temporary spooler have not been created move from workDir into the spooler
                    // Without a spooler the upload sits in the temp workDir. After a successful
                    // move the now-empty directory is removed, and a failure is only logged.
                    final File dir = new File(workDir);
                    moved = IOUtils.moveFiles(dir, spoolerToReuse.getWorkingDirectory(), getLog());
                    if (moved) {
                        if (!dir.delete()) {
                            if (getLog().isWarnEnabled()) {
                                getLog().warn(String.format("unable to delete '%s'", dir));
                            }

                        }
                        if (getLog().isDebugEnabled()) {
                            getLog().debug("copied data from temp dir (" + dir + ") to spooler (" + spoolerToReuse + ")");
                        }
                    }
                }
                // reset multipart working directory to avoid files into tmp
                if (moved) {
                    // Skipped when the move failed or was not needed, so the request keeps
                    // pointing at the files' actual location.
                    multiPartRequest.resetWorkingDir(spoolerToReuse.getWorkingDirectory());
                }
                // The agent is always reset on reuse. The TTL reset and the repository update are
                // skipped only when EF_RESET_SPOOLER_TTL is "false" in any case.
                spoolerToReuse.resetAgent(serviceInfo.getSpooler());
                if (Utils.isVoid(resetTTL) || !resetTTL.equalsIgnoreCase("false")) {
                    spoolerToReuse.resetTTL(serviceInfo.getSpooler());
                    spoolerRepository().update(spoolerToReuse);
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("reset spooler info");
                    }
                }
                // The reused spooler becomes this service's spooler even when no files were moved.
                setSpooler(spoolerToReuse);
                setSpoolerMetadata(spoolerToReuse);

            } else if (getLog().isInfoEnabled()) {
                //debug that spooler could not be reused
                final String username = getUser() != null ? getUser().getUsername() : "USER UNDEFINED";
                getLog().info("couldn't reuse spooler (" + reuse + ") for user (" + username + ")");
            }

        }
    }

    /*
     * Return the directory the service should use to handle files
     */
    private String getWorkDir() throws IOException {
        String workDir = null;
        if (getSpooler() != null) {
            // set the spooler working dir as the workDir
            workDir = getSpooler().getWorkingDirectory().getAbsolutePath();
        } else {
            // use a temporary working directory of this request, which exit() may delete
            workDir = Files.createTempDirectory(Utils.getTempDir().toPath(), "upload").toString();
        }
        return workDir;
    }

    @Override
    protected boolean isValid(String name, OptionInfo optionInfo) {
        // An option accepted by super stays valid unless it is an OptionInfoImpl with neither
        // isMFU() nor isSFU() whose type is "file" in any case.
        boolean isValid = super.isValid(name, optionInfo);
        if (isValid) {
            if (optionInfo instanceof OptionInfoImpl) {
                OptionInfoImpl oii = (OptionInfoImpl) optionInfo;
                isValid = oii.isMFU() || oii.isSFU();
            }
            if (!isValid) {
                isValid = !optionInfo.type().equalsIgnoreCase("file");
            }
        }
        return isValid;
    }

    /* (non-Javadoc)
     * @see com.raldanor.server.services.AbstractService#findParameterNames()
     */
    @Override
    protected Enumeration<String> findParameterNames() {
        if (multiPartRequest != null) {
            return request().getParameterNames();
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.raldanor.server.services.AbstractService#findValues(java.lang.String)
     */
    @Override
    protected String[] findValues(String name) {
        if (multiPartRequest != null) {
            return request().getParameterValues(name);
        }
        return null;
    }

    /*
     * Deletes the working directory and marks the service as failed
     */
    private void exit(final String workDir) {
        // A failed delete is only logged. The service is marked as failed either way.
        try {
            FileUtils.deleteDirectory(new File(workDir));
        } catch (Exception e) {
            getLog().error("Cannot clean temporary directory", e);
        }
        setError(true);
    }
}
