/*
 * Runs an external authorization binary and turns its output into an authorization decision and a
 * login form. toNode loads the login form from a configured file, a default file or
 * createDefaultLogin. It also records the form's option ids, which init later copies from the
 * request into the process environment, so the form must be parsed before init for those fields to
 * be forwarded. update writes user data to the process, waits for it and captures stdout and
 * stderr into buffers. isAuthorized then reads those buffers once: it checks stderr, parses the
 * ef:auth XML, applies the grant/deny result and an optional user mapping, and sets the exit code.
 * Error messages collect in a shared list that is written into the next login node built and then
 * cleared.
 */
package com.raldanor.server.authorization;

import com.raldanor.common.User;
import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.io.RaldaNorFilterReader;
import com.raldanor.common.io.LimitExceededException;
import com.raldanor.common.io.LimitedReader;
import com.raldanor.common.license.LicenseUtil;
import com.raldanor.common.service.BaseService;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.timing.Traced;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Abstract class for authorization implementations.
 * <p>
 * The authorization service runs a binary that is configured with the following parameters:
 * <ul>
 * <li>authorization.<name>.bin</li>
 * <li>authorization.<name>.login</li>
 * <li>authorization.<name>.runAsUser</li>
 * </ul>
 * <p>
 * The binary is associated with a login file that has a login form for end users.
 * <p>
 * The binary is run as a specific user; "*" means EF_USER, otherwise the first EF_ADMIN is used when nothing is set.
 * <p>
 * Output on stdout is an XML document with an ef:auth element; output on stderr is plain text.
 */

public abstract class AbstractAuthorizationService extends BaseService implements AuthorizationService {
    /**
     * SUCCESS and FAILURE are the exit-code values passed to setCode; isAuthorized compares
     * exitCode() against SUCCESS to decide its result.
     */
    protected final static int SUCCESS = 0;
    protected final static int FAILURE = 1;
    /**
     * Root element name used by emptyLoginWithError for the fallback login document, with
     * LOGIN_TITLE as its title attribute.
     */
    protected final static String EF_LOGIN = "ef:login";
    protected final static String LOGIN_TITLE = "title";
    private final static String AUTHORIZATION = "authorization.";
    private final static String BIN = ".bin";
    private final static String LOGIN = ".login";
    private final static String RUN_AS_USER = ".runAsUser";
    private final static String USER_MAPPING_TAG = "ef:user-mapping";
    /**
     * Stdout must begin with exactly this prefix to be parsed, so output that starts with
     * whitespace or a BOM before the XML declaration is treated as non-XML text.
     */
    private final static String XML_START = "<?xml";
    private final static String EF_AUTH = "ef:auth";
    private final static String EF_RESULT = "ef:result";
    private final static String EF_GRANT_AUTHENTICATION = "ef:grant";
    private final static String EF_DENY_AUTHENTICATION = "ef:deny";
    private final static String EF_ERROR = "ef:error";
    private final static String EF_MESSAGE = "ef:message";
    private final static String YES = "YES";
    private final static String NO = "NO";
    /** the authorization name */
    private final String name;
    /** contains the path to the login file */
    private String loginFile;
    /** list of messages to report on client side */
    private final List<ErrorPair> errorPairs;
    /** has the response been processed by isAuthorized()? */
    private boolean isProcessed;
    /** the document being parsed */
    private Document document;
    /** the ids of arguments passed thru a login form */
    private final List<String> optionIDs;
    /** the cached login node */
    private Node loginNode;

    /**
     * Creates the service with the given name. AVOID_CHMOD is set on the service.
     */
    public AbstractAuthorizationService(final String name) {
        super();
        this.name = name;
        this.errorPairs = new ArrayList<ErrorPair>();
        this.optionIDs = new ArrayList<String>();
        // The code starts at FAILURE, so the service reports unauthorized until something calls
        // setCode(SUCCESS), such as a successful parse in isAuthorized.
        setCode(FAILURE);
        setAttribute("AVOID_CHMOD", Boolean.TRUE);
    }

    /** gather the path to the login file */
    private void createLoginFile() {
        // An explicit authorization.<name>.login property wins and is used after expansion, with
        // only its slashes converted. Unlike the defaults, it is not checked for existence here; a
        // missing file surfaces later in createLoginReader.
        this.loginFile = Utils.expand(getClassProperty(LOGIN));
        if (!Utils.isVoid(this.loginFile)) {
            this.loginFile = this.loginFile.replace('/', File.separatorChar);
        } else {
            // With no property, two defaults are tried in order. For a service named ldap, it
            // tries ${EF_ROOT}/plugins/ldap/etc/ldap.login and then ${EF_ROOT}/etc/ldap.login. If
            // neither is an existing regular file, loginFile becomes null, so createLoginReader
            // uses createDefaultLogin.
            this.loginFile = Utils.expand("${EF_ROOT}/plugins/" + name() + "/etc/" + name()
                    + LOGIN);
            if (hasCorrectPermssions(this.loginFile)) {
                if (getLog().isDebugEnabled()) {
                    getLog().debug(
                            "Property (" + AUTHORIZATION + name() + LOGIN + ") not set. "
                                    + "Using default login file (" + this.loginFile + ")");
                }
            } else {
                this.loginFile = Utils.expand("${EF_ROOT}/etc/" + name() + LOGIN);
                if (hasCorrectPermssions(this.loginFile)) {
                    if (getLog().isDebugEnabled()) {
                        getLog().debug(
                                "Property (" + AUTHORIZATION + name() + LOGIN + ") not set. "
                                        + "Using default login file (" + this.loginFile + ")");
                    }
                } else {
                    this.loginFile = null;
                }
            }
        }
    }

    /**
     * Returns true only for a non-void path that exists and is a regular file; a directory or a
     * missing path logs a warning and yields false. Readability is not checked.
     */
    private boolean hasCorrectPermssions(final String filePath) {
        boolean result = false;
        if (!Utils.isVoid(filePath)) {
            File loginFileHandle = new File(filePath);
            if (loginFileHandle.exists()) {
                if (loginFileHandle.isFile()) {
                    result = true;
                } else if (getLog().isWarnEnabled()) {
                    getLog().warn("login file (" + loginFileHandle.getAbsolutePath() + ") is a directory");
                }
            } else if (getLog().isWarnEnabled()) {
                getLog().warn("login file (" + loginFileHandle.getAbsolutePath() + ") doesn't exist");
            }

        }
        return result;
    }

    @Override
    public String name() {
        return this.name;
    }

    /**
     * Initialize the authorization process, fetching request parameters
     *
     * @param baseURL
     *            the url of the service
     * @param request
     *            the HTTP request
     */
    @Override
    public void init(final String baseURL, final HttpServletRequest request) {
        // Exports the server roots, the session id and the client address as environment entries
        // for the authorization process.
        setEnv("EF_ROOT", Utils.getEfRoot());
        setEnv("EF_ROOT_CONTEXT", Utils.getRootContext());
        setEnv("EF_CONF_ROOT", Utils.getEfConfRoot());
        setEnv("EF_DATA_ROOT", Utils.getEfDataRoot());
        // getSession(false) never creates a session, so EF_SESSION is set only when the client
        // already has one.
        if (request.getSession(false) != null) {
            setEnv("EF_SESSION", request.getSession(false).getId());
        }
        String remoteAddr = request.getRemoteAddr();
        setEnv("REMOTE_HOST", remoteAddr);
        setEnv("REMOTE_ADDR", remoteAddr);
        // Only ids collected by parseOptionIDs during toNode are forwarded, trimmed; parameters
        // missing from the request are skipped. If init runs before the login form is parsed, the
        // list is empty and no form values reach the process.
        for (final String optionID : this.optionIDs) {
            final String value = request.getParameter(optionID);
            if (value != null) {
                setEnv(optionID, value.trim());
            }
        }
        setEnv("EF_STREAM_SCRIPTS", "false");
    }

    /** @return the XML document */
    @Override
    public Document getDocument() {
        return this.document;
    }

    /** @return whether the client has been authorized */
    @Override
    public final boolean isAuthorized() {
        // The outcome is computed once; later calls just reread the exit code, without
        // re-examining the buffers or adding duplicate error messages.
        if (this.isProcessed) {
            if (exitCode() == SUCCESS) {
                return true;
            }
            return false;
        }
        this.isProcessed = true;
        // Any application stderr output forces failure, even when stdout carries a valid grant.
        if (isThereApplicationStderr()) {
            if (getLog().isWarnEnabled()) {
                getLog().warn("Error content:" + stderrBuffer);
            }
            addErrorMessage("The authentication process failed, the username or password is wrong.", toString()
                    + ".isAuthorized");
            setCode(FAILURE);
            return false;
        } else if (!isThereStdout()) {
            if (exitCode() == SUCCESS) {
                return true;
            }
            return false;
        }
        // We have something on stdout; hopefully, it is an XML document
        if (!stdoutBuffer.toString().startsWith(XML_START)) {
            if (getLog().isErrorEnabled()) {
                getLog().error("Input is not XML, it does not start with (" + XML_START + ")");
            }
            addErrorMessage(stdoutBuffer.toString(), toString() + ".isAuthorized");
            if (exitCode() == SUCCESS) {
                return true;
            }
            return false;
        }
        try {
            final DocParser parser = getParser();
            this.document = parser.parse(new InputSource(new StringReader(stdoutBuffer.toString())));
            final NodeList nl = this.document.getElementsByTagName(EF_AUTH);
            // With no ef:auth element, FAILURE is set first, so the exit-code check just below
            // returns false.
            if (nl == null || nl.getLength() == 0) {
                setCode(FAILURE);
                addErrorMessage("No authentication XML response from the process", toString() + ".update");
                if (exitCode() == SUCCESS) {
                    return true;
                }
                return false;
            }
            // Only the first ef:auth element is considered; any others are ignored.
            Element auth = (Element) nl.item(0);
            final boolean result = parseEfAuthResult(auth);
            // On a denied or malformed result, each ef:error's message is queued so it shows up in
            // the next login node.
            if (!result) {
                setCode(FAILURE);
                addErrorsFromList(auth.getElementsByTagName(EF_ERROR));
                return result;
            }
            // A granted result can still fail here if the user mapping is rejected.
            final boolean authUserResult = parseEfAuthUserMapping(auth);
            setCode(authUserResult ? SUCCESS : FAILURE);
        } catch (IOException ioe) {
            if (getLog().isWarnEnabled()) {
                getLog().warn("During login result parsing --- ", ioe);
                getLog().warn("input is (" + stdoutBuffer.toString() + ")");
            }
            addErrorMessage(ioe.getMessage(), toString() + ".isAuthorized");
            setCode(FAILURE);
        } catch (final SAXException ex) {
            if (getLog().isWarnEnabled()) {
                getLog().warn("During login result parsing --- ", ex);
                getLog().warn("input is (" + stdoutBuffer.toString() + ")");
            }
            addErrorMessage(ex.getMessage(), toString() + ".isAuthorized");
            setCode(FAILURE);
        }
        if (exitCode() == SUCCESS) {
            return true;
        }
        return false;
    }

    /**
     * Accepts two result styles: child elements ef:grant/ef:deny, or a YES/NO text value, compared
     * case-insensitively after trimming. For example, <ef:result> yes </ef:result> gives true and
     * <ef:result><ef:grant/></ef:result> gives true. A result containing both ef:grant and NO logs
     * a contradiction and gives false, and any other text such as "maybe" gives false.
     */
    boolean parseEfAuthResult(final Element auth) {
        // START setting result
        NodeList nlresult = auth.getElementsByTagName(EF_RESULT);
        if (nlresult.getLength() == 0) {
            getLog().error("No <" + EF_RESULT + "> node.");
            return false;
        }
        final Node noderesult = nlresult.item(0);
        // The child-node check guarantees getFirstChild below is non-null.
        if (!noderesult.hasChildNodes()) {
            getLog().error("Empty <" + EF_RESULT + "> node");
            return false;
        }
        final Element xresult = (Element) noderesult;
        boolean isGrant = false;
        boolean isDeny = false;
        boolean isYes = false;
        boolean isNo = false;
        // START setting if it is a new style with grant/deny
        nlresult = xresult.getElementsByTagName(EF_GRANT_AUTHENTICATION);
        if (nlresult.getLength() > 0) {
            isGrant = true;
        }
        nlresult = xresult.getElementsByTagName(EF_DENY_AUTHENTICATION);
        if (nlresult.getLength() > 0) {
            isDeny = true;
        }
        // START setting if it is an old YES/No style
        final String strValue = noderesult.getFirstChild().getNodeValue();
        if (strValue != null) {
            isYes = strValue.trim().equalsIgnoreCase(YES);
            if (!isYes) {
                isNo = strValue.trim().equalsIgnoreCase(NO);
            }
        }
        if (!isDeny && !isNo && (isGrant || isYes)) {
            return true;
        }
        if ((isDeny || isNo) && (isGrant || isYes)) {
            getLog().error("Contradictory authentication result, it grants and denies");
        }
        return false;
    }

    /**
     * Returns true when no ef:user-mapping is present, keeping the login identity. Otherwise the
     * name attribute must be non-empty, start with a letter or digit, and not be root. For
     * example, a login as alice mapped to svc01 leaves the user with username svc01 and login name
     * alice.
     */
    boolean parseEfAuthUserMapping(final Element auth) {
        // With an Elements license the user-mapping field is ignored
        if (LicenseUtil.isElements()) {
            return true;
        }
        final NodeList nlist = auth.getElementsByTagName(USER_MAPPING_TAG);
        Element userElement = null;
        String effectiveUID = "";
        if (nlist.getLength() == 0) {
            return true;
        }
        userElement = (Element) nlist.item(0);
        if (userElement != null) {
            effectiveUID = userElement.getAttribute("name");
            if (Utils.isVoid(effectiveUID) || !isAllowed(effectiveUID)) {
                getLog().error("User mapping specified an invalid username: (" + effectiveUID + ")");
                return false;
            }
            if (effectiveUID.equals("root")) {
                getLog().error("User mapping to user (root) is NOT allowed");
                addErrorMessage("User mapping - User root is NOT allowed to authenticate into RaldaNor", toString()
                        + ".update");
                return false;
            }
            if (getLog().isDebugEnabled()) {
                getLog().debug("User mapping to (" + effectiveUID + ")");
            }
            // With no user yet, a new User is created under the mapped name; the overridden
            // setUser then exports its password and domain to the environment.
            if (getUser() == null) {
                setUser(new User(effectiveUID, "xxxxxx", ""));
            } else {
                final String loginName = getUser().getUsername();
                getUser().setUsername(effectiveUID);
                getLog().debug("loginName (" + loginName + "), effectiveUID (" + effectiveUID + ")");
                getUser().setLoginName(loginName);
            }
        }
        return true;
    }

    /**
     * @param list
     *            list to be parsed
     */
    private void addErrorsFromList(final NodeList list) {
        // Each ef:error is expected to hold an ef:message element whose first child carries the
        // text that is queued.
        final int len = list.getLength();
        for (int i = 0; i < len; i++) {
            final Element xerror = (Element) list.item(i);
            final Node xmessage = xerror.getElementsByTagName(EF_MESSAGE).item(0);
            addErrorMessage(xmessage.getFirstChild().getNodeValue(), toString() + ".update");
        }
    }

    @Override
    public boolean isLocal() {
        // the authorization process is local if there is no binary
        return Utils.isVoid(bin());
    }

    /** @return this */
    @Override
    public AuthorizationService execute() {
        // Performs no work itself; it returns this, so the caller keeps the same instance.
        return this;
    }

    /** @return the user running the authorization process */
    @Override
    public String userRunningAuthorization() {
        // Resolves the run-as user. If it is unset, or is "*" while EF_USER is void, the first
        // comma-separated EF_ADMIN entry is used; for example, EF_ADMIN=admin,ops gives admin. If
        // it is "*" with EF_USER set, EF_USER is used. Any other value is returned as is.
        String user = getClassProperty(RUN_AS_USER);
        if (Utils.isVoid(user) || (user.equals("*") && Utils.isVoid(getProperty("EF_USER")))) {
            final StringTokenizer ef_admins = new StringTokenizer(Utils.getProperty("EF_ADMIN"), ",");
            user = ef_admins.nextToken();
        } else if (user.equals("*")) {
            user = getProperty("EF_USER");
        }
        return user;
    }

    /**
     * @param key
     *            the name of the variable
     * @return the value of the variable
     */
    @Override
    public String getProperty(final String key) {
        // COMMAND is not a stored property; it is rebuilt from createCommandScript on every
        // lookup, so subclasses supply the script by overriding that method.
        if (key.equals("COMMAND")) {
            return createCommandScript();
        }
        return super.getProperty(key);
    }

    /**
     * @return false, that is this class cannot be reused
     */
    @Override
    public final boolean isReuseable() {
        // Instances carry single-run state, such as isProcessed, the output buffers, the cached
        // login node and the option ids, and nothing shown resets it.
        return false;
    }

    /**
     * @param key
     *            the key to be retrieved
     * @return the specific configuration parameter
     */
    protected String getClassProperty(final String key) {
        // Keys are namespaced per service. For example, name ldap with BIN reads
        // authorization.ldap.bin.
        return Utils.getProperty(AUTHORIZATION + name + key);
    }

    /**
     * @return the binary for the default process
     */
    protected String bin() {
        // The configured value is treated as a directory. For example, /opt/auth becomes
        // /opt/auth/ on Unix and \opt\auth\ where the separator is a backslash.
        String bin = Utils.expand(getClassProperty(BIN));
        if (!Utils.isVoid(bin)) {
            bin = bin.replace('/', File.separatorChar);
            if (!bin.endsWith(File.separator)) {
                bin += File.separator;
            }
        } else {
            bin = createDefaultBin();
            if (getLog().isDebugEnabled()) {
                getLog().debug(
                        "Property (" + AUTHORIZATION + name() + BIN + ") not set. "
                                + "Using default binary directory (" + bin + ")");
            }
        }
        if (getLog().isDebugEnabled()) {
            getLog().debug("bin is (" + bin + ")");
        }
        return bin;
    }

    /**
     * Get the default bin
     *
     * @return null
     */
    protected String createDefaultBin() {
        return null;
    }

    protected String uriToAgent() {
        return Utils.uriToAgent(URI());
    }

    /**
     * Initialize the user-related field in the instance
     *
     * @param user
     *            the user to be set
     */
    @Override
    protected void setUser(User user) {
        // Besides storing the user, exports its password and domain for the process; a null user
        // flags an error and queues a message instead.
        super.setUser(user);
        if (user != null) {
            setEnv("_password", user.getPassword());
            setEnv("_domain", user.getDomain());
        } else {
            setError(true);
            addErrorMessage("Unable to determine the EF_USER", toString() + ".setUser");
        }
    }

    /**
     * @return the command script to be passed to the authorization process, empty by default
     */
    protected String createCommandScript() {
        return "";
    }

    /**
     * Generate the DOM login node.
     *
     * @return the login node, or an empty login node carrying the errors
     */
    @Override
    public Node toNode() {
        // Builds the login node on the first call and caches it. Pending errors are embedded and
        // cleared, and option ids are collected before caching. A root with no children is treated
        // as a missing file by throwing into the local catch, which returns an error-only login
        // and leaves the cache empty, so the next call retries.
        if (this.loginNode == null) {
            final DocParser parser = getParser();
            try {
                final Document document = parser.parse(new InputSource(createLoginReader()));
                if (!this.errorPairs.isEmpty()) {
                    addErrors(document, this.errorPairs);
                }
                parseOptionIDs(document);
                this.loginNode = document.getDocumentElement();
                if (this.loginNode.hasChildNodes()) {
                    return this.loginNode;
                }
                this.loginNode = null;
                throw new FileNotFoundException("Authority login file not found or is empty");
            } catch (final Exception e) {
                if (getLog().isErrorEnabled()) {
                    getLog().error("parsing login file --- ", e);
                }
                setError(true);
                return emptyLoginWithError(e);
            }
        }
        return this.loginNode;
    }

    /**
     * With cacheNode false, the node is returned but the cache is dropped, so the next toNode
     * reparses the form and embeds any errors queued since.
     */
    protected Node toNode(final boolean cacheNode) {
        final Node loginN = toNode();
        if (!cacheNode) {
            this.loginNode = null;
        }
        return loginN;
    }

    /**
     * Builds a minimal ef:login titled Login that carries the exception message along with every
     * earlier queued error, then clears the queue through addErrors.
     */
    protected Node emptyLoginWithError(final Exception e) {
        final DocParser parser = getParser();
        final Document document = parser.newDocument();
        final Element root = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_LOGIN);
        root.setAttribute(LOGIN_TITLE, "Login");
        document.appendChild(root);
        addErrorMessage(e.getMessage(), "");
        addErrors(document, this.errorPairs);
        return document.getDocumentElement();
    }

    /**
     * Re-resolves the login file on every call. A configured or default file is opened directly; a
     * null path or a FileNotFoundException falls back to the subclass's createDefaultLogin text.
     */
    protected Reader createLoginReader() {
        createLoginFile();
        try {
            if (!Utils.isVoid(this.loginFile)) {
                return new FileReader(this.loginFile);
            }
            if (getLog().isDebugEnabled()) {
                getLog().debug("login file is undefined, going to use default credentials");
            }
        } catch (FileNotFoundException fnfe) {
            if (getLog().isWarnEnabled()) {
                getLog().warn("couldn't load login file <" + this.loginFile + ">", fnfe);
            }
        }
        final String defaultLogin = createDefaultLogin();
        if (getLog().isDebugEnabled()) {
            getLog().debug("default login (" + defaultLogin + ")");
        }
        return new StringReader(defaultLogin);

    }

    /**
     * @return the default login document
     */
    protected abstract String createDefaultLogin();

    /**
     * Collect the ids of the ef:option fields defined in the login form.
     *
     * @param document
     *            the document under construction
     */
    private void parseOptionIDs(final Document document) {
        // Only outer ef:option elements count: one nested directly inside another ef:option is
        // skipped, and ids rejected by allowedOption are not recorded.
        final String OPTION_TAG = "ef:option";
        final String ID = "id";
        final NodeList nloption = document.getElementsByTagName(OPTION_TAG);
        for (int i = 0, length = nloption.getLength(); i < length; i++) {
            final Node currentN = nloption.item(i);
            final Node parentN = currentN.getParentNode();
            if (parentN.getNodeName().trim().equals(OPTION_TAG)) {
                continue;
            }
            if (currentN.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            final Element optionE = (Element) currentN;
            if (allowedOption(optionE.getAttribute(ID))) {
                this.optionIDs.add(optionE.getAttribute(ID));
            }
        }
    }

    /**
     * @param optionID
     *            the id of the field in the login form
     * @return whether the field is allowed
     */
    protected boolean allowedOption(final String optionID) {
        // Rejects void ids, ids with the EF_ prefix, HOME and PATH. This matters because init sets
        // options after the EF_ entries, so a form field named EF_ROOT would otherwise overwrite
        // it.
        if (Utils.isVoid(optionID) || optionID.startsWith("EF_") || optionID.equals("HOME")
                || optionID.equals("PATH")) {
            return false;
        }
        return true;
    }

    /**
     * Wrap all error list in one group
     *
     * @param document
     *            the document to be parsed
     * @param errors
     *            gather all messages into one parent node
     */
    private void addErrors(final Document document, final List<ErrorPair> errors) {
        // Every queued pair becomes an ef:error of type auth with a fixed title and the pair's
        // message, all inside one ef:error-group under the root. The queue is cleared afterwards,
        // so each message is rendered only once.
        final Element errorGroup = document.createElementNS("http://www.raldanor.com/2000/RaldaNor",
                "ef:error-group");
        for (ErrorPair ep : errors) {
            final Element serviceError = document.createElementNS("http://www.raldanor.com/2000/RaldaNor",
                    "ef:error");
            serviceError.setAttribute("type", "auth");
            serviceError.setAttribute("service", URI());
            Element child = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:title");
            child.appendChild(document.createTextNode("Authentication Error"));
            serviceError.appendChild(child);
            child = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:message");
            child.appendChild(document.createTextNode(ep.msg));
            serviceError.appendChild(child);
            errorGroup.appendChild(serviceError);
        }
        errors.clear();
        document.getDocumentElement().appendChild(errorGroup);
    }

    /**
     * Add the message to the list.
     *
     * @param message
     *            the message to be added
     * @param command
     *            the command originating the exception
     */
    protected void addErrorMessage(final String message, final String command) {
        // Messages accumulate until a login node is built; nothing here limits or de-duplicates
        // them.
        this.errorPairs.add(new ErrorPair(message, command));
    }

    /**
     * @param aString
     *            the String to be checked
     * @return whether the String is not empty and starts with a letter or a digit
     */
    protected boolean isAllowed(final String aString) {
        // Uses Character.isLetterOrDigit, so any Unicode letter or digit is accepted as the first
        // character, but a leading dash, dot or space is not.
        if (!Utils.isVoid(aString)) {
            final char c = aString.charAt(0);
            return Character.isLetterOrDigit(c);
        }
        return false;
    }

    /**
     * Overridden by subclasses to add new user data
     *
     * @param process
     *            the process to whose stdin the data should be written
     */
    protected void writeUserData(final Process process) throws IOException {
        /* empty */
    }

    /**
     * Get the XML from the process.
     *
     * @param process
     *            the process to be checked
     */
    @Override
    public void update(final Process process) {
        BufferedReader std;
        try {
            // User data is written to the process's stdin before waiting for it to exit, and
            // stdout is read only after the exit.
            writeUserData(process);
            waitFor(process);
            // Stdout passes through a LimitedReader; a LimitExceededException from it is caught
            // below and queued as a byte-limit error rather than the raw exception message.
            final LimitedReader br = new LimitedReader(new InputStreamReader(process.getInputStream(), Utils.getPlatformCharset()));
            std = new RaldaNorFilterReader(br, getUniqueID());
            try {
                this.stdoutBuffer = new StringBuilder();
                drainTo(std, this.stdoutBuffer);
            } finally {
                std.close();
            }
        } catch (final IOException ioe) {
            if (ioe instanceof LimitExceededException) {
                if (getLog().isInfoEnabled()) {
                    getLog().info(
                            "was authenticating (" + getUser().getUsername() + ") on service (" + URI() + ")", ioe);
                }
                addErrorMessage("Byte limit exceeded during execution", this + ".update");
            } else {
                if (getLog().isWarnEnabled()) {
                    getLog().warn("caught exception while updating from STDOUT", ioe);
                }
                addErrorMessage(ioe.getMessage(), this + ".update");
            }
        } catch (final InterruptedException ie) {
            if (getLog().isErrorEnabled()) {
                getLog().error("interrupted while updating from STDOUT", ie);
            }
            addErrorMessage(ie.getMessage(), this + ".update");
        }
        // Stderr is read even when stdout failed. The same filter reader is drained twice: with
        // read-preceding on, the first drain fills profileStderrBuffer; after turning it off, the
        // rest goes to stderrBuffer.
        try {
            if (process.getErrorStream() != null) {
                final RaldaNorFilterReader errStd = new RaldaNorFilterReader(new InputStreamReader(
                        process.getErrorStream()), getProperty("unique_id"), true);
                try {
                    this.profileStderrBuffer = new StringBuilder();
                    drainTo(errStd, this.profileStderrBuffer);
                    errStd.setReadPreceding(false);
                    this.stderrBuffer = new StringBuilder();
                    drainTo(errStd, this.stderrBuffer);
                } finally {
                    errStd.close();
                }
            }
        } catch (final IOException e) {
            if (getLog().isErrorEnabled()) {
                getLog().error("reading process", e);
            }
            addErrorMessage(e.getMessage(), this + ".update");
        }
        // The process is destroyed only after both streams have been drained, and the buffers are
        // then logged at debug level.
        process.destroy();
        dumpStreamBuffers();
    }

    private void dumpStreamBuffers() {
        if (getLog().isDebugEnabled()) {
            getLog().debug("stdoutBuffer (" + this.stdoutBuffer + ")");
            getLog().debug("profileStderrBuffer (" + this.profileStderrBuffer + ")");
            getLog().debug("stderrBuffer (" + this.stderrBuffer + ")");
        }
    }

    /**
     * Wrap the waitfor call into timing aspects
     */
    @Traced
    private void waitFor(final Process process) throws InterruptedException {
        // The process exit code is only logged; it is not passed to setCode, so isAuthorized
        // relies on whatever code is otherwise set.
        final int code = process.waitFor();
        if (getLog().isDebugEnabled()) {
            getLog().debug("exit code (" + code + ")");
        }
    }

    /**
     * Convenience class storing the information details
     */
    private static class ErrorPair implements Serializable {
        /**
         * Holds one queued error: msg is the text rendered by addErrors, and cmd names the
         * originating call.
         */
        private final String msg;
        private final String cmd;

        ErrorPair(final String msg, final String cmd) {
            this.msg = msg;
            this.cmd = cmd;
        }
    }
}
