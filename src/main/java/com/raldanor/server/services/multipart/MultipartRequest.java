package com.raldanor.server.services.multipart;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.SetMultimap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * A multipart request is similar to a normal HTTP request,
 * but it can upload files.
 * <p>
 * Create one of these in a servlet to deal with file uploads.
 * <p>
 * After creating this object, get the parameter values with
 * <code>getParameter</code> and <code>getParameterValues</code>; the
 * parameters are read from the request and saved here.
 * <p>
 * Uploaded files are written into the given save directory; use
 * <code>getFiles</code> or <code>getFilesystemName</code> to retrieve them.
 * The parsed result is cached as a request attribute, so building a second
 * instance for the same request reuses it.
 *
 * @see DimePartParser
 * @see MultipartRelatedParser
 * @see MultipartParser
 *
 */
public class MultipartRequest {

    /**
     * 1024 * 1024 = 1,048,576 bytes.
     */
    public final static int    DEFAULT_MAX_POST_SIZE         = 1024 * 1024; // 1 Meg

    /**
     * The request attribute key under which the parsed instance is cached.
     */
    private final static String MULTIPART_REQUEST             = MultipartRequest.class.getName();

    private Map<String, List<String>> parameters                    = new HashMap<String, List<String>>();
    /**
     * Keeps insertion order per field name. It drops an entry equal to one already under that
     * name, meaning one with the same target File.
     */
    private SetMultimap<String, UploadedFile> files                         = LinkedHashMultimap.create(); // SetMultimap also prevent duplication files

    /**
     * Constructs a MultipartRequest to handle the specified request, saving
     * any uploaded files to the given directory, and limiting the upload size
     * to <code>maxPostSize</code>.
     *
     * @param request the servlet request
     * @param saveDirectory the directory in which to save any uploaded files
     * @param maxPostSize the maximum size of the posted content
     * @throws IllegalArgumentException if the HTTP request object or the save directory is null,
     *         if the maximum size is not positive, or if the save directory is not a writable directory
     * @throws IOException if any other problem occurs.
     */
    public MultipartRequest(final HttpServletRequest request, final String saveDirectory, final long maxPostSize) throws IOException {
        if (request == null) { throw new IllegalArgumentException("Null request"); }
        if (saveDirectory == null) { throw new IllegalArgumentException("Null save directory"); }
        // These checks run before the cache lookup, so a cached request still needs valid
        // arguments.
        if (maxPostSize <= 0) { throw new IllegalArgumentException("Negative max post size"); }

        final MultipartRequest mpr = (MultipartRequest) request.getAttribute(MULTIPART_REQUEST);
        // A later instance for the same request shares the same map and multimap objects, so a
        // change through one shows in the other. The directory is not checked again and the body
        // is not read again.
        if (mpr != null) {
            parameters = mpr.parameters;
            files = mpr.files;
            return;
        }

        final File dir = new File(saveDirectory);
        if (!dir.isDirectory()) { throw new IllegalArgumentException("Not a directory (" + saveDirectory + ")"); }
        // The directory must exist and be writable before any part is read.
        if (!dir.canWrite()) { throw new IllegalArgumentException("Not writable (" + saveDirectory + ")"); }

        final PartParserFactory factory = new DefaultPartParserFactory();
        // Fails with IOException for an unhandled type or a declared length over maxPostSize,
        // before any part is read.
        final PartParser parser = factory.createParser(request, maxPostSize);

        // start with the parameters contained in the QueryString
        final Map<String, String[]> queryParameters = request.getParameterMap();
        for (final Map.Entry<String, String[]> entry : queryParameters.entrySet()) {
            parameters.put(entry.getKey(), new ArrayList<String>(Arrays.asList(entry.getValue())));
        }

        Part part;
        // Parts are handled one by one. Each file part is written before the next readNextPart
        // call closes its stream.
        while ((part = parser.readNextPart()) != null) {
            final String name = part.getName();

            if (getLog().isDebugEnabled()) {
                getLog().debug(String.format("handling part '%s'", name));
            }

            if (part.isParam()) {
                // cast to ParamPart
                final ParamPart paramPart = (ParamPart) part;
                String value = paramPart.getStringValue();

                // Repeated body fields pile up in arrival order, and getParameter returns the last
                // of them.
                List<String> existingValues = parameters.get(name);

                if (existingValues == null) {
                    existingValues = new ArrayList<String>();
                    parameters.put(name, existingValues);
                }

                existingValues.add(value);
                if (getLog().isDebugEnabled()) {
                    getLog().debug(String.format("'%s' has these values '%s'", name, existingValues));
                }

            } else if (part.isFile()) {
                // cast to FilePart
                final FilePart filePart = (FilePart) part;
                String fileName = filePart.getFileName();
                // A name is written only if it is non-null, contains neither "../" nor "..\\", and
                // resolves canonically inside dir. A rejected part is logged and its content is
                // skipped when the next part is read.
                if (fileName != null && !fileName.contains("../") && !fileName.contains("..\\") && isWithin(dir, fileName)) {
                    // The part actually contained a file

                    filePart.writeTo(dir);

                    if(getLog().isDebugEnabled()){
                        getLog().debug(String.format("wrote '%s' to '%s'", fileName, dir));
                    }

                    // Keyed by form field name. The entry keeps the directory and the
                    // client-supplied file name.
                    files.put(name, new UploadedFile(dir.toString(), fileName, filePart.getContentType()));
                } else {
                    // The field did not contain a file
                    if (fileName == null) {
                        getLog().info(String.format("File parameter (%s) didn't contain a filename", name));
                    } else {
                        getLog().error(String.format("File parameter (%s) contains an invalid filename (%s)", name, fileName));
                    }
                }
            }
        }

        // Cached only after the whole body is parsed. If any part throws, nothing is cached.
        request.setAttribute(MULTIPART_REQUEST, this);
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

    private static boolean isWithin(final File dir, final String fileName) throws IOException {
        final String base = dir.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/srv/up2" from counting as inside
        // "/srv/up".
        final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        final String target = new File(dir, fileName).getCanonicalPath();
        // For example, dir "/srv/up" with "a/b.txt" gives "/srv/up/a/b.txt", which is accepted. A
        // name that resolves to the directory itself gives "/srv/up", which is rejected.
        return target.startsWith(prefix);
    }

    /**
     * Returns the names of all the parameters as an Enumeration of
     * Strings.  It returns an empty Enumeration if there are no parameters.
     *
     * @return the names of all the parameters as an Enumeration of Strings
     */
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameters.keySet());
    }

    /**
     * Returns the names of all the uploaded files as an Enumeration of
     * Strings.  It returns an empty Enumeration if there are no uploaded
     * files.  Each file name is the name specified by the form, not by
     * the user.
     *
     * @return the names of all the uploaded files as an Enumeration of Strings
     */
    public Enumeration<String> getFileNames() {
        return Collections.enumeration(files.keySet());
    }

    /**
     * Returns the parameter value associated with the named parameter, or
     * <code>null</code> if there is no such parameter. If the parameter came
     * from a multipart/form it returns the last value.
     * @return the parameter value
     */
    public String getParameter(final String name) {
        String result = null;

        try {
            final List<String> values = parameters.get(name);
            if(values == null || values.isEmpty()){
                // no values for provided parameter
                if (getLog().isDebugEnabled()) {
                    getLog().debug(String.format("parameter miss for '%s', current parameters '%s'", name, parameters));
                }
            }else{
                // The last value received for the name.
                result = values.get(values.size() - 1);
            }
        } catch (final Exception e) {
            // Any exception during the lookup yields null rather than propagating.
            result = null;
        }

        return result;
    }

    /**
     * Returns the parameter values associated with the named parameter, or
     * <code>null</code> if there is no such parameter.
     *
     * @param name the name of the parameter
     * @return an array of all the parameter values
     */
    public String[] getParameterValues(final String name) {
        String[] result = null;

        try {
            final List<String> values = parameters.get(name);
            if(values == null || values.isEmpty()){
                // no values for provided parameter
                if (getLog().isDebugEnabled()) {
                    getLog().debug(String.format("parameter miss for '%s', current parameters '%s'", name, parameters));
                }
            }else{
                final String[] valuesArray = new String[values.size()];
                result = values.toArray(valuesArray);
            }
        } catch (final Exception e) {
            result = null;
        }

        return result;
    }

    /**
     * Returns the filenames of the uploaded files, identified by the name
     * specified in the form and separated by newlines, or <code>null</code>
     * if there is no such file.
     *
     * @param name
     * @return the filenames of the uploaded files
     */
    public String getFilesystemName(final String name) {
        String resultFilenames = null;
        final Set<UploadedFile> fileSet = files.get(name);
        // An unknown name yields null and a warning.
        if (fileSet != null && fileSet.size() > 0) {
            final StringBuilder sb = new StringBuilder();

            for (final UploadedFile upFile : fileSet) {
                sb.append(upFile.getFilesystemName()).append('\n');
            }
            // Drops the trailing newline. For example, two files give "a.txt\nb.txt".
            sb.deleteCharAt(sb.length() - 1);
            resultFilenames = sb.toString();
        } else {
            getLog().warn(String.format("For parameter (%s) there are no uploaded files.", name));
        }

        return resultFilenames;
    }

    /**
     * Returns the File objects of the uploaded files, identified by the name
     * specified in the form, or an empty list if there is no such file.
     *
     * @param name
     * @return the File objects of the uploaded files
     */
    public List<File> getFiles(final String name) {
        final List<File> paramFiles = new ArrayList<File>();
        final Set<UploadedFile> fileSet = files.get(name);
        if (fileSet != null) {
            for (final UploadedFile upFile : fileSet) {
                paramFiles.add(upFile.getFile());
            }
        } else {
            getLog().warn(String.format("For parameter (%s) there is no file uploaded.", name));
        }

        return paramFiles;
    }

    /**
     * Points every uploaded file to the given directory, if it exists.
     *
     * @param workingDir
     */
    public void resetWorkingDir(final File workingDir) {
        // A null or missing directory leaves every path unchanged. Only the File paths change;
        // nothing on disk is moved.
        if (workingDir == null || !workingDir.exists()) { return; }

        for (final UploadedFile uf : files.values()) {
            uf.resetWorkingDir(workingDir);
        }

        return;
    }

    public Map<String, String[]> getParameterMap() {
        // A new map on every call. Names whose value list is empty are left out.
        final Map<String, String[]> map = new HashMap<String, String[]>();
        final Enumeration<String> enumeration = getParameterNames();
        while (enumeration.hasMoreElements()) {
            final String name = enumeration.nextElement();
            final String[] values = getParameterValues(name);
            if(values != null){
                map.put(name, values);
            }
        }

        return map;
    }

    /**
     * Equality and hash depend only on the File path. Content type and file name play no part.
     */
    private static class UploadedFile {

        private File         file;
        private final String filename;
        private final String  type;

        UploadedFile(final String dir, final String filename, final String type) {
            // path + filename is the combination of the
            // directory inside which the files are uploaded and the
            // filename which is returned by the client

            this.filename = filename;
            this.type = type;

            setFile(dir);
        }

        String getContentType() {
            return type;
        }

        String getFilesystemName() {
            return filename;
        }

        private void setFile(final String dir) {
            if (dir == null || filename == null) {
                file = null;
            } else {
                // Plain string joining. For example, "/srv/up", the separator and "a.txt" give
                // "/srv/up/a.txt".
                file = new File(dir + File.separator + filename);
            }
        }

        File getFile() {
            return file;
        }

        void resetWorkingDir(final File workingDir) {
            setFile(workingDir.getPath());
        }

        // Override Object methods in UploadedFile class.
        @Override
        public boolean equals(final Object obj) {
            if (obj == null || !(obj instanceof UploadedFile)) { return false; }

            final UploadedFile uf2 = (UploadedFile) obj;
            if (getFile() == null && uf2.getFile() == null || getFile().equals(uf2.getFile())) { return true; }

            return false;
        }

        @Override
        public int hashCode() {
            // Uses the same File as equals, and null counts as 0.
            return getClass().hashCode() + (getFile() != null ? getFile().hashCode() : 0);
        }
    }
}
