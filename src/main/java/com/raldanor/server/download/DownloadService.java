/*
 * Runs a download command for one requested file as a spooled sh process and pushes the process's
 * standard output to a download endpoint. The constructor binds the request's user, session,
 * spooler environment and default attributes. The inner action info builds the command line:
 * either a streaming command that starts at a normalized offset, or a wrapper that is given the
 * bin directory. When update() receives the running process, it closes the process's stdin, wraps
 * its stdout, reads a size header when not streaming, and checks that there is output or a zero
 * exit. It then resolves the target URI once and hands the stream to a sender chosen by
 * DownloadType. Afterwards stderr is split into profile and application buffers, the exit code is
 * recorded and the process is destroyed.
 */
package com.raldanor.server.download;

import com.raldanor.common.User;
import com.raldanor.common.io.ByteArrayKMP;
import com.raldanor.common.io.RaldaNorFilterInputStream;
import com.raldanor.common.io.RaldaNorFilterReader;
import com.raldanor.common.service.ActionInfo;
import com.raldanor.common.service.BaseActionInfo;
import com.raldanor.common.service.BaseService;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.server.utils.ServerUtils;
import com.raldanor.timing.Traced;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;

class DownloadService extends BaseService
{                
    /**
     * Attribute key naming a plugin directory; when present it replaces the configured bin
     * directory used to locate the download commands.
     */
    static final String DOWNLOAD_PLUGIN = "ef.download.plugin";
    
    private static final String SESSION_COOKIE_NAME = "JSESSIONID";    
    /**
     * Property whose non-void value replaces the download servlet URI outright, taking precedence
     * over the RMI client host rewrite.
     */
    private static final String DOWNLOAD_SERVER_URL = "ef.download.server.url";
    /**
     * Property selecting the sender library by DownloadType constant name; it is only consulted
     * when no download manager was supplied.
     */
    private static final String HIDDEN_DOWNLOAD_HTTPPOST_LIBRARY = "ef.download.post.library";
        
    // Data fields
    private final String file;    
    private final String reqID;
    private final String sessionID;
    private final boolean doStreaming;

    /**
     * Starts as the size given with the request and is replaced only when a non-streaming run
     * reads a non-negative size header from the process output.
     */
    private long fileLength;
    private String downloadServletURI;
    /**
     * Guards fixDownloadServletURI so the URI is resolved at most once, even when no replacement
     * host was found.
     */
    private boolean alreadyFixedURI = false;
    /**
     * Requested start position; normalizeOffset overwrites it with the 1-based value actually
     * passed to the streaming command.
     */
    private long offset;
    /**
     * Cached error text; getErrorMessage fills it from the stderr buffers while it is void.
     */
    private String errorMsg;
    
    /**
     * When non-null, every transfer goes through DirectStreamSender, whatever library the property
     * names.
     */
    private final transient RemoteDownloadManager downloadManager;

    DownloadService(final HttpServletRequest request, final RemoteDownloadManager downloadManager, final Spooler spooler, final String file, final long requestFileSize, 
            final String URI, final String reqID, final long inactiveTime, final boolean doStreaming, final long offset)
    {        
        // The user is resolved from the request for this spooler's agent, and the agent's
        // authority for the session is applied before the user is stored.
        final User user = ServerUtils.getUserFrom(request, spooler.getAgent().getName());
        user.use(ServerUtils.getAuthority(spooler.getAgent(), request.getSession()));                        
        setUser(user);
        
        setSpooler(spooler);        
               
        // EF_SPOOLER_TYPE is copied into the environment only when the spooler carries that
        // metadata; otherwise the variable is not set.
        final Spooler.Metadata spoolerType = spooler.getMetadata("EF_SPOOLER_TYPE");
        
        if(spoolerType != null)
        {
            setEnv("EF_SPOOLER_TYPE", spoolerType.getValue());
        }        
                
        setWantsEndDelimiter(false);

        this.file  = file;        
        this.downloadServletURI = URI;
        this.reqID = reqID;
        // The HTTP session ID is kept both for the EF_SESSION variable and for the JSESSIONID
        // cookie produced by sessionId2Cookie.
        this.sessionID = request.getSession().getId();
        this.doStreaming = doStreaming;
        this.offset = offset;
        this.downloadManager = downloadManager;
        
        this.fileLength = requestFileSize;
        
        setAction(action());
        setDefaultEnvironment(sessionID, spooler);
        setDefaultAttributes();        
    }

    /**
     * Fixed attributes: the agent object, and flags telling the base service not to use the SU
     * profile and not to chmod or change the ownership of files.
     */
    private void setDefaultAttributes()
    {
        setAttribute("agent.info.key", getSpooler().getAgent());
        setAttribute("SU_PROFILE", Boolean.FALSE.toString());
        setAttribute("AVOID_CHMOD", Boolean.TRUE);
        setAttribute("AVOID_CHANGE_OWNERSHIP", Boolean.TRUE);
    }

    private void setDefaultEnvironment(String sessionID, Spooler spooler)
    {
        // The service URI has the form //<agentName>/download, for example //agentA/download.
        setURI( new StringBuilder("//").append(spooler.getAgent().getName()).append("/download").toString() );
        setEnv( "EF_AGENT", spooler.getAgent().getName());
        setEnv( "EF_ROOT", Utils.getEfRoot());
        setEnv( "EF_CONF_ROOT", Utils.getEfConfRoot());
        setEnv( "EF_DATA_ROOT", Utils.getEfDataRoot());
        setEnv( "EF_ROOT_CONTEXT", Utils.getRootContext());        
        setEnv( "EF_SESSION", sessionID);
    } 
    
    @Override 
    protected Log getLog() 
    { 
        return super.getLog(); 
    }
    
    @Override 
    protected void setError(boolean error) 
    { 
        super.setError(error); 
    }
    
    @Override protected ActionInfo createAction()   { return new DownloadActionInfo(); }
    
    @Override protected boolean useUniqueID()       { return false;}
    
    String getReqID()               { return reqID; }
    
    void setErrorMessage(String msg) { 
        this.errorMsg = msg;
    }
    
    @Override
    public String getErrorMessage()
    {
        // When errorMsg is void it is rebuilt from the stderr buffers: profile stderr first, then
        // a "\n--\n" separator, then application stderr. The separator appears only when profile
        // stderr exists. The result is stored, so a message set through setErrorMessage takes
        // precedence.
        final StringBuilder err = new StringBuilder();
        
        if(Utils.isVoid(errorMsg))
        {
            if(isThereProfileStderr())
            {
                err.append(profileStderrBuffer.toString()).append("\n--\n");
            }
            if(isThereApplicationStderr())
            {
                err.append(stderrBuffer);
            }
            setErrorMessage(err.toString());
        }
        
        return errorMsg;
    }

    void setOffset(long offset)     { this.offset = offset; }    
    long getFileLength()            { return fileLength; }            
    String getFile()                { return file; }
        
    @Override
    protected void resetBuffers() 
    { 
        super.resetBuffers(); 
    }        
    
    private void fixDownloadServletURI()
    {
        if (alreadyFixedURI == true) 
        {
            return;
        }
        
        alreadyFixedURI = true;
        
        final String downloadURL = Utils.getProperty(DOWNLOAD_SERVER_URL);
        
        if (Utils.isVoid(downloadURL) == false)
        {
            this.downloadServletURI = downloadURL;
        }
        else
        {
            final String rmiClientHost = (String)getAttribute("EF_RMI_CLIENT_HOST");
            
            // With no client host the URI from the request is kept unchanged; the flag is already
            // set, so no retry happens.
            if (Utils.isVoid(rmiClientHost))
            {
                getLog().debug("RMI client host is void");
                return;
            }
            
            this.downloadServletURI = Utils.changeUriHost(getDownloadServletURI(), rmiClientHost);
        }
    }
    
    /**
     * checkProcessStartedCorrectly needs mark/reset on the stdout stream. The filter stream is
     * keyed with "<uniqueID>_START". If constructing it fails, a BufferedInputStream is returned
     * instead, which also supports mark/reset but applies no filtering.
     */
    private InputStream createMarkSupportedInputStream(final Process process)
    {
        try
        {
            if (getLog().isDebugEnabled())
            {
                getLog().debug(new StringBuilder("Request ID (").append(getReqID()).append(") - file (").
                        append(getFile()).append(") - creating RaldaNorFilterInputStream").toString());
            }
            
            final String delimiterID = new StringBuilder(String.valueOf(getUniqueID())).append("_START").toString();                                        
            
            return new RaldaNorFilterInputStream(delimiterID, process.getInputStream());
        }
        catch(IOException ioe)
        {
            if (getLog().isErrorEnabled())
            {
                getLog().error("I/O error reading file stream", ioe);
            }
            return new BufferedInputStream( process.getInputStream() );
        }
    }    
    long getOffset()                 { return offset; }    
    /**
     * Builds a cookie header value such as JSESSIONID=abc123 from the request's session ID.
     */
    String sessionId2Cookie() { return  new StringBuilder(SESSION_COOKIE_NAME).append("=").append(sessionID).toString();        }            
    String getDownloadServletURI() { return downloadServletURI; }
    public boolean isStreaming() { return doStreaming; }    
    
    @Traced(tag = "{$name}.update")
    @Override
    public void update(Process process)
    {       
        // The process gets no input, so its stdin is flushed and closed before any output is read.
        closeOutputStream(process.getOutputStream());

        if (getLog().isDebugEnabled())
        {
            getLog().debug(new StringBuilder("Request ID (").append(getReqID()).append(") - file (").
                    append(getFile()).append(") - Reading from process").toString());
        }

        try
        {
            final InputStream stream = createMarkSupportedInputStream(process);

            try
            {
                // The size header must be consumed before the one-byte probe, so that the probe
                // and the sender start at the file data.
                updateFileLength(stream);
                
                if (checkProcessStartedCorrectly(process, stream))
                {                                        
                    fixDownloadServletURI();

                    if (getLog().isDebugEnabled())
                    {
                        getLog().debug(new StringBuilder("Request ID (").append(getReqID()).append(") - file (")
                                .append(getFile()).append(") - Connecting to download URL (").append(getDownloadServletURI())
                                .append(")").toString());
                    }

                    // Posting happens only when the probe found output or the empty-output process
                    // exited with 0.
                    postFile2Server(stream);

                    if (getLog().isDebugEnabled())
                    {
                        getLog().debug(new StringBuilder("Request ID (").append(getReqID()).append(") - file (")
                                .append(getFile()).append(") - Data posted").toString());
                    }
                }
            }
            finally
            {
                // The stdout stream is closed before stderr is drained and the exit code polled.
                IOUtils.closeQuietly(stream);
            }
        }
        catch (IOException ex)
        {
            if (getLog().isErrorEnabled())
            {
                getLog().error(new StringBuilder("Request ID (").append(getReqID()).append(") - file (").append(getFile()).
                        append(") - Error reading stream").toString(), ex);
            }
        }
        finally
        {                        
            try
            {
                // Runs even when reading stdout failed, so that the exit code and stderr are
                // recorded; destroy then runs even if that step throws.
                updateErrorBuffers(process);
            }
            finally
            {                                
                process.destroy();
            }            
        }
    }
    
    @Traced
    private boolean checkProcessStartedCorrectly(final Process process, final InputStream stream) throws IOException
    {
        // Probes a single byte under a mark. If there is no output at all, success depends on the
        // process exiting with code 0, and an interrupt counts as failure. If a byte exists,
        // reset() puts it back so the sender receives the full stream. This relies on the stream
        // supporting mark, which createMarkSupportedInputStream provides.
        boolean processStartedCorrectly = true;

        stream.mark(2);

        if (stream.read() == -1)
        {
            try
            {
                processStartedCorrectly = (process.waitFor() == 0);
            }
            catch (InterruptedException ie)
            {
                processStartedCorrectly = false;
            }
        }
        else
        {
            if (getLog().isDebugEnabled())
            {
                getLog().debug(new StringBuilder("Request ID (").append(getReqID()).append(") - file (").append(getFile()).
                        append(") - stream has at least one byte").toString());
            }
            stream.reset();
        }

        if (getLog().isDebugEnabled())
        {
            getLog().debug(new StringBuilder("Request ID (").append(getReqID()).append(") - file (").append(getFile()).
                    append(") - process started correctly (").append(processStartedCorrectly).append(")").toString());
        }
        
        return processStartedCorrectly;
    }
    
    @Traced
    private void updateFileLength(final InputStream stream) throws IOException
    {
        // Streaming output carries no size header, so fileLength stays at the requested size. A
        // negative result from readFileLengthFrom also leaves it unchanged.
        if (isStreaming() == false)
        {
            final long calculatedFileLength = readFileLengthFrom(stream);

            if (calculatedFileLength >= 0L)
            {
                this.fileLength = calculatedFileLength;
            }
        }

        if (getLog().isDebugEnabled())
        {
            getLog().debug(new StringBuilder("Request ID (").append(getReqID()).append(") - file (")
                    .append(getFile()).append(") - fileLength is (").append(this.fileLength).append(")").toString());
        }
    }
    
    /**
     * Parses a decimal size that is terminated by a NUL byte and sits at the head of the stream,
     * leaving the stream positioned just after that NUL. It returns -1 when nothing could be read
     * or the text is not a number.
     */
    private long readFileLengthFrom(final InputStream stream) throws IOException    
    {
        long calculatedFileLength = -1L;
        
        try
        {
            final byte[] fileSize_array = new byte[20];

            // The 20-byte read stays within the 24-byte mark limit, so reset() to the start
            // remains valid.
            stream.mark(fileSize_array.length + 4);

            int bytesRead = stream.read(fileSize_array);

            if (bytesRead > 0)
            {
                // The size is terminated by a NUL byte
                final ByteArrayKMP search = new ByteArrayKMP((byte) 0);
                int pos = search.search(fileSize_array, 0, bytesRead);

                // Example: bytes "1024\0DATA..." give pos 4, so four digits are parsed. Because
                // more than five bytes were read, the stream is reset and skipped by five, leaving
                // it at "DATA".
                int rownum = pos > 0 ? pos : bytesRead;

                if (pos > 0)
                {
                    // If exactly pos+1 bytes were read, the stream already sits just after the NUL
                    // and needs no reposition.
                    if (bytesRead > (pos + 1))
                    {
                        stream.reset();
                        stream.skip(pos + 1);
                    }
                }
                else
                {
                    // When pos is not positive, the whole read chunk is taken as the number and
                    // one more byte is consumed as the terminator; failing to skip that byte is an
                    // IOException for update() to log.
                    if (stream.skip(1) != 1)
                    {
                        throw new IOException("Unable to skip 1 byte reading file size");
                    }
                }

                // trim() drops surrounding whitespace from the header before parsing; a parse
                // failure is caught below and logged, and -1 is returned.
                calculatedFileLength = Long.parseLong((new String(fileSize_array, 0, rownum)).trim());
            }
        }
        catch (NumberFormatException e)
        {
            if (getLog().isErrorEnabled())
            {
                getLog().error(new StringBuilder("Request ID (").append(getReqID()).append(") - file (").
                        append(getFile()).append(") - Error reading fileLength").toString(), e);
            }
        }
        
        return calculatedFileLength;
    }
        
    /**
     * Failures while flushing or closing stdin are only logged as warnings, so update() continues
     * and reads the output.
     */
    private void closeOutputStream(final OutputStream outputStream)
    {
        try
        {
            outputStream.flush();
            outputStream.close();

            if (getLog().isDebugEnabled())
            {
                getLog().debug(new StringBuilder("Request ID (").append(getReqID()).append(") - file (").append(getFile()).
                        append(") - Closed process OutputStream.").toString());
            }
        }
        catch (IOException ex)
        {
            if (getLog().isWarnEnabled())
            {
                getLog().warn(new StringBuilder("Request ID (").append(getReqID()).append(") - file (").append(getFile()).
                        append(" - Error closing process OutputStream.").toString());
            }
        }
    }
    
    private void postFile2Server(final InputStream stream)
    {        
        // The library name is lowercased and matched with DownloadType.valueOf, so it must be
        // direct, httpclient or socket; any other name makes valueOf throw
        // IllegalArgumentException.
        final String type = Utils.getProperty(HIDDEN_DOWNLOAD_HTTPPOST_LIBRARY, "httpclient").toLowerCase(); 
                      
        if (getLog().isInfoEnabled())
        {
            getLog().info( new StringBuilder( HIDDEN_DOWNLOAD_HTTPPOST_LIBRARY ).append( "=" ).append( type ).toString() );
        }
                
        // If downloadManager reference is not null, filedownload is performed
        // by DirectStreamSender, regardless of the configured library.
        DownloadType downloadType = DownloadType.direct;
                        
        if( downloadManager == null )
        {
            downloadType = DownloadType.valueOf( type );
        }
        
        downloadType.send(this, stream);
    }    
            
    private void updateErrorBuffers(Process process)
    {
        // The reader splits stderr around the unique ID. The first loop collects the lines
        // preceding it as profile output. Then setReadPreceding(false) switches to the remaining
        // application output. In both buffers, lines are joined with "\n" and no trailing newline
        // is added.
        final RaldaNorFilterReader err = new RaldaNorFilterReader(
                new InputStreamReader(process.getErrorStream()), getUniqueID(), true);
        try
        {
            String toAppend = "";
            String line;

            while ((line = err.readLine()) != null)
            {
                profileStderrBuffer.append(toAppend).append(line);
                toAppend = "\n";
            }

            err.setReadPreceding(false);
            toAppend = "";

            while ((line = err.readLine()) != null)
            {
                stderrBuffer.append(toAppend).append(line);
                toAppend = "\n";
            }
        }
        catch (IOException ioe)
        {
            if (getLog().isWarnEnabled())
            {
                getLog().warn("Exception updating buffer from STDERR", ioe);
            }
        }
        finally
        {
            IOUtils.closeQuietly(err);
        }

        if (isThereProfileStderr() && getLog().isDebugEnabled())
        {
            if (getLog().isDebugEnabled())
            {
                getLog().debug(new StringBuilder("Request ID (").append(getReqID()).append(") - file (").append(getFile())
                        .append(") - user").append(getUser().getUsername()).append(" - User's profile error stream is\n")
                        .append(profileStderrBuffer).toString());
            }
        }

        if (isThereApplicationStderr() && getLog().isDebugEnabled())
        {
            if (getLog().isDebugEnabled())
            {
                getLog().debug(new StringBuilder("Request ID (").append(getReqID()).append(") - file (").append(getFile())
                        .append(") - Application error stream is\n").append(stderrBuffer).toString());
            }
        }

        // Polls exitValue up to three times, sleeping 100 ms and then 200 ms between tries, so the
        // wait before giving up is about 300 ms.
        int exitValue = Integer.MIN_VALUE;
        boolean terminated = false;

        for (int index = 1; (index <= 3) && (terminated == false); ++index)
        {
            try
            {
                exitValue = process.exitValue();
                terminated = true;
            }
            catch (IllegalThreadStateException itse)
            {
                if (index == 3)
                {
                    if (getLog().isDebugEnabled())
                    {
                        getLog().debug(new StringBuilder("Request ID (").append(getReqID()).append(") - file (").append(getFile())
                                .append(") - Thread State Exception:").toString(), itse);
                    }
                }
                else
                {
                    try
                    {
                        Thread.sleep(index * 100);
                    }
                    catch (InterruptedException e)
                    {
                        // Silent
                    }
                }
            }
        }

        // If the process is still running after the polls, a warning is logged and the code and
        // error flag are left untouched; update() destroys the process next.
        if (terminated == false)
        {
            getLog().warn(new StringBuilder("Request ID (").append(getReqID()).append(") - file (").append(getFile())
                    .append(") - Process not terminated.").toString());
            return;
        }

        // Any non-zero exit code marks the service as failed.
        setCode(exitValue);
        setError(exitValue != 0);

        if (getLog().isDebugEnabled())
        {
            getLog().debug(new StringBuilder("Request ID (").append(getReqID()).append(") - file (").append(getFile())
                    .append(") - Process exited with exit code (").append(exitValue).append(")").toString());
        }
    }
    
    @Override
    public int exitCode()
    {
        return super.exitCode();
    }
    
    /**
     * Maps the sender library names to StreamSender factories. send() creates a new sender for
     * each call and passes the whole stream to it.
     */
    private enum DownloadType
    {
        direct
        {   
            @Override
            StreamSender createSender(final DownloadService service)
            {             
                // Only this constant uses the download manager, which postFile2Server selects
                // whenever one was supplied.
                return new DirectStreamSender(service, service.downloadManager);
            }
        },

        httpclient
        {            
            @Override
            StreamSender createSender(final DownloadService service)
            {
                return new HttpStreamSender(service);
            }
        },
        
        socket
        {            
            @Override
            StreamSender createSender(final DownloadService service)
            {
                return new SocketStreamSender(service);
            }
        };
        
        final void send(final DownloadService service, final InputStream stream)
        {
            final StreamSender sender = createSender(service);
            
            sender.send(stream);
        }

        abstract StreamSender createSender(final DownloadService service);
    }
    
    private class DownloadActionInfo extends BaseActionInfo
    {
        /**
         * Plugin root of the form <efRoot>/plugins/ with a trailing separator; the other paths
         * append to it.
         */
        private final String EF_PLUGIN_ROOT = new StringBuilder(String.valueOf(Utils.getEfRoot())).append(File.separator).append("plugins").append(File.separator).toString(); 
                
        private static final String DOWNLOAD_COMMAND_BIN = "ef.download.bin";        
        private final String DEFAULT_DOWNLOAD_COMMAND_BIN = new StringBuilder(EF_PLUGIN_ROOT).append("ef").
            append(File.separator).append("bin").append(File.separator).toString();
                    
        private static final String STREAM_DOWNLOAD_COMMAND = "ef.stream.download";        
                
        private final String FULLPATH_DOWNLOAD_WRAPPER_COMMAND = new StringBuilder(EF_PLUGIN_ROOT).append("ef").append(File.separator).
                append("bin").append(File.separator).append("ef.download.wrapper").toString();
        
        private DownloadActionInfo()
        {
            super("submit", "os", null, "sh", null);
            
            // The action's output is declared as plain text.
            setOutputType("text/plain");
        }

        /**
         * Builds the sh command line. Streaming runs "<bin>ef.stream.download" "+<offset>";
         * otherwise the wrapper is run with the quoted bin directory as its argument. Both get the
         * absolute path of the file under the spooler working directory, single-quoted. The
         * trailing "|| exit $?" makes the shell exit with the command's non-zero status. The
         * streaming branch reads fileLength as it stands when this method runs.
         */
        @Override
        public String command()
        {            
            final File dir = DownloadService.this.getSpooler().getWorkingDirectory();

            if (DownloadService.this.getLog().isDebugEnabled())
            {
                DownloadService.this.getLog().debug(new StringBuilder("Spooler dir (").append(dir.getAbsolutePath())
                        .append(") - File name (").append(file).append(")").toString());
            }         
            
            final String command;
            
            if(isStreaming())
            {
                command = new StringBuilder("\"").append(getDownloadBinDirectory()).append(STREAM_DOWNLOAD_COMMAND).append("\" \"").append(normalizeOffset(fileLength)).append("\"").toString();
            }
            else
            {
                command = new StringBuilder("\"").append(FULLPATH_DOWNLOAD_WRAPPER_COMMAND).append("\" ").append(shellQuote(getDownloadBinDirectory())).toString();
            }
            
            return new StringBuilder(command).append(" ").append(shellQuote(new File(dir, file).getAbsolutePath())).
                    append(" || exit $?").toString();                                    
        }
        
        // Quotes a value so that sh takes it as one literal argument
        private String shellQuote(String value)
        {
            return new StringBuilder("'").append(value.replace("'", "'\\''")).append("'").toString();
        }
        
        /**
         * Turns the requested offset into a 1-based start position. Positive offsets are used as
         * given and zero becomes 1. A negative offset counts back from the end: with length 1000,
         * -100 gives 1000-100+1 = 901, and -2000 gives -999, which is clamped to 1. The result is
         * written back to offset and returned as "+<n>".
         */
        private String normalizeOffset(long fileLength)
        {                                    
            long actualOffset = 1L;
            
            if(offset > 0L)
            {
                actualOffset = offset;
            }
            else if(offset < 0L)
            {
                actualOffset = fileLength + offset;
                
                actualOffset = actualOffset + 1L;
                
                if(actualOffset <= 0L)
                {
                    actualOffset = 1L;
                }
            }                        
            
            if(DownloadService.this.getLog().isDebugEnabled())
            {
                DownloadService.this.getLog().debug(new StringBuilder("File length (").append(fileLength).append(") - requested offset (")
                        .append(offset).append(") - normalized offset(")
                        .append(actualOffset).append(")").toString());
            }
                        
            offset = actualOffset;
                        
            return new StringBuilder("+").append(offset).toString();
        }
        
        /**
         * A DOWNLOAD_PLUGIN attribute selects <pluginRoot>/<plugin>/bin/. Otherwise the configured
         * bin property is used, or <pluginRoot>/ef/bin/ by default. A trailing separator is added
         * when missing, so command names can be appended directly.
         */
        private String getDownloadBinDirectory()
        {       
            if( DownloadService.this.hasAttribute(DOWNLOAD_PLUGIN))
            {
                return new StringBuilder(EF_PLUGIN_ROOT).append(DownloadService.this.getAttribute(DOWNLOAD_PLUGIN)).
                    append(File.separator).append("bin").append(File.separator).toString();
            }
            
            String downloadBin = Utils.getProperty(DOWNLOAD_COMMAND_BIN, DEFAULT_DOWNLOAD_COMMAND_BIN);            
            
            if(!downloadBin.endsWith(File.separator ))
            {
                downloadBin = new StringBuilder(downloadBin).append(File.separator).toString();                
            }
            
            return downloadBin;
        }
    }    
}
