package com.quaronia.dcvsm.interactive;

import com.ef.EFError;
import com.ef.EFSuccess;
import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.repository.SpoolerDetails;
import com.quaronia.dcvsm.AbstractSMScriptlet;
import com.quaronia.dcvsm.Utils;
import com.quaronia.dcvsm.client.SMClient;
import com.quaronia.dcvsm.client.SMClientFactory;
import com.quaronia.dcvsm.client.model.Session;
import com.quaronia.dcvsm.result.OperationResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * <p>
 * This class submits the DCV SessionManager Delegate session associated with an RaldaNor interactive session.
 * An example of Submit instantiation could look like:
 * </p>
 * 
 * <pre><code>
 * Element response = new Submit(raldanor).run();
 * </code></pre>
 * <p>
 * Where <code>raldanor</code> is a {@link ScriptletEnvironment} instance provided by EF Scriptlet mechanism.
 * </p>
 * <p>
 * After a successful {@link #run()} call, the DCV Session Manager Delegate session is submitted. The result of the
 * {@link #run()} call is an {@link EFSuccess} message indicating the session ID.
 * </p>
 */
public class Submit extends AbstractSMScriptlet {

    // Title used for the result messages
    private static final String RESULT_TITLE = "dcvsm.plugin.submit";


    /**
     * Class constructor
     * 
     * @param raldanor the EF API
     */
    public Submit(final ScriptletEnvironment raldanor) {
        super(raldanor);
    }


    /**
     * Class constructor
     * 
     * @param raldanor the EF API
     * @param smClientFactory the DCV Session Manager client factory
     */
    Submit(final ScriptletEnvironment raldanor,
           final SMClientFactory smClientFactory) {
        super(raldanor, smClientFactory);
    }


    @Override
    public Element run() throws EFErrorException {

        // Input parameters
        final String sessionUri = getRequiredProperty("interactive_sessionUri");
        final String remote = getProperty("interactive_remote");

        getLog()
                .debug(String
                        .format("Interactive session %s: Submitting DCV Session Manager Delegate session", sessionUri));

        /*
         * Getting metadata
         */

        final SpoolerDetails sessionSpooler = raldanor().getSpooler(sessionUri);
        final String ownerId = sessionSpooler.getUser();

        // Retrieving mandatory data
        final String clusterId = raldanor().getEnvironment().getProperty("interactive_cluster");

        getLog()
                .debug(String.format("Attempting to Submit a remote session to remote Interactive Cluster %s",
                                     clusterId));

        final SMClient smClient = getClient(clusterId, RESULT_TITLE);

        final Session requestedSession = new Session();
        requestedSession.name(sessionSpooler.getName());
        requestedSession.owner(ownerId);

        // Retrieving optional parameters

        final String requiredOs = getProperty("interactive_os");
        final String sessionMode = getProperty("interactive_delegate_session_mode");
        final String autorunFile = getProperty("interactive_delegate_autorun_file");
        final List<String> autorunFileArguments = Utils.tokenize(getProperty("interactive_delegate_autorun_arguments"));

        requestedSession.type(sessionMode);

        final StringBuilder requirementsBuilder = new StringBuilder();

        // Adds a clause only when an OS is given, for example "linux" gives: server:Host.Os.Family
        // = 'linux'.
        addRequirement(requirementsBuilder, "server:Host.Os.Family", requiredOs);

        String requirements = requirementsBuilder.toString();
        final String submitopts = getProperty("interactive_submitopts");

        sessionSpooler.refresh();

        // Retrieving optional parameters

        final Boolean enqueue = Boolean.parseBoolean(getProperty("interactive_delegate_enqueue"));
        // Boolean.parseBoolean gives false for a missing property.
        final Boolean disableRetryOnFailure =
                                            Boolean.parseBoolean(getProperty("interactive_delegate_disable_retry_on_failure"));
        final String storageRoot = getProperty("interactive_delegate_storage_root");
        final String initFile = getProperty("interactive_delegate_init_file");

        // Virtual sessions read the flag through Utils.isTrue. All other modes use
        // Boolean.parseBoolean, which is true only for "true" in any case and false for null.
        final Boolean dcvGlEnabled = Session.Type.VIRTUAL.is(sessionMode) ?
                                                                  Utils.isTrue(getProperty("interactive_delegate_dcv_gl_enabled")) :
                                                                  Boolean.parseBoolean(getProperty("interactive_delegate_dcv_gl_enabled"));

        // A missing or non-numeric value becomes -1.
        final Long maxConcurrentClients =
                                        parseLong(getProperty("interactive_delegate_max_concurrent_clients"), -1L);

        // Appends the constraints specified in the 'submitopts' parameter to the requirements
        if (!EfUtils.isVoid(submitopts)) {

            try {
                getLog()
                        .debug(String
                                .format("Interactive session %s: Normalizing Submit Opts: %s", sessionUri, submitopts));

                // We need to make sure that string values in the “submitopts” parameter are correctly enclosed within single quotes.
                // This is necessary to ensure that requirement strings are accurately interpreted by the backend.

                final String normalized = normalizeRequirementValues(submitopts);

                // " and " is added only when both sides are non-empty, so the expression never
                // starts or ends with a dangling operator.
                if (requirementsBuilder.length() > 0 && !EfUtils.isVoid(normalized)) {
                    requirementsBuilder.append(" and ");
                }
                requirementsBuilder.append(normalized);
                requirements = requirementsBuilder.toString();

            } catch (Exception e) {
                // Any failure while normalizing ends the submission here, before a session is
                // requested from the cluster.
                final String msg = String.format("Failed to normalize requirements/options string: %s. %s",
                                                 submitopts,
                                                 e.getMessage());
                getLog().error(String.format("Interactive session %s: %s", sessionUri, msg));
                return new EFError(RESULT_TITLE, msg).toElement();
            }
        }

        getLog().debug(String.format("Interactive session %s: Submit Requirement string: %s", sessionUri, requirements));

        /*
         * Preparing session creation data
         */

        final StringJoiner paramsLog = new StringJoiner(",\n    ", "{\n    ", "\n}");

        // These entries only feed the debug log below and are not sent with the request.
        paramsLog.add(String.format("cluster: %s", clusterId));
        paramsLog.add(String.format("os: %s", requiredOs));
        paramsLog.add(String.format("sessionMode: %s", sessionMode));
        paramsLog.add(String.format("storageRoot: %s", storageRoot));
        paramsLog.add(String.format("submitopts: %s", submitopts));
        paramsLog.add(String.format("initFile: %s", initFile));
        paramsLog.add(String.format("autorunFile: %s", autorunFile));
        paramsLog.add(String.format("autorunArguments: %s", autorunFileArguments));
        paramsLog.add(String.format("enqueue: %b", enqueue));
        paramsLog.add(String.format("disableRetryOnFailure: %b", disableRetryOnFailure));
        paramsLog.add(String.format("dcvGlEnabled: %b", dcvGlEnabled));
        paramsLog.add(String.format("maxConcurrentClients: %d", maxConcurrentClients));

        getLog().debug(String.format("Got submit parameters %s", paramsLog));

        final OperationResult<Session, Exception> result = smClient.createSession(requestedSession,
                                                                                 requirements,
                                                                                 autorunFile,
                                                                                 autorunFileArguments,
                                                                                 enqueue,
                                                                                 disableRetryOnFailure,
                                                                                 storageRoot,
                                                                                 dcvGlEnabled,
                                                                                 maxConcurrentClients,
                                                                                 initFile);

        // The error text always holds the cluster and requirements, plus the exception message
        // when the result carries one.
        if (result.isFailure()) {
            final StringJoiner stringJoiner = new StringJoiner(" ");
            final String msg = String
                    .format("Failed to create remote session for spooler %s on Cluster %s with following requirements: \"%s\".",
                            sessionSpooler.getName(),
                            clusterId,
                            requirements);
            getLog().error(msg);
            stringJoiner.add(msg);

            if (result.getError().isPresent()) {
                final Exception operationException = result.getError().get();
                getLog().error(operationException.getMessage());
                stringJoiner.add(operationException.getMessage());
            }
            return new EFError(RESULT_TITLE, stringJoiner.toString()).toElement();
        }

        // On success the result is expected to carry the created session.
        final Session createdSession = result.getValue().get();

        // Metadata is written only after a successful creation, so a failed submit leaves the
        // spooler metadata as it was.
        updateSessionMetadata(sessionSpooler, createdSession.id(), createdSession.state(), remote, clusterId);

        final String msg = String.format("Interactive session %s: DCV SM Session (%s) submitted successfully",
                                         sessionUri,
                                         createdSession.id());
        getLog().debug(msg);

        return new EFSuccess(RESULT_TITLE, msg).toElement();
    }


    /**
     * Does nothing when either the name or the value is void. Each added clause is joined to
     * earlier ones with " and ".
     */
    void addRequirement(final StringBuilder requirementsBuilder,
                        final String name,
                        final String value) {

        if (!EfUtils.isVoid(name) && !EfUtils.isVoid(value)) {

            if (requirementsBuilder.length() > 0) {
                requirementsBuilder.append(" and ");
            }
            requirementsBuilder.append(name).append(" = '").append(value).append("'");
        }
    }


    /**
     * Updates the RaldaNor Session metadata, setting the proper data about the DCV SM Delegate session
     * 
     * @param sessionSpooler The spooler of the RaldaNor Interactive Session
     * @param delegateSessionId The ID of the DCV SM Delegate session
     * @param delegateSessionState The State of the DCV SM Delegate session
     * @param remote The remote used to submit the Delegate Session
     * @param cluster The ID of the cluster on which the DCV SM Delegate session has been submitted
     * @throws EFErrorException Thrown by underlying EF API
     */
    private void updateSessionMetadata(final SpoolerDetails sessionSpooler,
                                       final String delegateSessionId,
                                       final String delegateSessionState,
                                       final String remote,
                                       final String cluster) throws EFErrorException {

        getLog().debug(String
                .format("Interactive session %s: Updating metadata for Delegate session (%s)",
                        sessionSpooler.getUri(),
                        delegateSessionId));

        // These keys are stored on the RaldaNor spooler together through a single setMetadata
        // call.
        final Map<String, String> metadata = new HashMap<String, String>();

        metadata.put("INTERACTIVE_SESSION_DELEGATE", "dcvsm");
        metadata.put("INTERACTIVE_SESSION_DELEGATESESSIONID", delegateSessionId);
        metadata.put("INTERACTIVE_SESSION_DELEGATE_PUBLIC_STATE", delegateSessionState);
        metadata.put("INTERACTIVE_SESSION_CLUSTER", cluster);
        metadata.put("INTERACTIVE_SESSION_REMOTE", remote);
        metadata.put("INTERACTIVE_SESSION_USE_CUSTOM_LOG_READER", "true");
        metadata.put("INTERACTIVE_SESSION_USE_CUSTOM_SCREENSHOT_RETRIEVAL", "true");
        metadata.put("INTERACTIVE_SESSION_USE_CUSTOM_CONNECT_FILE", "false");
        metadata.put("INTERACTIVE_SESSION_SHAREABLE", "true");
        metadata.put("INTERACTIVE_SESSION_DCV2SM_AUTH", "auto");

        sessionSpooler.setMetadata(metadata);
    }


    /**
     * Catches every exception, so null, blank or out-of-range input all yield the default.
     */
    private Long parseLong(final String value,
                           final Long defaultValue) {

        try {
            return Long.parseLong(value);
        } catch (final Exception e) {
            return defaultValue;
        }
    }


    /**
     * Regex to isolate unquoted values after an operator, up to the next logical operator,
     * closing parenthesis or end of input.
     */
    private static final Pattern VALUE_AFTER_OP = Pattern
            .compile("(?i)(<=|>=|!=|:=|=|<(?!=)|>(?!=))([ \t]*)(?![ \t]*['\"])([^)]*?)(?=\\s+(?:and|or|not)\\b|\\s*\\)|$)");


    /**
     * Normalizes a string containing filter rules by ensuring values following operators
     * are correctly single-quoted.
     * <p>
     * Values already starting with a quote are left untouched, numeric values are kept as they are,
     * and single quotes inside the other values are escaped.
     * <p>
     * Example:
     * <pre>
     * Input:  username=someone
     * Output: username='someone'
     * </pre>
     *
     * @param input The raw filter string to be normalized.
     * @return The normalized string with all identified values enclosed in single quotes.
     */
    public static String normalizeRequirementValues(final String input) {

        // Null and empty input are returned unchanged, so callers must not rely on a non-null
        // result.
        if (input == null || input.isEmpty()) {
            return input;
        }

        // Remove the requirements option prefix
        String normalized = input.replace("--requirements ", "");

        // The operator alternatives list the two-character forms before "=", and "<" and ">"
        // refuse a following "=", so "<=" is never split into "<" and a value starting with "=".
        // The value runs lazily up to the next " and", " or", " not", a closing parenthesis or the
        // end of input. The lookahead allows blanks before a quote, so values already quoted are
        // skipped even when the spaces group backtracks.
        Matcher m = VALUE_AFTER_OP.matcher(normalized);
        StringBuffer out = new StringBuffer();

        while (m.find()) {
            String operator = m.group(1);
            String spacesAfterOp = m.group(2);
            // Worked example: "os = linux and ram>=4" matches "=" with value "linux", then ">="
            // with value "4", giving "os = 'linux' and ram>=4".
            String value = m.group(3);

            // Escape single quotes inside the value
            value = value.replace("'", "\\'");

            // Numeric values are not quoted
            String rebuilt = operator + spacesAfterOp + (isNumeric(value) ? (value) : ("'" + value + "'"));

            // The rebuilt text can contain "$" or the backslash added when escaping quotes, which
            // appendReplacement would otherwise read as group references or escapes.
            m.appendReplacement(out, Matcher.quoteReplacement(rebuilt));
        }

        // Copies whatever follows the last match, including trailing text with no operator.
        m.appendTail(out);
        return out.toString();
    }


    /**
     * Double.parseDouble also accepts forms such as "1e3", "NaN" or "Infinity", so those stay
     * unquoted too. An empty value is not numeric and becomes ''.
     */
    public static boolean isNumeric(final String str) {

        try {
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException e) {
            // not a number
            return false;
        }
    }
}
