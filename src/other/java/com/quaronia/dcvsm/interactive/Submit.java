/*
 * Builds and submits a remote session request for an interactive session, then records the outcome
 * on the session's spooler. run takes the name and owner from the spooler and the type from the
 * session mode, and composes a requirements expression from the OS family plus normalized submit
 * options. All gathered parameters go to createSession on the cluster's SM client; failure yields
 * an EFError element, while success writes the delegate id, state, cluster and flags into spooler
 * metadata and returns an EFSuccess element. normalizeRequirementValues quotes bare, non-numeric
 * values after comparison operators so free-form submit options fit the expression syntax.
 */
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
 * Creates a DCV SM session for an RaldaNor interactive session and records the delegate details
 * in the spooler's metadata.
 */
public class Submit extends AbstractSMScriptlet {

    /**
     * Used both to obtain the client and as the title of every EFError and EFSuccess element
     * returned.
     */
    private static final String RESULT_TITLE = "dcvsm.plugin.submit";

    public Submit(ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    /**
     * Package-private constructor that lets a caller within the package supply the SMClientFactory
     * handed to the base class.
     */
    Submit(ScriptletEnvironment raldanor, SMClientFactory smClientFactory) {
        super(raldanor, smClientFactory);
    }

    public Element run() throws EFErrorException {
        String sessionUri = getRequiredProperty("interactive_sessionUri");
        String remote = getProperty("interactive_remote");
        getLog().debug(String.format("Interactive session %s: Submitting DCV Session Manager Delegate session", sessionUri));
        SpoolerDetails sessionSpooler = raldanor().getSpooler(sessionUri);
        String ownerId = sessionSpooler.getUser();
        // The cluster id is read from the environment properties, unlike the other settings, which
        // come from getProperty.
        String clusterId = raldanor().getEnvironment().getProperty("interactive_cluster");
        getLog().debug(String.format("Attempting to Submit a remote session to remote Interactive Cluster %s", clusterId));
        SMClient smClient = getClient(clusterId, RESULT_TITLE);

        Session requestedSession = new Session();
        requestedSession.name(sessionSpooler.getName());
        requestedSession.owner(ownerId);
        String requiredOs = getProperty("interactive_os");
        String sessionMode = getProperty("interactive_delegate_session_mode");
        String autorunFile = getProperty("interactive_delegate_autorun_file");
        List<String> autorunFileArguments = Utils.tokenize(getProperty("interactive_delegate_autorun_arguments"));

        requestedSession.type(sessionMode);
        StringBuilder requirementsBuilder = new StringBuilder();
        // Adds nothing when the OS is void, so requirements can be an empty string; with "Linux"
        // it becomes server:Host.Os.Family = 'Linux'.
        addRequirement(requirementsBuilder, "server:Host.Os.Family", requiredOs);
        String requirements = requirementsBuilder.toString();

        String submitopts = getProperty("interactive_submitopts");

        sessionSpooler.refresh();

        Boolean enqueue = Boolean.parseBoolean(getProperty("interactive_delegate_enqueue"));
        Boolean disableRetryOnFailure = Boolean.parseBoolean(getProperty("interactive_delegate_disable_retry_on_failure"));
        String storageRoot = getProperty("interactive_delegate_storage_root");
        String initFile = getProperty("interactive_delegate_init_file");
        // For virtual sessions the GL flag goes through Utils.isTrue; other modes use
        // Boolean.parseBoolean, which is true only for "true" in any case and false for null.
        Boolean dcvGlEnabled = Session.Type.VIRTUAL.is(sessionMode) ?
                Utils.isTrue(getProperty("interactive_delegate_dcv_gl_enabled")) :
                Boolean.parseBoolean(getProperty("interactive_delegate_dcv_gl_enabled"));
        // A missing or non-numeric value becomes -1.
        Long maxConcurrentClients = parseLong(getProperty("interactive_delegate_max_concurrent_clients"), -1L);

        // Add Submit Opts to the Session Requirements
        if(!EfUtils.isVoid(submitopts)) {
            try {
                getLog().debug(String.format("Interactive session %s: Normalizing Submit Opts: %s", sessionUri, submitopts));
                String normalized = normalizeRequirementValues(submitopts);
                // " and " is added only when both sides are non-empty, giving e.g.
                // server:Host.Os.Family = 'Linux' and server:Host.Memory >= 8 with no dangling
                // connector.
                if(requirementsBuilder.length() > 0 && !EfUtils.isVoid(normalized)) {
                    requirementsBuilder.append(" and ");
                }
                requirementsBuilder.append(normalized);
                requirements = requirementsBuilder.toString();
            } catch (Exception e) {
                String msg = String.format("Failed to normalize requirements/options string: %s. %s", submitopts, e.getMessage());
                getLog().error(String.format("Interactive session %s: %s", sessionUri, msg));
                return new EFError(RESULT_TITLE, msg).toElement();
            }
        }

        getLog().debug(String.format("Interactive session %s: Submit Requirement string: %s", sessionUri, requirements));
        // Produces a brace-wrapped block with one "key: value" entry per line, indented by four
        // spaces, for the debug log.
        StringJoiner paramsLog = new StringJoiner(",\n    ", "{\n    ", "\n}");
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
        OperationResult<Session, Exception> result = smClient.createSession(requestedSession, requirements, autorunFile,
                autorunFileArguments, enqueue, disableRetryOnFailure, storageRoot, dcvGlEnabled, maxConcurrentClients, initFile);
        // The returned message is the summary followed, after a space, by the error's message when
        // one is present.
        if(result.isFailure()) {
            StringJoiner stringJoiner = new StringJoiner(" ");
            String msg = String.format("Failed to create remote session \"%s\" on Cluster \"%s\" with following requirements: \"%s\".", sessionSpooler.getName(), clusterId, requirements);
            getLog().error(msg);
            stringJoiner.add(msg);
            if (result.getError().isPresent()) {
                Exception operationException = result.getError().get();
                getLog().error(operationException.getMessage());
                stringJoiner.add(operationException.getMessage());
            }
            return new EFError(RESULT_TITLE, stringJoiner.toString()).toElement();
        }

        // A non-failed result is taken to carry a session, so get() is called directly.
        Session session = result.getValue().get();
        // Stores the cluster and delegate session id under the metadata keys that
        // GetConnectionToken later reads.
        updateSessionMetadata(sessionSpooler, session.id(), session.state(), remote, clusterId);

        String msg = String.format("Interactive session %s: DCV SM Session (%s) submitted successfully", sessionUri, session.id());
        getLog().debug(msg);
        return new EFSuccess(RESULT_TITLE, msg).toElement();
    }

    /**
     * Appends name = 'value' only when both are non-void, putting " and " before it if the builder
     * already holds text; the value is not escaped.
     */
    void addRequirement(StringBuilder requirementsBuilder, String name, String value) {
        if(!EfUtils.isVoid(name) && !EfUtils.isVoid(value)) {
            if(requirementsBuilder.length() > 0) {
                requirementsBuilder.append(" and ");
            }
            requirementsBuilder.append(name)
                    .append(" = '")
                    .append(value)
                    .append("'");
        }
    }

    /**
     * Writes a fixed set of keys: the delegate type "dcvsm", the ids and state, the remote value
     * as given, and fixed feature flags.
     */
    private void updateSessionMetadata(SpoolerDetails sessionSpooler, String delegateSessionId, String delegateSessionState, String remote, String cluster) throws EFErrorException {
        getLog().debug(String.format("Interactive session %s: Updating metadata for Delegate session (%s)", sessionSpooler.getUri(), delegateSessionId));
        Map<String, String> metadata = new HashMap<>();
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
     * Any exception, including the one thrown for a null value, falls back to the default.
     */
    private Long parseLong(String value, Long defaultValue) {
        try {
            return Long.parseLong(value);
        } catch(Exception e) {
            return defaultValue;
        }
    }

    /**
     * Two-character operators come first in the alternation, and (?!=) stops "<" or ">" from
     * taking the start of "<=" or ">="; values already opened by a quote are skipped, and the lazy
     * value ends at the first and, or, not (any case), a closing parenthesis or the end.
     */
    private static final Pattern VALUE_AFTER_OP =
            Pattern.compile("(?i)(<=|>=|!=|:=|=|<(?!=)|>(?!=))([ \t]*)"       // operator + spaces (group 1, 2)
                    + "(?![ \t]*['\"])"                     // skip if already quoted
                    + "([^)]*?)"                            // value – lazy until boundary (group 3)
                    + "(?=\\s+(?:and|or|not)\\b|\\s*\\)|$)"); // and/or/not, ')' or end

    public static String normalizeRequirementValues(String input) {
        if (input == null || input.isEmpty()) return input;

        // Every occurrence of the "--requirements " prefix is removed, not only a leading one.
        String normalized = input.replace("--requirements ", "");

        Matcher m = VALUE_AFTER_OP.matcher(normalized);
        StringBuffer out = new StringBuffer();

        while (m.find()) {
            String operator      = m.group(1);
            String spacesAfterOp = m.group(2);
            // Single quotes inside the value are backslash-escaped so the added wrapping quotes
            // stay balanced.
            String value         = m.group(3).replace("'", "\\'");

            // Tracing "server:Host.Os.Family = Linux and server:Host.Memory >= 8": the ":" is not
            // an operator, "Linux" ends before " and" and is quoted, and "8" parses as a number
            // and stays bare.
            String rebuilt = operator + spacesAfterOp +
                    (isNumeric(value) ? value : "'" + value + "'");

            // quoteReplacement makes backslashes and any "$" in the rebuilt text literal instead
            // of group references.
            m.appendReplacement(out, Matcher.quoteReplacement(rebuilt));
        }
        // Copies whatever follows the last match, such as a trailing ")" or any text when nothing
        // matched.
        m.appendTail(out);
        return out.toString();
    }

    /**
     * Anything Double.parseDouble accepts, such as "1e3" or "Infinity", counts as numeric and is
     * left unquoted; an empty value is quoted.
     */
    public static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
