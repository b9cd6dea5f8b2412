package com.raldanor.common.service;

import com.raldanor.common.User;
import com.raldanor.common.io.RaldaNorFilterReader;
import com.raldanor.common.io.LimitExceededException;
import com.raldanor.common.io.LimitedReader;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.timing.Timing;
import com.raldanor.timing.Traced;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CharSequenceReader;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.JoinPoint.StaticPart;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.owasp.encoder.Encode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <p>
 * Base class for all {@link Service} instances.
 * </p>
 * <p>
 * It encapsulates facilities to read the result of executed commands, analyze
 * it for errors and convert it in {@link Node}.
 * </p>
 * <p>
 * Note that the underlying repository is not mandatory: when none is supplied
 * at construction time, it is located through {@link Utils}.
 * </p>
 */
public abstract class BaseService implements Service {

    /**
     * Start of the synthetic root wrapped around XML output. It ends with a space so that
     * buildXmlRoot can append attributes directly.
     */
    static final String XML_ROOT_BEGIN = "<ef:output"
            + " xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\" ";
    static final String XML_ROOT_END = ">";
    static final String XML_ROOT_CLOSED = "</ef:output>";
    /**
     * The three buffers are replaced, not cleared, by handleLimitExceeded and resetBuffers.
     * reading() compares by identity, so it only recognises the buffers currently held in these
     * fields.
     */
    protected StringBuilder stdoutBuffer = new StringBuilder();
    protected StringBuilder profileStderrBuffer = new StringBuilder();
    protected StringBuilder stderrBuffer = new StringBuilder();
    private final Properties properties = new Properties();
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    protected ActionInfo action;
    private String URI;
    private Spooler spooler;
    private User user;
    private boolean hasErrors;
    private String errorMessage;
    private boolean isReuseable;
    private int exitCode;
    private boolean emitOutput;
    private boolean wantsEndDelimiter = true;
    private boolean wantsStartDelimiter = true;

    /**
     * Transient, so after deserialization it is looked up again through Utils on first use.
     */
    private transient SpoolerRepository spoolerRepository;
    /**
     * Transient and false by default, so the first getSpooler call after construction or
     * deserialization swaps the held spooler for the repository's instance.
     */
    private transient boolean keepLocalSpoolerReference = false;
    private transient SpoolerRepository repository;

    /**
     * Creates a service without a supplied spooler repository.
     */
    protected BaseService() {
    }

    /**
     * Initialize the service with the given {@link SpoolerRepository}.
     *
     * @param spoolerRepository the spooler repository to use
     */
    protected BaseService(final SpoolerRepository spoolerRepository) {
        this.spoolerRepository = spoolerRepository;
    }

    /**
     * Lazily find and reference the current spooler repository.
     *
     * @return the spooler repository or null if none can be found
     */
    protected SpoolerRepository spoolerRepository() {
        // A null result is not cached, so later calls retry the lookup.
        if (spoolerRepository == null) {
            spoolerRepository = Utils.locate(SpoolerRepository.class);
        }
        return spoolerRepository;
    }

    /**
     * Sets if output should be emitted as debug logging output.
     *
     * @param emitOutput whether to enable output emitting
     */
    protected void setEmitOutput(final boolean emitOutput) {
        this.emitOutput = emitOutput;
    }

    /**
     * Set the URI to use for the {@link Service} instance.
     *
     * @param URI
     *            to set
     */
    protected void setURI(final String URI) {
        
        // A void URI keeps any previous URI and only raises the error flag.
        if ( Utils.isVoid(URI) ) {
            setError(true);
            return;
        }
        this.URI = URI;
    }

    /** {@inheritDoc} */
    public String URI() {
        return URI;
    }

    /**
     * Set the user to use for the {@link Service} instance.<br>
     * Sets "EF_USER" and "EF_LOGIN_NAME" in the
     * service environment.
     *
     * @param owner
     *            to set
     */
    protected void setUser(final User owner) {
        this.user = owner;
        if (this.user == null) {
            // With no user, EF_USER is blanked but any earlier EF_LOGIN_NAME stays in the
            // environment.
            setEnv("EF_USER", "");
        } else {
            setEnv("EF_USER", this.user.getUsername());
            setEnv("EF_LOGIN_NAME", this.user.getLoginName());
        }
    }

    /** {@inheritDoc} */
    public User getUser() {
        return user;
    }

    /**
     * Tell if another {@link Service} is equal to the current one.</br> Two
     * {@link Service} instances are equal only if they have the same URI.
     *
     * @return <code>true</code> if the other object is equal, <code>false</code>
     *         otherwise
     */
    @Override
    public boolean equals(final Object obj) {
        boolean equals = false;
        if (obj instanceof BaseService) {
            final BaseService other = (BaseService) obj;
            // A service without a URI never compares equal to anything. hashCode tolerates the
            // null URI.
            equals = URI() != null && URI().equals(other.URI());
        }

        return equals;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Hashes only the URI, matching equals.
        final HashCodeBuilder builder = new HashCodeBuilder(5, 7);
        return builder.append(URI()).toHashCode();
    }

    /**
     * Sets a property.
     *
     * @param prop
     *            is the name of the property.
     *
     * @param value
     *            is the value of the property.
     */
    public void setEnv(final String prop, final String value) {

        // Null names or values are ignored silently, since Properties rejects nulls.
        if (prop == null || value == null) {
            return;
        }
        // Line endings are normalised to LF, e.g. "a\r\nb" is stored as "a\nb".
        properties.setProperty(prop, value.replace("\r\n", "\n"));

    }

    /**
     * Returns a reference to the environment Properties object associated with
     * this service.
     *
     * @return Returns hashtable of environment variables
     */
    public Properties getEnv() {
        return properties;
    }

    /** {@inheritDoc} */
    public String getProperty(final String key) {

        // A void key yields "". A non-void key missing from the environment yields whatever
        // Properties returns, which is null.
        String property = "";

        if (!Utils.isVoid(key)) {
            // These reserved keys are read from the action, so environment entries with the same
            // names are never returned.
            if ("COMMAND".equals(key)) {
                final String command = action().command();
                if (command != null) {
                    property = command;
                }
            } else if ("COMMAND_TYPE".equals(key)) {
                final String commandType = action().commandType();
                if (commandType != null) {
                    property = commandType.trim();
                }
            } else if ("action.src".equals(key)) {
                final String src = action().src();
                if (src != null) {
                    property = src.trim();
                }
            } else if ("action.id".equals(key)) {
                final String name = action().name();
                if (name != null) {
                    property = name.trim();
                }
            } else {
                property = properties.getProperty(key);
            }
        }

        return property;
    }

    /**
     * Tells whether the service should use a unique ID to filter the process
     * output streams.
     *
     * @return true if a unique ID is involved, false otherwise
     */
    protected boolean useUniqueID() {
        // The unique ID filter is applied exactly when a start delimiter is wanted.
        return wantsStartDelimiter();
    }

    /**
     * Set the spooler to use for the {@link Service} instance.
     *
     * @param spooler
     *            to set
     */
    protected void setSpooler(final Spooler spooler) {
        this.spooler = spooler;
        if (spooler != null) {
            setEnv("EF_SPOOLER_URI", spooler.getURI());
            setEnv("EF_SPOOLER_NAME", spooler.getName());
            setEnv("EF_SPOOLER_OWNER", spooler.getOwnerName());
        }
    }

    /**
     * This method will answer true if the given spooler can be reused with
     * regards to the given service.
     *
     * @param spooler is the spooler to reusing and checking
     * @return false in case of error or when the spooler is not reuseable
     */
    protected boolean spoolerIsReuseable(final Spooler spooler) {

        boolean spoolerIsReuseable = false;

        if (spooler != null) {
            final User user = getUser();
            if (user == null) {
                getLog().warn(
                        new StringBuilder()
                        .append("User for excuting service (")
                        .append(URI())
                        .append(")  is null").toString());
            } else {
                spoolerIsReuseable = spooler.belongsTo(user);

                getLog().debug(
                        new StringBuilder().append("Spooler owner (")
                                .append(spooler.getOwnerName())
                                .append("), ").append("service (").append(URI())
                                .append("), ").append("user (")
                                .append(user.getUsername()).append("), ")
                                .append("spoolerIsReuseable (")
                                .append(spoolerIsReuseable).append(")")
                                .toString());
            }
        }

        return spoolerIsReuseable;
    }

    /**
     * Get the spooler used by the {@link Service} instance
     *
     * @return the spooler assigned to the service or null
     */
    public Spooler getSpooler() {
        // The spooler is refreshed by URI only once. Later calls return the cached reference, even
        // if the repository changes.
        if (!keepLocalSpoolerReference) {
            if (spooler != null && getRepository() != null) {
                spooler = getRepository().getSpooler(spooler.getURI());
            }
            keepLocalSpoolerReference = true;
        }
        return spooler;
    }

    private SpoolerRepository getRepository() {
        // Off the server side no repository is used, and getSpooler returns the spooler as set.
        if (repository == null && Utils.makeUtils().onServerSide()) {
            repository = Utils.locate(SpoolerRepository.class);
        }
        return repository;
    }

    /**
     * Set the {@link ActionInfo} instance associated to the service.
     *
     * @param action the action to set
     */
    protected void setAction(final ActionInfo action) {
        // A null action is ignored and leaves the previous one and EF_CONTEXT unchanged.
        if (action != null) {
            this.action = action;
            setEnv("EF_CONTEXT", action.context().trim());
        }
    }

    /**
     * Retrieve the associated action of the service.
     *
     * @return the action that holds the execution information
     */
    protected ActionInfo action() {
        // Created lazily, so callers such as getProperty and toNode never see a null action.
        if (action == null) {
            action = createAction();
        }
        return action;
    }

    /**
     * Creates a new action, substitutable by subclasses
     *
     * @return the newly created action
     */
    protected ActionInfo createAction() {
        // Default action with every field null. Subclasses override createAction to supply real
        // values.
        return new BaseActionInfo(null, null, null, null, null);
    }

    /** {@inheritDoc} */
    public boolean isReuseable() {
        return isReuseable;
    }

    /** {@inheritDoc} */
    public void setReuseable(final boolean isReuseable) {
        this.isReuseable = isReuseable;
    }

    /**
     * Closes the process STDIN, then fills the STDOUT and STDERR buffers,
     * timing the whole operation.
     *
     * @param process is the process to read from
     */
    @Traced(tag = "{$this.URI()}.fillBuffers")
    private void fillBuffers(final Process process) {
        try {
            // AspectJ around-advice plumbing: the closure runs performFillBuffers, and Timing
            // records it under the @Traced tag.
            final JoinPoint joinPoint = Factory.makeJP(fillBuffersJoinPoint, this, this, process);
            final Timing timing = Timing.aspectOf();
            final ProceedingJoinPoint proceedingJoinPoint = new FillBuffersClosure(
                    new Object[] { this, process, joinPoint }).linkClosureAndJoinPoint(69648);
            // The @Traced annotation is looked up reflectively once and cached in a static field.
            Annotation annotation = fillBuffersAnnotation;
            if (annotation == null) {
                annotation = BaseService.class.getDeclaredMethod("fillBuffers", Process.class)
                        .getAnnotation(Traced.class);
                fillBuffersAnnotation = annotation;
            }
            timing.addTimingStatistics(proceedingJoinPoint, (Traced) annotation);
        } catch (Throwable thrown) {
            // rethrow lets checked exceptions from the timed body pass through unchanged.
            throw rethrow(thrown);
        }
    }

    /**
     * Read from process STDOUT.
     *
     * @param process is the process whose STDOUT must be read
     * @return true if the output size limit has been exceeded
     */
    private boolean readInput(final Process process) {

        // look for input stream (STDOUT) on service process
        final BufferedReader in = createInputReader(process.getInputStream());

        boolean finished = false;
        boolean limitExceeded = false;

        // drainTo reads to end of stream. The loop then polls exitValue until the process ends, so
        // exitCode holds the real status.
        while (!finished) {
            try {
                drainTo(in, stdoutBuffer);
                try {
                    // Throws IllegalThreadStateException while the process is still running.
                    exitCode = process.exitValue();
                    finished = true;
                } catch (IllegalThreadStateException e) {
                    try {
                        // Short back-off before the next poll. After end of stream, further drains
                        // append nothing.
                        Thread.sleep(5);
                    } catch (InterruptedException ie) {
                        // no-op
                    }
                }
            } catch (IOException ioe) {
                // LimitExceededException reaches here as an IOException thanks to the unchecked
                // rethrow in performDrainTo.
                limitExceeded = handleLimitExceeded(limitExceeded, ioe);
                finished = true;
            }
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug("exit code is: " + exitCode);
        }

        // close input stream
        IOUtils.closeQuietly(in);

        // fix XML root node for results if needed unless limit has been
        // exceeded or output type should be text/plain
        if (!limitExceeded && !action().outputType().equals("text/plain")) {
            // Skipped when the limit was exceeded, so the emptied buffer stays empty and toNode
            // builds an error result. text/plain output gets its root as a DOM node in toNode
            // instead.
            fixXmlRoot(stdoutBuffer);
        }

        if (emitOutput && getLog().isDebugEnabled()) {
            getLog().debug("stdout stream is\n" + stdoutBuffer);
        }

        return limitExceeded;

    }

    /**
     * Read error contents from the given process.
     *
     * @param errorStream is the STDERR of the process
     * @param limitExceeded tells whether the result limit has been exceeded
     *
     */
    private void readError(final InputStream errorStream, final boolean limitExceeded) {

        // look for error stream (STDERR) on spooler process & writer on service
        // buffer
        final BufferedReader err = createErrorReader(errorStream);

        // Once the limit is exceeded, stderrBuffer holds only the limit message appended by
        // handleLimitExceeded.
        if (!limitExceeded) { // skip reading STDERR if result limit has been
            // exceeded
            try {
                // With a unique ID, the text the filter yields in read-preceding mode is kept as
                // the profile error stream. Everything after it goes to the application error
                // stream.
                if (err instanceof RaldaNorFilterReader) {
                    final RaldaNorFilterReader effr = (RaldaNorFilterReader) err;
                    drainTo(effr, profileStderrBuffer);
                    // Must be switched off before the second drain, or the remainder would not be
                    // split off from the profile part.
                    effr.setReadPreceding(false);
                    drainTo(effr, stderrBuffer);
                } else {
                    drainTo(err, stderrBuffer);
                }
            } catch (IOException ioe) {
                getLog().error("caught exception while updating from STDERR",
                        ioe);
                getLog().error(
                        "STDERR read until now\n" + profileStderrBuffer);
            }
        }

        // close error stream
        IOUtils.closeQuietly(err);

        // log any errors
        logErrors();
    }

    /**
     * Handle the given read exception.
     *
     * @param limitExceeded value to override to true in case of LimitExceeded exception.
     * @param ioe is the occurred exception
     * @return true in case of handled exception (limit exceeded)
     */
    private boolean handleLimitExceeded(boolean limitExceeded, final IOException ioe) {

        if (ioe instanceof LimitExceededException) {

            // The partial STDOUT is discarded, so isThereStdout becomes false. toNode then returns
            // an ErrorService node built from the message below.
            limitExceeded = true;

            // override results to avoid reading more XML and cleanup
            stdoutBuffer = new StringBuilder();

            stderrBuffer.append("The output size of this service exceeds the maximum limit defined in RaldaNor configuration.");
            stderrBuffer.append("\n");
            stderrBuffer.append("The current size is: "
                    + ((LimitExceededException) ioe).byteLimitAsReadableSize()
                    + ". Please contact your RaldaNor Administrator.");
            stderrBuffer.append("\n");

            getLog().info(
                    ioe.getMessage() + "; was executing service (" + URI()
                            + ") for (" + (getUser() == null ? null : getUser().getUsername()) + ")");

        } else {
            getLog().error("Caught exception while updating from STDOUT", ioe);
            getLog().error("STDOUT read until now\n" + stdoutBuffer);
        }

        return limitExceeded;
    }

    /**
     * Read from the given buffered reader in an appending fashion.
     *
     * @param reader is the (buffered) reader from which to read
     * @param builder is the string builder onto which to append
     * @throws IOException in case of I/O errors
     */
    @Traced(tag = "{$this.reading($1)}")
    protected void drainTo(final BufferedReader reader, final StringBuilder builder) throws IOException {
        try {
            final JoinPoint joinPoint = Factory.makeJP(drainToJoinPoint, this, this, reader, builder);
            final Timing timing = Timing.aspectOf();
            final ProceedingJoinPoint proceedingJoinPoint = new DrainToClosure(
                    new Object[] { this, reader, builder, joinPoint }).linkClosureAndJoinPoint(69648);
            Annotation annotation = drainToAnnotation;
            if (annotation == null) {
                annotation = BaseService.class.getDeclaredMethod("drainTo", BufferedReader.class, StringBuilder.class)
                        .getAnnotation(Traced.class);
                drainToAnnotation = annotation;
            }
            timing.addTimingStatistics(proceedingJoinPoint, (Traced) annotation);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final String reading(final StringBuilder builder) {
        if (builder == stdoutBuffer) {
            return "readingStdout";
        } else if (builder == stderrBuffer) {
            return "readingStderr";
        }
        return "readingProfileStderr";
    }

    private void fixXmlRoot(final StringBuilder buffer) {
        // An empty buffer is left empty, so toNode treats it as having no output.
        if (buffer.length() > 0) {
            int rootNodeIdx = 0;
            // The root goes after the first XML declaration and its optional line break, or at
            // index 0 if there is none. For example, "<?xml version='1.0'?>\n<a/>" becomes the
            // declaration, a newline, <ef:output ...><a/></ef:output>.
            final Matcher matcher = XML_PI_PATTERN.matcher(buffer);

            if (matcher.find()) {
                rootNodeIdx = matcher.end();
            }

            buffer.insert(rootNodeIdx, buildXmlRoot());
            buffer.append(XML_ROOT_CLOSED);
        }
    }

    private String buildXmlRoot() {
        final StringBuilder sb = new StringBuilder(XML_ROOT_BEGIN);
        // Values are encoded because they sit inside single-quoted attributes.
        sb.append("uri='" + Encode.forXmlAttribute(URI()) + "' ");
        sb.append("type='" + Encode.forXmlAttribute(action().outputType()) + "' ");
        sb.append("action='" + Encode.forXmlAttribute(action().name()) + "' ");
        sb.append("exit-code='" + exitCode() + "'");
        sb.append(XML_ROOT_END);
        return sb.toString();
    }

    private void logErrors() {

        if (isThereProfileStderr() && getLog().isDebugEnabled()) {
            getLog().debug(
                    "User (" + (getUser() == null ? null : getUser().getUsername())
                    + ") profile error stream\n" + profileStderrBuffer);
        }

        if (isThereApplicationStderr() && getLog().isErrorEnabled()) {
            getLog().error(
                    "Service (" + URI() + ") error stream\n" + stderrBuffer);
        }

    }

    /**
     * In the unique ID branch STDERR is not wrapped in LimitedReader. Only the other branch limits
     * its size.
     */
    private BufferedReader createErrorReader(final InputStream stream) {
        if (useUniqueID()) {
            return new RaldaNorFilterReader(getInputStreamReader(stream),
                    getUniqueID(), true);
        } else {
            return new BufferedReader(new LimitedReader(
                    getInputStreamReader(stream)));
        }
    }

    private BufferedReader createInputReader(final InputStream stream) {
        if (useUniqueID()) {
            return new RaldaNorFilterReader(new LimitedReader(
                    getInputStreamReader(stream)), getUniqueID());
        } else {
            return new BufferedReader(new LimitedReader(
                    getInputStreamReader(stream)));
        }

    }

    /**
     * Flushes and closes STDIN so a command waiting for input sees end of file instead of blocking
     * the reads.
     */
    private void closeSTDIN(final Process process) {
        try {
            final OutputStream outputStream = process.getOutputStream();
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
        } catch (IOException ioe) {
            getLog().warn("I/O error closing Process output stream --- ", ioe);
        }
    }

    /**
     * Get the exit code from this service.
     *
     * @return the exit code
     */
    public int exitCode() {
        return exitCode;
    }

    /**
     * Set the exit code of this service.
     *
     * @param exitCode is the value of this exit code
     */
    protected void setCode(final int exitCode) {
        this.exitCode = exitCode;
    }

    /**
     * Return the unique ID to be filtered out from status reading phase.
     *
     * @return a string representation for the unique ID
     */
    protected String getUniqueID() {
        return getProperty("unique_id");
    }

    /** {@inheritDoc} */
    public void update(final Process process) {
        try {
            fillBuffers(process);
        } finally {
            // The process is destroyed even if reading or timing throws.
            process.destroy();
        }
    }

    /**
     * Returns an input stream reader for the given stream.
     *
     * @param stream
     *            to query
     *
     * @return a reader for the given input stream
     */
    private InputStreamReader getInputStreamReader(final InputStream stream) {

        String encoding = action().encoding();

        // No encoding on the action means the platform charset is used.
        if (Utils.isVoid(encoding)) {
            encoding = Utils.getPlatformCharset().name();
        }

        try {
            return new InputStreamReader(stream, encoding);
        } catch (UnsupportedEncodingException exc) {
            getLog().error(
                    "'" + encoding + "' not defined as encoding type", exc);

            // An unknown encoding name is logged and replaced by the default charset rather than
            // failing the read.
            return new InputStreamReader(stream, Utils.getDefaultCharset());
        } finally {
            // Logs the requested name, even when the fallback charset was used.
            if (getLog().isDebugEnabled()) {
                getLog().debug("encoding type = " + encoding);
            }
        }
    }

    /**
     * Returns whether the underlying spooler process had some profile error.
     *
     * @return true for output emitted to standard error, false otherwise
     */
    protected boolean isThereProfileStderr() {

        final boolean isThere = checkNotEmpty(profileStderrBuffer);
        return isThere;
    }

    /**
     * Returns whether the underlying spooler process had some application
     * error.
     *
     * @return true for output emitted to standard error, false otherwise
     */
    protected boolean isThereApplicationStderr() {

        final boolean isThere = checkNotEmpty(stderrBuffer);
        return isThere;
    }

    /**
     * Returns whether the underlying spooler process had some output on
     * standard output.
     *
     * @return true for output emitted to standard output, false otherwise
     */
    protected boolean isThereStdout() {

        final boolean isThere = checkNotEmpty(stdoutBuffer);
        return isThere;
    }

    private boolean checkNotEmpty(final StringBuilder builder) {
        // Empty means no builder, length 0, or exactly "\n". Any other single character or any
        // longer content counts as output.
        if (builder == null || (builder.length() <= 1 && (builder.length() != 1 || builder.toString().equals("\n")))) {
            return false;
        }
        return true;
    }

    /**
     * Returns the parser to use to build Node for the output.
     *
     * @return the parser to use
     */
    protected DocParser getParser() {
        return Utils.locate(DocParser.class);
    }

    /**
     * Return a Node representing the Object in an xml-coded form
     *
     * @return a Node-based result
     */
    @Traced
    public Node toNode() {
        try {
            final JoinPoint joinPoint = Factory.makeJP(toNodeJoinPoint, this, this);
            final Timing timing = Timing.aspectOf();
            final ProceedingJoinPoint proceedingJoinPoint = new ToNodeClosure(
                    new Object[] { this, joinPoint }).linkClosureAndJoinPoint(69648);
            Annotation annotation = toNodeAnnotation;
            if (annotation == null) {
                annotation = BaseService.class.getDeclaredMethod("toNode").getAnnotation(Traced.class);
                toNodeAnnotation = annotation;
            }
            return (Node) timing.addTimingStatistics(proceedingJoinPoint, (Traced) annotation);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private InputSource createResultSource() {
        // The public id names the service in parser error messages.
        final InputSource inputSource = new InputSource(
                new CharSequenceReader(stdoutBuffer));
        inputSource.setPublicId(new StringBuilder().append(
                "Result for Service(").append(URI).append(")").toString());
        return inputSource;
    }

    private void createDocumentElement(final Document document) {
        final Element output = document.createElementNS("http://www.raldanor.com/2000/RaldaNor",
                "ef:output");
        output.setAttribute("uri", URI());
        output.setAttribute("type", action().outputType());
        output.setAttribute("action", action().name());
        output.setAttribute("exit-code", String.valueOf(exitCode()));
        document.appendChild(output);
    }

    private void addErrorMessage(final Document document) {
        // Application errors become ef:error elements. Profile errors become ef:stderr via
        // addStdErrorMessage.
        addErrorTag("ef:error", document, stderrBuffer.toString());
    }

    private void addStdErrorMessage(final Document document) {
        addStdErrorMessage(document, profileStderrBuffer.toString());
    }

    /**
     * @param document received document
     * @param error profile error to set
     */
    protected void addStdErrorMessage(final Document document,
            final String error) {
        addErrorTag("ef:stderr", document, error);
    }

    private void addErrorTag(final String tag, final Document document,
            final String error) {

        final Element serviceError = document
                .createElementNS("http://www.raldanor.com/2000/RaldaNor", tag);
        // Requires a document element, which performToNode creates first when there is no STDOUT.
        document.getDocumentElement().appendChild(serviceError);
        serviceError.setAttribute("type", "service");
        serviceError.setAttribute("service", URI());

        Element child = document.createElementNS("http://www.raldanor.com/2000/RaldaNor",
                "ef:title");
        child.appendChild(document.createTextNode("An error occurred executing: "
                + URI()));
        serviceError.appendChild(child);

        child = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:message");
        // CDATA keeps markup in the error text from being parsed as XML.
        child.appendChild(document.createCDATASection(error));
        serviceError.appendChild(child);

    }

    protected void setError(final boolean error) {
        setError(error, null);
    }

    protected void setError(final boolean hasErrors, final String errorMessage) {
        this.hasErrors = hasErrors;
        this.errorMessage = errorMessage;
    }

    /** {@inheritDoc} */
    public boolean hasErrors() {
        return hasErrors;
    }

    /** {@inheritDoc} */
    public String getErrorMessage() {
        return errorMessage;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Get the logger.
     *
     * @return the Logger of the current class
     */
    protected Log getLog() {
        return LogFactory.getLog(getClass());
    }

    /** {@inheritDoc} */
    public synchronized void setAttribute(final String key, final Object value) {
        if (key == null) {
            return;
        }
        // Setting a null value removes the key, so stored values are never null.
        if (value == null) {
            removeAttribute(key);
        } else {
            attributes.put(key, value);
        }
    }

    /** {@inheritDoc} */
    public synchronized Object getAttribute(final String key) {
        if (key == null) {
            return null;
        }
        return attributes.get(key);
    }

    /** {@inheritDoc} */
    public synchronized boolean hasAttribute(final String key) {
        if (key == null) {
            return false;
        }
        return attributes.containsKey(key);
    }

    /** {@inheritDoc} */
    public synchronized void removeAttribute(final String key) {
        if (key == null) {
            return;
        }
        attributes.remove(key);
    }

    protected synchronized void copyAttributesFrom(final Service service) {
        if (service instanceof BaseService) {
            final BaseService bs = (BaseService) service;
            for (final Map.Entry<String, Object> entry : bs.attributes
                    .entrySet()) {
                // Attributes already present on this service win over the copied ones.
                if (!this.hasAttribute(entry.getKey())) {
                    this.setAttribute(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    protected void resetBuffers() {
        // Fresh builders, so the buffers are no longer identical to any references taken earlier.
        stdoutBuffer = new StringBuilder();
        profileStderrBuffer = new StringBuilder();
        stderrBuffer = new StringBuilder();
    }

    /** {@inheritDoc} */
    public void setWantsEndDelimiter(final boolean isWanted) {
        wantsEndDelimiter = isWanted;
    }

    /** {@inheritDoc} */
    public void setWantsStartDelimiter(final boolean isWanted) {
        wantsStartDelimiter = isWanted;
    }

    /** {@inheritDoc} */
    public boolean wantsEndDelimiter() {
        return wantsEndDelimiter;
    }

    /** {@inheritDoc} */
    public boolean wantsStartDelimiter() {
        return wantsStartDelimiter;
    }

    /* -- Aspect implementation -- */

    static final void performFillBuffers(final BaseService service, final Process process, final JoinPoint joinPoint) {

        // Close STDIN first
        service.closeSTDIN(process);

        // Now read STDOUT and STDERR. STDERR is copied meanwhile, so a command that fills that
        // pipe before it closes STDOUT does not block. The stream is taken on this thread, which
        // is where a scriptlet process runs its script.
        final InputStream errorStream = process.getErrorStream();
        final ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        final Thread copy = new Thread(() -> {
            try {
                IOUtils.copy(errorStream, stderr);
            } catch (IOException exc) {
                // what was read until then is kept
            }
        }, "stderr of " + service.URI());
        copy.start();
        final boolean limitExceeded = service.readInput(process);
        try {
            if (!limitExceeded) {
                copy.join();
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        service.readError(limitExceeded ? errorStream : new ByteArrayInputStream(stderr.toByteArray()), limitExceeded);
    }

    /**
     * Lines are joined with "\n" and no trailing newline, so "a\r\nb\n" appends "a\nb". Each call
     * starts without a separator, so the text of successive calls is concatenated directly.
     */
    static final void performDrainTo(final BaseService service, final BufferedReader reader, final StringBuilder builder,
            final JoinPoint joinPoint) {
        try {
            String toAppend = "";
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(toAppend).append(line);
                toAppend = "\n";
            }
        } catch (IOException exc) {
            // IOException, including LimitExceededException, leaves undeclared and surfaces from
            // drainTo as its declared IOException.
            throw rethrow(exc);
        }
    }

    /**
     * Builds the result tree. XML output is parsed, text/plain output becomes a text node, and
     * error streams are added as ef:stderr or ef:error children.
     */
    static final Node performToNode(final BaseService service, final JoinPoint joinPoint) {

        final DocParser parser = service.getParser();

        // create document for service
        Document document = parser.newDocument();

        if (service.getLog().isDebugEnabled()) {
            service.getLog().debug(
                    "output type (" + service.action().outputType() + ")");
        }

        // if the output is not in text/plain
        if (!service.action().outputType().equals("text/plain")) {
            try {
                // Without STDOUT the document stays empty until an error stream needs a root.
                if (service.isThereStdout()) {
                    // parse the stdout as XML
                    document = parser.parse(service.createResultSource());
                }

                if (service.isThereProfileStderr()) {
                    // addErrorTag needs a document element to attach to.
                    if (!service.isThereStdout()) {
                        // if there was no output, create document and
                        // documentElement
                        service.createDocumentElement(document);
                    }

                    // add error to document
                    service.addStdErrorMessage(document);

                }

                if (service.isThereApplicationStderr()) {
                    // Application errors with no output yield a separate ErrorService node
                    // carrying the exit code. Any profile error added above is not part of that
                    // result.
                    if (!service.isThereStdout()) {
                        // if there wasn't any standard output create a
                        // ErrorService
                        final ErrorService errorService = new ErrorService(
                                service.stderrBuffer.toString(),
                                "An error occurred executing: "+service.URI());
                        errorService.setCode(service.exitCode);
                        return errorService.toNode();
                    }

                    // if standard error was produced add an ef:error element to
                    // the document
                    service.addErrorMessage(document);

                }

            } catch (final SAXException sax) {
                // Unparseable STDOUT is reported as an error node rather than thrown.
                final String message = "Malformed XML returned by execution.\nAsk your administrator to check log files.";
                return ErrorCreator.createErrorNode(service, sax,
                        message);
            } catch (final IOException ioe) {
                // errors reading request
                final String message = "Errors reading job output.\n"
                        + ioe.getMessage();
                return ErrorCreator.createErrorNode(service, ioe, message);
            }
        } else {
            // create document and documentElement
            service.createDocumentElement(document);

            // The root is created first in this branch, so the text and error elements always have
            // a parent.
            if (service.isThereStdout()) {
                final Node text = document.createTextNode(service.stdoutBuffer
                        .toString());

                if (text != null) {
                    document.getDocumentElement().appendChild(text);
                }
            }
            if (service.isThereProfileStderr()) {
                // add error to document
                service.addStdErrorMessage(document);
            }
            if (service.isThereApplicationStderr()) {
                // add error to document
                service.addErrorMessage(document);
            }
        }

        // May be null for non-text output with no STDOUT and no error streams, since the document
        // then has no element.
        final Node ret = document.getDocumentElement();
        return ret;
    }

    /**
     * Matches an XML declaration such as "<?xml version='1.0'?>" plus an optional CR/LF. It
     * requires a space after "xml" and no '?' inside.
     */
    private static final Pattern XML_PI_PATTERN = Pattern.compile(
            "<\\?xml [^\\?]+\\?>\\r?\\n?", Pattern.DOTALL);
    /**
     * Static join-point parts and annotations shared by all instances; see initJoinPoints.
     */
    private static StaticPart fillBuffersJoinPoint;
    private static Annotation fillBuffersAnnotation;
    private static StaticPart drainToJoinPoint;
    private static Annotation drainToAnnotation;
    private static StaticPart toNodeJoinPoint;
    private static Annotation toNodeAnnotation;

    static {
        initJoinPoints();
    }

    /**
     * Builds the AspectJ static parts once at class load. Names, parameter types and return types
     * must match the declared methods.
     */
    private static void initJoinPoints() {

        final Factory factory = new Factory("BaseService.java",
                BaseService.class);
        // The modifier strings follow java.lang.reflect.Modifier: 2 private, 4 protected, 1
        // public.
        fillBuffersJoinPoint = factory.makeSJP("method-execution", factory
                .makeMethodSig("2", "fillBuffers",
                        "com.raldanor.common.service.BaseService",
                        "java.lang.Process", "process", "", "void"), 384);
        drainToJoinPoint = factory.makeSJP("method-execution", factory
                .makeMethodSig("4", "drainTo",
                        "com.raldanor.common.service.BaseService",
                        "java.io.BufferedReader:java.lang.StringBuilder",
                        "reader:builder", "java.io.IOException", "void"), 478);
        toNodeJoinPoint = factory.makeSJP("method-execution", factory
                .makeMethodSig("1", "toNode",
                        "com.raldanor.common.service.BaseService", "", "",
                        "", "org.w3c.dom.Node"), 660);
    }

    /**
     * Rethrows the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // Never returns. The RuntimeException return type lets callers write "throw rethrow(x)",
        // and the unchecked cast lets checked exceptions escape undeclared.
        throw (T) thrown;
    }
}
