package com.quaronia.dcvsm;

import com.ef.EFError;
import com.ef.EfUtils;
import com.ef.ServiceParametersBuilder;
import com.ef.XMLUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServiceDetails;
import com.quaronia.dcvsm.result.OperationResult;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

/**
 * <p>
 * Utils is a utility class that defines global utils var
 * </p>
 */

public class Utils {

    /** GLOBAL  **/
    public static final String EF_ROOT = "EF_ROOT";
    private static final String EF_CONF_ROOT = "EF_CONF_ROOT";
    public static final String DCVSM_PLUGIN_NAME = "dcvsm";
    private Utils() { }
    /**
     * File.separator makes these relative paths match the host platform. The paths built from
     * EF_ROOT below use "/" instead.
     */
    public static final String DCVSM_PLUGIN_BASEDIR = "plugins" + File.separator + DCVSM_PLUGIN_NAME;
    private static final String DCVSM_CLUSTERS_PROPS_FILE_PATH = DCVSM_PLUGIN_BASEDIR + File.separator + "clusters.props";
    public static final String DCVSM_PLUGIN_ERROR = "DCV Session Manager Plugin Error";

    /** SERVICE KEYS **/
    public static final String EF_EXPORT_SPOOLER_METADATA = "EF_EXPORT_SPOOLER_METADATA";

    /** METADATA KEYS  **/
    public static final String INTERACTIVE_SESSION_SHAREABLE_METADATA = "INTERACTIVE_SESSION_SHAREABLE";
    public static final String INTERACTIVE_SESSION_CLUSTER_METADATA = "INTERACTIVE_SESSION_CLUSTER";
    public static final String INTERACTIVE_SESSION_REMOTE_METADATA = "INTERACTIVE_SESSION_REMOTE";
    public static final String INTERACTIVE_SESSION_USE_CUSTOM_LOG_READER_METADATA = "INTERACTIVE_SESSION_USE_CUSTOM_LOG_READER";
    public static final String INTERACTIVE_SESSION_USE_CUSTOM_SCREENSHOT_RETRIEVAL_METADATA= "INTERACTIVE_SESSION_USE_CUSTOM_SCREENSHOT_RETRIEVAL";
    public static final String INTERACTIVE_SESSION_USE_CUSTOM_CONNECT_FILE_METADATA= "INTERACTIVE_SESSION_USE_CUSTOM_CONNECT_FILE";
    public static final String INTERACTIVE_SESSION_TYPE_METADATA = "INTERACTIVE_SESSION_TYPE";
    public static final String INTERACTIVE_SESSION_STATUS_METADATA = "INTERACTIVE_SESSION_STATUS";
    public static final String INTERACTIVE_SESSION_USE_CUSTOM_UPDATE_CREDENTIALS_METADATA= "INTERACTIVE_SESSION_USE_CUSTOM_UPDATE_CREDENTIALS";

    public static final String INTERACTIVE_SESSION_DELEGATESESSIONID_METADATA = "INTERACTIVE_SESSION_DELEGATESESSIONID";
    public static final String INTERACTIVE_SESSION_DELEGATE_METADATA = "INTERACTIVE_SESSION_DELEGATE";
    public static final String INTERACTIVE_SESSION_DELEGATE_PUBLIC_STATE_METADATA = "INTERACTIVE_SESSION_DELEGATE_PUBLIC_STATE";
    public static final String INTERACTIVE_SESSION_DELEGATE_PUBLIC_SESSION_TYPE_METADATA = "INTERACTIVE_SESSION_DELEGATE_PUBLIC_SESSION_TYPE";
    public static final String INTERACTIVE_SESSION_DELEGATE_PUBLIC_SESSION_NAME_METADATA = "INTERACTIVE_SESSION_DELEGATE_PUBLIC_SESSION_NAME";
    public static final String INTERACTIVE_SESSION_DELEGATE_PUBLIC_SESSION_OWNER_METADATA = "INTERACTIVE_SESSION_DELEGATE_PUBLIC_SESSION_OWNER";
    public static final String INTERACTIVE_SESSION_DELEGATE_PUBLIC_OS_METADATA = "INTERACTIVE_SESSION_DELEGATE_PUBLIC_OS";
    public static final String INTERACTIVE_SESSION_DELEGATE_PUBLIC_STORAGE_ROOT_METADATA = "INTERACTIVE_SESSION_DELEGATE_PUBLIC_STORAGE_ROOT";
    public static final String INTERACTIVE_SESSION_DELEGATE_PUBLIC_LAST_DISCONNECTION_TIME_METADATA = "INTERACTIVE_SESSION_DELEGATE_PUBLIC_LAST_DISCONNECTION_TIME";
    public static final String INTERACTIVE_SESSION_DELEGATE_PUBLIC_EC2_INSTANCE_ID_METADATA = "INTERACTIVE_SESSION_DELEGATE_PUBLIC_EC2_INSTANCE_ID";
    public static final String INTERACTIVE_SESSION_DELEGATE_PUBLIC_EC2_INSTANCE_TYPE_METADATA = "INTERACTIVE_SESSION_DELEGATE_PUBLIC_EC2_INSTANCE_TYPE";
    public static final String INTERACTIVE_SESSION_DELEGATE_PUBLIC_EC2_PUBLIC_IPV4_METADATA = "INTERACTIVE_SESSION_DELEGATE_PUBLIC_EC2_PUBLIC_IPV4";
    public static final String INTERACTIVE_SESSION_DELEGATE_PUBLIC_EC2_PUBLIC_HOSTNAME_METADATA = "INTERACTIVE_SESSION_DELEGATE_PUBLIC_EC2_PUBLIC_HOSTNAME";
    public static final String INTERACTIVE_SESSION_DELEGATE_PUBLIC_ACTIVE_CONNECTIONS_METADATA = "INTERACTIVE_SESSION_DELEGATE_PUBLIC_ACTIVE_CONNECTIONS";
    public static final String INTERACTIVE_SESSION_EXECUTION_HOST = "INTERACTIVE_SESSION_EXECUTION_HOST";
    public static final String INTERACTIVE_SESSION_DCV2SM_EXECUTION_IP = "INTERACTIVE_SESSION_DCV2SM_EXECUTION_IP";
    public static final String INTERACTIVE_SESSION_DCV2SM_EXECUTION_PORT = "INTERACTIVE_SESSION_DCV2SM_EXECUTION_PORT";
    public static final String INTERACTIVE_SESSION_DCV2SM_WEBURLPATH = "INTERACTIVE_SESSION_DCV2SM_WEBURLPATH";
    public static final String INTERACTIVE_SESSION_DCV2SM_AUTH = "INTERACTIVE_SESSION_DCV2SM_AUTH";
    /** DCV OPERATION **/
    public static final String DELEGATE_SESSIONID_PARAMETER = "delegateSessionId";

    /** CONFIGURATION  **/
    public static final String DCVSM_CONF_CLUSTER_IDS = "DCVSM_CLUSTER_IDS";
    public static final String DCVSM_CONF_COLLABORATOR_PERMISSIONS =  "DCVSM_COLLABORATOR_PERMISSIONS";
    public static final String DCVSM_CONF_VIEWER_PERMISSIONS = "DCVSM_VIEWER_PERMISSIONS";
    public static final String DCVSM_SESSION_RECOVERY_ENABLED = "DCVSM_SESSION_RECOVERY_ENABLED";

    /** TAGS **/
    public static final String DCVSM_TAG_OS = "server:Host.Os.Family";
    public static final String DCVSM_TAG_AWS_EC2_PUBLIC_HOSTNAME = "AWS_EC2_PUBLIC_HOSTNAME";
    public static final String DCVSM_TAG_AWS_EC2_PUBLIC_IPV4 = "AWS_EC2_PUBLIC_IPV4";
    public static final String DCVSM_TAG_AWS_EC2_INSTANCE_ID = "AWS_EC2_INSTANCE_ID";
    public static final String DCVSM_TAG_AWS_EC2_INSTANCE_TYPE = "AWS_EC2_INSTANCE_TYPE";

    // Used to split different tokens that are provided in a csv string
    private static final String TOKEN_SEPARATOR_STRING = ",";
    // Identifies the char to be used as escape character for a token
    private static final char TOKEN_ESCAPE_CHAR = '\\';

    public static String getRequiredProperty(ScriptletEnvironment raldanor, String key) {
        final String value = raldanor.getEnvironment().getProperty(key);
        // The value is rejected when EfUtils.isVoid reports it void, with an
        // IllegalArgumentException that names the key.
        if (EfUtils.isVoid(value)) {
            throw new IllegalArgumentException(String.format("Parameter (%s) cannot be empty.", key));
        }
        return value;
    }

    private static String getEfRoot(ScriptletEnvironment raldanor) {
        return getRequiredProperty(raldanor, EF_ROOT);
    }

    private static String getEfConfRoot(ScriptletEnvironment raldanor) {
        return getRequiredProperty(raldanor, EF_CONF_ROOT);
    }

    public static File getDcvSmClustersProps(ScriptletEnvironment raldanor) {
        // This resolves to EF_CONF_ROOT/plugins/dcvsm/clusters.props. Whether the file exists is
        // not checked here.
        return new File(getEfConfRoot(raldanor), DCVSM_CLUSTERS_PROPS_FILE_PATH);
    }

    /**
     * Check if the cluster id is in the list of allowed clusters, defined with the global
     * variable DCVSM_CLUSTER_IDS
     */
    public static boolean isValidCluster(final String confClusterIds, final String cluster) {
        // Pieces are not trimmed, so "c1, c2" allows " c2" but not "c2". A null confClusterIds
        // throws NullPointerException.
        String[] clusters = confClusterIds.split(TOKEN_SEPARATOR_STRING);
        return Arrays.asList(clusters).contains(cluster);
    }

    /**
     * This method implements a simple version of a string tokenizer.
     *
     * It works as follows:
     * - it works on quotes (single and double) as token delimiter (start/end quoted section)
     * - if the string to be tokenized contains quoted words or sentences, they can be wrapped around single or double quotes
     * - a mix of quotes can be used in the same token-string, however every time a new section starts, it must be closed by the same type
     * - every only quoted sentence or word represents a single token, regardless the single or double quoted choice
     * - it can deal with pseudo unbalanced quotes
     * - on the other hand, unbalanced quotes (uncompleted sections such as "ciao or ais'ls) are not allowed and will not be tokenized
     *
     * Example: the following input string:
     *
     *  inputString = "single 'double quote string' last";
     *
     *  will be tokenized as follows:
     *  inputString = "single" "double quote string" "last"
     *
     *
     * @param inputString the string to split into tokens
     * @return the list of tokens, empty if the input is null or blank
     * @throws Exception if the input string contains unbalanced quotes
     */
    public static ArrayList<String> stringTokenizer(String inputString) throws Exception {
        ArrayList<String> tokenList = new ArrayList<String>();   // the array holding the tokens

        // Null or blank input gives an empty list rather than an exception.
        if ((inputString == null) || (inputString.trim().isEmpty()))  {
            return tokenList;
        }

        // trim away initial and final spaces
        inputString = inputString.trim();

        // Final locals with constant initializers are constant expressions, which is why they can
        // serve as case labels in the switch below.
        final int normal = 0;			// constants used to represent a state (not in quote, in single quote, in double quote)
        final int inQuote = 1;
        final int inDoubleQuote = 2;
        int state = normal;	// the current state

        // extract all the quotes and blank spaces as single tokens
        // Uses the StringTokenizer specifying that it has to return also
        // the delimiters (note here we use a space, single quote and double)
        StringTokenizer tokenizer = new StringTokenizer(inputString, "\"' ", true);
        // The tokenizer returns each delimiter as its own token, so the pieces of one result token
        // are gathered here across several calls.
        StringBuffer current = new StringBuffer();
        // This flag lets an empty quoted section count as a token. For example, a '' b gives "a",
        // "", "b", while the plain spaces around it give no empty tokens.
        boolean lastTokenHasBeenQuoted = false;		// define a flag to monitor the last tokens 'quoted' state

        while (tokenizer.hasMoreTokens()) {
            String nextToken = tokenizer.nextToken();
            switch (state) {

                // state in "inside single quote section"
                case inQuote:
                    // Inside single quotes, double quotes and spaces are plain text. For example,
                    // 'say "hi"' gives one token, say "hi".
                    if ("'".equals(nextToken)) {
                        // end of a quoted section
                        lastTokenHasBeenQuoted = true;		// update the flag for the last quoted token
                        state = normal;			// switch back to the "normal" state
                    }
                    else {
                        // we are still in the same single quoted section,
                        // append the last token, the one that was just found
                        current.append(nextToken);
                    }
                    break;

                //  state in "inside double quote section"
                case inDoubleQuote:
                    // Inside double quotes, single quotes and spaces are plain text, so "it's
                    // here" stays one token.
                    if ("\"".equals(nextToken)) {
                        // end of a quoted section
                        lastTokenHasBeenQuoted = true;		// update the flag for the last quoted token
                        state = normal;			// switch back to the "normal" state
                    }
                    else {
                        // we are still in the same double quoted section,
                        // append the last token, the one that was just found
                        current.append(nextToken);
                    }
                    break;

                // The flag is reset for every token handled here, including plain text and opening
                // quotes. So text right after a closing quote joins the same token: 'ab'cd gives
                // "abcd". Runs of spaces collapse, because nothing is pending.
                default:
                    // state in "normal" case (outside a quoted section)

                    if ("'".equals(nextToken)) {
                        // quoted section begin
                        state = inQuote;
                    }
                    else if ("\"".equals(nextToken)) {
                        // double quoted section begin
                        state = inDoubleQuote;
                    }
                    else if (" ".equals(nextToken)) {
                        // space delimiter token
                        if ((lastTokenHasBeenQuoted == true) || (current.length() != 0)) {
                            // the current token needs to be added if it's not void, or if it actually represents a valid quoted word
                            tokenList.add(current.toString());
                            current = new StringBuffer();
                        }
                    }
                    else {
                        // a common token in the string, any char not previously covered
                        // append the token to the current one
                        current.append(nextToken);
                    }

                    // always reset the flag for (un)quoted token
                    lastTokenHasBeenQuoted = false;
                    break;
            }
        }

        // This flushes the pending token when the input ends without a trailing space. The trim
        // above means that is the usual case.
        if ((lastTokenHasBeenQuoted == true) || (current.length() != 0)) {
            // need to add the last section only if it represents either a valid quoted word, or if it is not void
            tokenList.add(current.toString());
        }

        // The check runs after the final flush, but throwing discards the list, so no partial
        // tokens ever reach the caller. A section still open at the end, such as 'abc, lands here.
        if ((state == inQuote) || (state == inDoubleQuote)) {
            // if at the end of the tokenizer any of the flags is still set, it means it was an unbalanced quoted string
            throw new Exception
                    ("Unbalanced quotes in input string (" + inputString + ")");
        }

        return tokenList;
    }

    /**
     * This method divides a given string into various parts, splitting it on commas.
     * A comma preceded by a backslash is not a separator and is kept in the token.
     * Tokens are trimmed and blank tokens are skipped.
     * <p>
     * tokenize returns empty list when input is null or blank.
     * </p>
     * <p><b>Example:</b></p>
     * <pre>
     * <code>List<String> tokens = Utils.tokenize(input);</code>
     * <code>input = Owner,Remote User\,tester,Started</code>
     * <code>tokens = {Owner,Remote User\,tester,Started}</code>
     * </pre>
     * where the second token is "Remote User,tester".
     */
    public static List<String>  tokenize(String input) {
        List<String> tokens = new ArrayList<>();
        if (input != null) {
            // String.split drops trailing empty pieces, and empty pieces from ",," are skipped
            // below as blank, so repeated commas give no tokens.
            ArrayDeque<String> tokensQueue = new ArrayDeque<>(Arrays.asList(input.split(TOKEN_SEPARATOR_STRING)));
            StringBuilder token = new StringBuilder();
            while (!tokensQueue.isEmpty()) {
                // The next piece is popped only when nothing is pending. A joined token is
                // therefore checked again for another trailing escape, so a\,b\,c becomes the
                // single token "a,b,c".
                if (token.length() == 0) {
                    token.append(tokensQueue.pop());
                }
                // A trailing backslash counts as an escape only when another piece follows. Any
                // backslash as last char qualifies, so a\\,b joins too, giving "a\,b". Trimming
                // comes after the join, so a\, b keeps its inner space: "a, b".
                if (token.length() > 0 && token.charAt(token.length() - 1) == TOKEN_ESCAPE_CHAR && !tokensQueue.isEmpty()) {
                    token.replace(token.length() - 1, token.length(), TOKEN_SEPARATOR_STRING);
                    token.append(tokensQueue.pop());
                } else {
                    String trimmedToken = token.toString().trim();
                    if (!trimmedToken.isEmpty()) {
                        tokens.add(trimmedToken);
                    }
                    token.setLength(0);
                }
            }
            // The loop can end with a joined token still pending, when the join used the last
            // piece. It is flushed here, and a backslash left at its end becomes a comma.
            if (token.length() > 0) {
                if (token.charAt(token.length() - 1) == TOKEN_ESCAPE_CHAR) {
                    token.replace(token.length() - 1, token.length(), TOKEN_SEPARATOR_STRING);
                }
                String trimmedToken = token.toString().trim();
                if (!trimmedToken.isEmpty()) {
                    tokens.add(trimmedToken);
                }
            }
        }

        return tokens;
    }

    /**
     *  Returns the value of the given operation result, or throws an EFErrorException
     *  reporting that the operation named methodName failed, with the error message
     *
     **/

    public static <V> V handleOperationResult(OperationResult<V, Exception> result, String methodName) throws EFErrorException {
        if (result.isSuccess()) {
            // This assumes a successful result always carries a value. An empty value would throw
            // NoSuchElementException here.
            return result.getValue().get();
        } else {
            // A null error message still yields an exception, with a fallback text. The title is
            // always "<methodName> failed".
            String message = Optional.ofNullable(result.getError().get().getMessage()).orElse("Invalid result, error is null");
            throw new EFErrorException(String.format("%s failed", methodName), message);
        }
    }

    public static ServiceDetails getInteractiveSessionService(ScriptletEnvironment raldanor, String serviceId) {
        // The path is rooted at EF_ROOT, not EF_CONF_ROOT, and the XPath selects the child of
        // interactive.session.services named by serviceId.
        String xmlPath = getEfRoot(raldanor)  + "/plugins/interactive/lib/xml/interactive.session.services.xml";
        return raldanor.getService(xmlPath, "//interactive.session.services/" + serviceId);
    }

    public static Element execute(ScriptletEnvironment raldanor, ServiceDetails service, String resultTag, ServiceParametersBuilder builder) throws EFErrorException {
        // A null service runs the builder with an empty URI instead of failing here.
        String serviceUri = service != null ? service.getUri(): "";
        builder.execute(raldanor, serviceUri);
        // A builder error is reported before any output is read, so a failed run never reaches the
        // tag lookup.
        if (builder.hasError()) {
            EFError efError = builder.getEFError();
            String message = String.format("An error occurred executing service (%s). Error: %s ", serviceUri, efError);
            throw new EFErrorException(String.format("Error executing %s", serviceUri), message);
        } else {
            // The search covers the whole owner document of the output, not only the output
            // element, and the first match by document order wins.
            Element result = XMLUtils.getFirstElementByTagName(builder.getOutput().getOwnerDocument(),resultTag);
            if (result == null) {
                String message = String.format("Cannot find (%s) tag in output from service (%s).", resultTag, serviceUri);
                throw new EFErrorException(String.format("Tag %s not found", resultTag), message);
            }
            return result;
        }
    }

    public static String getDefaultScreenshotPath(ScriptletEnvironment raldanor) {
        // This is resolved from EF_ROOT on every call, so it throws IllegalArgumentException when
        // EF_ROOT is unset.
        return getEfRoot(raldanor) +  "/plugins/hydrogen/WEBAPP/images/default-screen.png";
    }

    /**
     * Being set to true by default, value can be absent in service if true is desired
     *
     * @param value parameter value
     * @return false only if the value is "false" (case-insensitive), true otherwise
     */

    public static boolean isTrue(String value){
        // Only "false", in any case and with surrounding spaces allowed, gives false. Null, "",
        // "no" and "0" all give true.
        return value == null || !("false".equalsIgnoreCase(value.trim()));
    }
}
