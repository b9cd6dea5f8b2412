/*
 * Turns an HTTP request and a service description into the environment a service action runs with,
 * then picks the action to run. The constructor fixes the order. It exports request and server
 * variables and the user, sets up a reused or new spooler, exports service and spooler metadata,
 * then option values. After that it writes an optional resubmit file and merges plugin
 * configuration. Option validation failures put the service in error instead of escaping the
 * constructor. Subclasses supply parameter lookup through findParameterNames and findValues, which
 * findValue and all option handling go through.
 */
package com.raldanor.server.services;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.AuthorizationManager;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ActionInfo;
import com.raldanor.common.service.BaseService;
import com.raldanor.common.service.MetadataInfo;
import com.raldanor.common.service.OptionInfo;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerInfo;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.browser.BrowserInfo;
import com.raldanor.server.browser.DetectBrowser;
import com.raldanor.server.spoolers.SpoolerGuest;
import com.raldanor.server.utils.ExpandingProperties;
import com.raldanor.server.utils.PluginConf;
import com.raldanor.server.utils.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.TransformerException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Concrete subclasses only decide where parameter names and values come from. The environment,
 * spooler and action are all settled once construction ends.
 */
abstract class AbstractService extends BaseService {

    /**
     * Used twice: as a request parameter naming the spooler whose metadata should be exported, and
     * as an environment variable holding that spooler's URI once it is chosen.
     */
    private static final String EF_EXPORT_SPOOLER_METADATA = "EF_EXPORT_SPOOLER_METADATA";

    /**
     * Lists the service URIs allowed to export metadata of a spooler named by their _spooler or
     * uri option. The service URI is matched by a plain substring test against the whole property
     * value.
     */
    private static final String METADATA_EXPORTED_SERVICE_URIS_PROPERTY = "ef.metadata.exported.service.uris";
    private static final String METADATA_EXPORTED_SERVICE_URIS_PROPERTY_DEFAULT = "//com.raldanor.system/show.spooler";

    /**
     * when a service specify this metadata, EF will create the resubmit file for the
     * service.
     */
    private static final String METADATA_SERVICE_RESUBMIT_ENABLE = "EF_SERVICE_RESUBMIT_ENABLE";
    /**
     * when a service activates the resubmit file, this metadata allows the
     * resubmit file to reuse the service's spooler (EF_REUSE_SPOOLER option will be
     * added)
     */
    private static final String METADATA_SERVICE_RESUBMIT_REUSE_SPOOLER = "EF_SERVICE_RESUBMIT_REUSE_SPOOLER";
    /**
     * when a service activates the resubmit file with REUSE_SPOOLER enabled, a false value of this
     * metadata adds the EF_RESET_SPOOLER_TTL option set to false to the resubmit file.
     */
    private static final String METADATA_SERVICE_RESUBMIT_RESET_SPOOLER_TTL = "EF_SERVICE_RESUBMIT_RESET_SPOOLER_TTL";
    /**
     * Written into the working directory of the request's spooler, next to the service's own
     * files.
     */
    private static final String SERVICE_RESUBMIT_FILENAME = ".ef.service.resubmit";

    /**
     * Set in the constructor before any step that reads it. The metadata export, option handling
     * and resubmit steps all depend on it.
     */
    private transient HttpServletRequest request;
    private transient ServiceInfo serviceInfo;
    private final transient AuthorizationManager authorizationManager;

    /**
     * The steps run in a fixed order. setDefaultParameters sets the user that setupSpooler and
     * every ACL check read. setupSpooler sets the spooler that the metadata export and resubmit
     * file read. setParameters picks the action that exportPluginConfiguration reads.
     */
    protected AbstractService(
            final SpoolerRepository spoolerRepository, final AuthorizationManager authorizationManager,
            final HttpServletRequest request, final ServiceInfo serviceInfo) {
        super(spoolerRepository);
        this.authorizationManager = authorizationManager;
        setRequest(request);
        setServiceInfo(serviceInfo);
        setDefaultParameters(request, serviceInfo);
        // A request without EF_REUSE_SPOOLER, whose service spooler has a negative time to live,
        // leaves the service with no spooler.
        setupSpooler(request, serviceInfo);

        exportServiceMetadata();
        exportSpoolerMetadata();

        // If validation throws, the resubmit file and plugin configuration are skipped, and the
        // message is kept through setError.
        try {
            setParameters(request, serviceInfo);
            generateResubmitFile();

            exportPluginConfiguration();
        } catch (OptionValidationException | InvalidOptionPatternException exc) {
            setError(true, exc.getMessage());
        }
    }

    /**
     * The plugin name is the last segment of the plugin path, so a path ending in plugins/reports
     * gives "reports". Its PluginConf properties load first. A file named by the action's loadConf
     * then overrides any keys it repeats. Only names the environment does not already hold are
     * exported, so existing variables are never replaced.
     */
    private void exportPluginConfiguration() {
        final String pluginPath = ContextUtils.getContext().getPluginPath();
        if (Utils.isVoid(pluginPath)) {
            getLog().debug("Missing plugin path, skipping plugin specific configuration loading.");
            return;
        }

        final String plugin = new File(pluginPath).getName();

        final ExpandingProperties config = new ExpandingProperties();
        config.putAll(new PluginConf(plugin).getProperties());

        // loadConf is expanded before opening. A missing or unreadable file is logged, and the
        // plugin properties alone are still used.
        if (!Utils.isVoid(action().loadConf())) {
            try (final FileInputStream input = new FileInputStream(Utils.expand(action().loadConf()))) {
                config.load(input);
            } catch (IOException e) {
                getLog().error(
                        "Unable to load ("
                                + action().loadConf()
                                + ") specified in action ("
                                + action.name()
                                + ").", e);
            }
        }

        // The current environment is merged into config first, so its values take part in config.
        // The loop then adds only config-only names.
        if (!config.isEmpty()) {
            config.putAll(getEnv());

            for (String name : config.stringPropertyNames()) {
                if (!getEnv().containsKey(name)) {
                    // Only properties with a valid name are exported to the environment.
                    if (Utils.isValidPropertyName(name)) {
                        setEnv(name, config.getProperty(name));
                    } else {
                        getLog().warn("property (" + name + ") has been discarded since it is not valid for the environment");
                    }
                }
            }
        }
    }

    /**
     * Each metadata entry of the service is exported only if the user passes the entry's write
     * ACL. When there is no user, the check gets a null username. Entries whose name is not a
     * valid property name are skipped and logged only at debug level.
     */
    private void exportServiceMetadata() {

        final Iterator<MetadataInfo> metadata = serviceInfo.metadata();

        while (metadata.hasNext()) {

            final MetadataInfo metadataInfo = metadata.next();

            final User u = getUser();
            final String username = (u != null) ? u.getUsername() : null;

            final boolean canWriteMetadata = authorizationManager().check(
                    metadataInfo.applyACLInfo(), username, "write");

            if (canWriteMetadata) {

                final String name = metadataInfo.attribute();

                if (!Utils.isValidPropertyName(name)) {
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("metadata name (" + name + ") isn't valid");
                    }
                    continue;
                }
                final String value = metadataInfo.value();
                if (getLog().isDebugEnabled()) {
                    getLog().debug("set (" + value + ") for (" + name + ")");
                }
                setEnv(name, value);

            } else if (getLog().isInfoEnabled()) {
                getLog().info("metadata (" + metadataInfo.attribute() + ") is not accessible by user (" + username + ")");
            }
        }
    }

    /**
     * Metadata comes from the request's own spooler by default. An EF_EXPORT_SPOOLER_METADATA
     * request parameter overrides this for any service. Without it, only services listed in the
     * exported-URIs property may switch to the spooler named by _spooler, or by uri when _spooler
     * is empty. A null target spooler exports nothing.
     */
    private void exportSpoolerMetadata() {
        Spooler targetSpooler = getSpooler();
        boolean otherSpooler = false;

        final String exportSpoolerMetadata = request.getParameter(EF_EXPORT_SPOOLER_METADATA);
        if (Utils.isVoid(exportSpoolerMetadata)) {
            if (canReadOtherSpoolerMetadata()) {
                if (!Utils.isVoid(findValue("_spooler"))) {
                    getLog().debug("exporting metadata using target spooler from _spooler option");
                    targetSpooler = spoolerRepository().getSpooler(findValue("_spooler"));
                    otherSpooler = true;
                } else if (!Utils.isVoid(findValue("uri"))) {
                    getLog().debug("exporting metadata using target spooler from uri option");
                    targetSpooler = spoolerRepository().getSpooler(findValue("uri"));
                    otherSpooler = true;
                }
            }
        } else {
            getLog().debug("exporting metadata using target spooler from " + EF_EXPORT_SPOOLER_METADATA + " option");
            targetSpooler = spoolerRepository().getSpooler(exportSpoolerMetadata);
            otherSpooler = true;
        }
        if (targetSpooler != null) {
            getLog().debug("exporting metadata using spooler: " + targetSpooler.getURI());
            // Exporting the metadata of the internal spooler or of the target one.
            try {
                // The spooler instance stays locked while its guests and metadata are read, so
                // they are read together under one lock.
                synchronized (targetSpooler) {
                    // A failed read check throws, and the catch below then skips the whole export,
                    // including the name, owner and guest variables.
                    AuthorizationChecks.checkReadAuthorizationOnSpooler(getUser(), targetSpooler);

                    boolean exportGuestPrivileges = false;
                    // Name, owner and guest variables are exported only for a spooler other than
                    // the request's own. For its own spooler the service already has this context.
                    if (otherSpooler) {
                        setEnv(EF_EXPORT_SPOOLER_METADATA, targetSpooler.getURI());
                        setEnv("EF_SPOOLER_NAME", targetSpooler.getName());
                        setEnv("EF_SPOOLER_OWNER", targetSpooler.getOwnerName());

                        if (targetSpooler.hasGuest(getUser().getUsername())) {
                            setEnv("EF_USER_IS_GUEST", "true");
                            exportGuestPrivileges = true;
                        }

                        if (exportGuestPrivileges) {
                            final SpoolerGuest guest = targetSpooler.getGuest(getUser().getUsername());

                            // Each guest attribute gets its own variable: an attribute "role"
                            // becomes EF_USER_SPOOLER_GUEST_ATTR_role.
                            for (final Map.Entry<String, String> entry : guest.getAttributes().entrySet()) {
                                setEnv("EF_USER_SPOOLER_GUEST_ATTR_" + entry.getKey(), entry.getValue());
                            }
                        }
                    }

                    // The filter returns only entries the user may read. Keys that are not valid
                    // property names are logged at info level and dropped.
                    for (final Spooler.Metadata metadata : AuthorizationChecks.filterReadableSpoolerMetadata(getUser(), targetSpooler, getLog())) {
                        final String key = metadata.getKey();

                        if (Utils.isValidPropertyName(key)) {
                            final String value = metadata.getValue();
                            setEnv(key, value);
                            if (getLog().isDebugEnabled()) {
                                getLog().debug("export metadata key (" + key + "), value (" + value + ")");
                            }
                        } else {
                            if (getLog().isInfoEnabled()) {
                                getLog().info("metadata key (" + key + ") not exported because it has an invalid name");
                            }
                        }
                    }
                }
            } catch (UnauthorizedOperationException e) {
                getLog().warn("User (" + ((getUser() != null) ? getUser().getUsername() : null)
                        + ") cannot read metadata of spooler URI (" + targetSpooler.getURI() + ")", e);
            }
        }
    }

    /**
     * The property value is searched for this service's URI. With the default value, only the
     * show.spooler service qualifies.
     */
    private boolean canReadOtherSpoolerMetadata() {
        return Utils.getProperty(METADATA_EXPORTED_SERVICE_URIS_PROPERTY,
                METADATA_EXPORTED_SERVICE_URIS_PROPERTY_DEFAULT).contains(URI());
    }

    /**
     * Writes an XML document that holds the service id, its spooler options and the request's
     * option values. Resubmitting it replays the request. Everything depends on metadata:
     * EF_SERVICE_RESUBMIT_ENABLE must be true. With REUSE_SPOOLER true, an EF_REUSE_SPOOLER option
     * holds this spooler's URI. If RESET_SPOOLER_TTL is also false, an EF_RESET_SPOOLER_TTL=false
     * option is added.
     */
    private void generateResubmitFile() {
        final MetadataInfo resubmit = serviceInfo.getMetadata(METADATA_SERVICE_RESUBMIT_ENABLE);

        if (resubmit == null || !Utils.isTrue(resubmit.value())) {
            // Disabled!
            return;
        }

        // With a positive TTL, setupSpooler always went through reuse or creation, so the spooler
        // read below comes from one of those paths.
        if (serviceInfo.getSpooler().timeToLive() <= 0) {
            // No resubmit file without a positive spooler TTL
            return;
        }

        final Document document = XMLUtils.createDocument();

        try {
            // REQUEST_URL comes from setDefaultParameters. When it is malformed, only the leading
            // comment is lost and the file is still written.
            final URL requestURL = new URL(getProperty("REQUEST_URL"));
            final Comment comment = document.createComment("SDF: " + requestURL.getPath());
            document.appendChild(comment);
        } catch (MalformedURLException e) {
            getLog().warn("invalid REQUEST_URL (" + getProperty("REQUEST_URL") + ")", e);
        }

        final Element serviceUpdate = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:service-update");
        serviceUpdate.setAttribute("id", serviceInfo.getServiceId());
        document.appendChild(serviceUpdate);

        boolean reuseSpoolerAdded = false;
        boolean resetSpoolerTTLAdded = false;
        final MetadataInfo reuseSpooler = serviceInfo.getMetadata(METADATA_SERVICE_RESUBMIT_REUSE_SPOOLER);

        if (reuseSpooler != null && Utils.isTrue(reuseSpooler.value())) {
            final Element resueSpoolerElement = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:option");
            resueSpoolerElement.setAttribute("id", "EF_REUSE_SPOOLER");
            resueSpoolerElement.appendChild(document.createTextNode(getSpooler().getURI()));
            serviceUpdate.appendChild(resueSpoolerElement);

            reuseSpoolerAdded = true;

            final MetadataInfo resetSpoolerTTL = serviceInfo.getMetadata(METADATA_SERVICE_RESUBMIT_RESET_SPOOLER_TTL);

            // isFalse means an absent or non-false value adds nothing. A resubmitted request then
            // gets setupSpooler's default, which resets the TTL.
            if (resetSpoolerTTL != null && Utils.isFalse(resetSpoolerTTL.value())) {
                final Element resetSpoolerTTLElement = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:option");
                resetSpoolerTTLElement.setAttribute("id", "EF_RESET_SPOOLER_TTL");
                resetSpoolerTTLElement.appendChild(document.createTextNode("false"));
                serviceUpdate.appendChild(resetSpoolerTTLElement);

                resetSpoolerTTLAdded = true;
            }
        }

        // Values are read straight from the servlet request, not through findValues. getParameter
        // returns only the first value of a repeated parameter, and options the request lacks are
        // left out.
        for (final Iterator<OptionInfo> options = serviceInfo.options(); options.hasNext();) {
            final OptionInfo option = options.next();
            final String value = request().getParameter(option.name());

            // Skips request values for the two options already written from metadata, so each id
            // appears once.
            if (option.name().equals("EF_REUSE_SPOOLER") && reuseSpoolerAdded) {
                continue;
            }
            if (option.name().equals("EF_RESET_SPOOLER_TTL") && resetSpoolerTTLAdded) {
                continue;
            }

            if (value != null) {
                final Element optionElement = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:option");
                optionElement.setAttribute("id", option.name());
                optionElement.appendChild(document.createTextNode(value));
                serviceUpdate.appendChild(optionElement);
            }
        }

        final File resubmitFile = new File(getSpooler().getWorkingDirectory(), SERVICE_RESUBMIT_FILENAME);

        try {
            // A serialization failure is only logged, and the service runs without a resubmit
            // file.
            XMLUtils.serializeDocument(document, resubmitFile);
        } catch (IOException | TransformerException e) {
            getLog().error("cannot create file (" + SERVICE_RESUBMIT_FILENAME + ") into the spooler", e);
        }
    }

    protected void setServiceInfo(final ServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    protected ServiceInfo serviceInfo() {
        return serviceInfo;
    }

    protected void setRequest(final HttpServletRequest request) {
        this.request = request;
    }

    protected HttpServletRequest request() {
        return request;
    }

    @Override
    protected ActionInfo createAction() {
        return new ActionInfoImpl();
    }

    protected AuthorizationManager authorizationManager() {
        return authorizationManager;
    }

    /**
     * Returns at once if an earlier step marked the service in error. Each enabled option is
     * exported only when the user passes its write ACL. EF_EMIT_OUTPUT becomes true only for
     * "true" in any letter case; a missing value gives false. The output mode is set last because
     * it depends on the action chosen just before it.
     */
    protected void setParameters(final HttpServletRequest request, final ServiceInfo serviceInfo) {
        if (hasErrors()) {
            // Do nothing, since this service is in error!
            return;
        }

        final User u = getUser();
        final String username = (u != null) ? u.getUsername() : null;

        if (getLog().isDebugEnabled()) {
            getLog().debug("request character encoding (" + request().getCharacterEncoding() + ")");
        }

        // Merging the options (with default values if needed)
        for (final Iterator<OptionInfo> option = serviceInfo.options(); option.hasNext();) {
            final OptionInfo optionInfo = option.next();
            if (!optionInfo.isDisabled()) {

                final boolean canWriteParameterValue = authorizationManager().check(
                        optionInfo.applyACLInfo(), username, "write");

                if (canWriteParameterValue) {
                    setParametersFromOption(optionInfo);

                } else if (getLog().isInfoEnabled()) {
                    getLog().info("parameter (" + optionInfo.name() + ") is not accessible by user (" + username + ")");
                }
            }
        }

        // Retrieving whether this request must emit output or not.
        final String emitOutput = findValue("EF_EMIT_OUTPUT");
        if (getLog().isDebugEnabled()) {
            getLog().debug("emitOutput (" + emitOutput + ")");
        }
        setEmitOutput(Boolean.valueOf(emitOutput));

        // Find the action to invoke
        setAction(findAction(request(), serviceInfo));

        setOutputMode(request());

    }

    /**
     * A "prefix" option matches every parameter whose name starts with the option name. Option
     * FILTER_ with parameters FILTER_a and FILTER_b handles both, and with stripPrefix they export
     * as "a" and "b". A single value is validated and either stored in a file or exported, with
     * separator conversion when needed. Several values export as NAME_1, NAME_2 and so on. An
     * empty array exports nothing. Exceptions from validate are not caught here.
     */
    private void setParametersFromOption(OptionInfo optionInfo) {
        String name = null;
        String optName = optionInfo.name();
        String exportName;

        List<String> paramNameList = new ArrayList<String>();

        if (optionInfo.type().equalsIgnoreCase("prefix")) {

            final Enumeration<String> paramNameEnum = findParameterNames();

            while (paramNameEnum.hasMoreElements()) {

                String pname = paramNameEnum.nextElement();

                if (pname.startsWith(optName)) {
                    paramNameList.add(pname);
                }

            }
        } else {
            paramNameList.add(optName);
        }

        for (final Iterator<String> nameIter = paramNameList.iterator(); nameIter.hasNext();) {
            name = nameIter.next();

            if (optionInfo.stripPrefix()) {
                exportName = name.substring(optName.length());
            } else {
                exportName = name;
            }

            if (!isValid(exportName, optionInfo)) {
                if (getLog().isDebugEnabled()) {
                    getLog().debug("name (" + exportName + ") isn't valid");
                }
                continue;
            }
            // A null result means the parameter is absent, so the option's default applies in the
            // else branch.
            final String[] values = findValues(name);
            if (values != null) {
                if (values.length == 1) {
                    String value = values[0];
                    optionInfo.validate(name, value);
                    // Text file options export the path of a new file holding the value, not the
                    // value itself.
                    if (optionInfo.isTextfile()) {
                        final String filename = optionInfo.filename();
                        final Spooler spooler = getSpooler();

                        File fileInSpooler = new File(spooler.getWorkingDirectory(), filename);

                        int i = 1;
                        // Never overwrites an existing file. If notes.txt exists, notes.txt-1 is
                        // tried, then notes.txt-2, until a free name is found.
                        while (fileInSpooler.exists()) {
                            String newFilename = filename + "-" + i++;
                            if (getLog().isWarnEnabled()) {
                                getLog().warn(fileInSpooler + " exists. Renaming file in " + newFilename);
                            }
                            fileInSpooler = new File(spooler.getWorkingDirectory(), newFilename);
                        }

                        try {
                            // A write failure is logged and no variable is exported for this
                            // option.
                            writeToFile(value, fileInSpooler);
                            setEnv(exportName, fileInSpooler.getAbsolutePath());
                            if (getLog().isDebugEnabled()) {
                                getLog().debug("set (" + value + ") for (" + exportName + ")");
                            }
                        } catch (final IOException e) {
                            getLog().error("Unable to write the file: " + fileInSpooler.getAbsolutePath(), e);
                        }
                    } else {
                        if (needsConversion(optionInfo)) {
                            value = convert(value);
                        }
                        setEnv(exportName, value);
                        if (getLog().isDebugEnabled()) {
                            getLog().debug("set (" + value + ") for (" + exportName + ")");
                        }
                    }
                } else {
                    // Each value is validated separately, and the file and separator handling of
                    // single values is not applied here.
                    for (int i = 0; i < values.length; i++) {
                        optionInfo.validate(name, values[i]);
                        setEnv(exportName + "_" + (i + 1), values[i]);
                    }
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("name (" + exportName + ") has multiple values");
                    }
                }
            } else {
                // Boolean options get no default when absent, so their variable stays unset. Other
                // options fall back to a non-empty default value.
                if (!optionInfo.type().equalsIgnoreCase("boolean")) {
                    if (!Utils.isVoid(optionInfo.defaultValue())) {
                        setEnv(exportName, optionInfo.defaultValue());
                        if (getLog().isDebugEnabled()) {
                            getLog().debug("used default value (" + optionInfo.defaultValue() + ") for (" + exportName + ")");
                        }
                    }
                } else {
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("no values for (" + exportName + ")");
                    }
                }
            }
        }
    }

    /**
     * The file is written in the platform charset and replaces any existing content.
     */
    private static void writeToFile(String value, File fileInSpooler) throws IOException {
        try (final Writer writer = new OutputStreamWriter(new FileOutputStream(fileInSpooler), Utils.getPlatformCharset())) {
            writer.write(value);
        }
    }

    private void setOutputMode(HttpServletRequest request) {
        // The action has to be set already, since the target output mode is computed from it.
        setEnv("EF_OUTPUT_MODE", ServerUtils.getTargetOutputMode(request, action()).value());
    }

    /**
     * An OptionInfoImpl answers from its own isMFU flag. Any other OptionInfo is treated as
     * needing conversion when its type is "mfu", ignoring case.
     */
    private static boolean needsConversion(OptionInfo optionInfo) {
        boolean needsConversion = false;
        if (optionInfo instanceof OptionInfoImpl) {
            final OptionInfoImpl oii = (OptionInfoImpl) optionInfo;
            needsConversion = oii.isMFU();
        } else {
            needsConversion = (optionInfo.type().equalsIgnoreCase("mfu"));
        }
        return needsConversion;
    }

    /**
     * Swaps the separator foreign to this platform for the native one: "a\b" becomes "a/b" on a
     * '/' system, and "a/b" becomes "a\b" otherwise. A null or empty value is returned as is.
     */
    private static String convert(String value) {
        final String result;
        if (Utils.isVoid(value)) {
            result = value;
        } else {
            final char oldChar = ((File.separatorChar == '/') ? '\\' : '/');
            result = value.replace(oldChar, File.separatorChar);
        }
        return result;
    }

    /**
     * An action named by the _uri and _actionid parameters takes precedence. Scanning the
     * service's actions is the fallback when ServerUtils resolves none.
     */
    protected ActionInfo findAction(final HttpServletRequest request, final ServiceInfo serviceInfo) {
        ActionInfo actionInfo = ServerUtils.getActionInfo(request.getParameter("_uri"), request.getParameter("_actionid"));

        if (actionInfo == null) {
            actionInfo = findAction(serviceInfo);
        }

        return actionInfo;
    }

    /**
     * An action whose name has a non-empty value in the request wins, and when several do, the
     * last in order wins. An action named "submit" is used only if nothing was chosen before it.
     * Example: with actions submit and cancel and a request carrying cancel=x, cancel is chosen;
     * with neither, submit. With no match and no submit, the first action is used, and null only
     * if the service has none.
     */
    protected ActionInfo findAction(final ServiceInfo serviceInfo) {
        Iterator<ActionInfo> iterator = serviceInfo.actions();
        ActionInfo action = null;
        ActionInfo submitAction = null;
        while (iterator.hasNext()) {
            action = iterator.next();

            final String value = findValue(action.name());
            if (!Utils.isVoid(value)) {
                submitAction = action; // Found the clicked action
            } else {
                if (action.name().equals("submit") && submitAction == null) {
                    submitAction = action;
                }
            }
        }

        if (submitAction == null) {
            iterator = serviceInfo.actions();
            if (iterator.hasNext()) {
                submitAction = iterator.next();
            }
        }

        return submitAction;
    }

    /**
     * Exports request, server and installation variables and sets the user. Later steps rely on
     * that user: the spooler owner, ACL checks and metadata export. Backslashes in paths become
     * forward slashes. REMOTE_HOST is given the remote address, with no name lookup.
     */
    protected void setDefaultParameters(HttpServletRequest request, ServiceInfo info) {
        setURI(info.getURI());
        setEnv("REQUEST_URL", request.getRequestURL().toString());
        setEnv("SERVER_NAME", request.getServerName());
        setEnv("SERVER_PORT", Integer.toString(request.getServerPort()));
        setEnv("PATH_TRANSLATED", ServerUtils.getFileFromRequest(request).replace("\\", "/"));
        setEnv("QUERY_STRING", request.getQueryString());
        setEnv("HTTP_REFERER", request.getHeader("referer"));
        setEnv("CURRENT_PATH", ServerUtils.getCurrentPath(request).replace("\\", "/"));
        final String remoteAddr = request.getRemoteAddr();
        setEnv("REMOTE_HOST", remoteAddr);
        setEnv("REMOTE_ADDR", remoteAddr);
        setEnv("EF_AGENT", info.getAgentId());
        setEnv("EF_SERVICE_ID", info.getServiceId());
        setEnv("EF_SERVICE_NAME", info.getName());
        setEnv("EF_ROOT", Utils.getEfRoot());
        setEnv("EF_DYNAMIC_ROOT", Utils.getEfDynamicRoot());
        setEnv("EF_CONF_ROOT", Utils.getEfConfRoot());
        setEnv("EF_DATA_ROOT", Utils.getEfDataRoot());
        setEnv("EF_ROOT_CONTEXT", Utils.getRootContext());
        setEnv("EF_CACHE_TIMESTAMP", String.valueOf(Utils.getCacheTimestamp()));
        // Enterprise server addresses are exported only when the located version string is exactly
        // "ent".
        if ("ent".equals(Utils.locate(RaldaNor.class).getVersion())) {
            setEnv("EF_ENTERPRISE_SERVERS", StringUtils.join(Utils.getServersAddresses(), ","));
        }
        // Falls back to a logs folder under EF_ROOT when no log directory is configured.
        if (Utils.getLogDir() != null) {
            setEnv("EF_LOGDIR", Utils.getLogDir().toString());
        } else {
            setEnv("EF_LOGDIR", Utils.getEfRoot() + "/logs");
        }
        final String dMgr = Utils.getProperty("ef.download.manager", "remote");
        setEnv("EF_DOWNLOAD_MGR", dMgr.trim());
        setEnv("EF_DOWNLOAD_URL", ServerUtils.getDownloadUrl(request).toString());

        // Retrieving the user
        setUser(ServerUtils.getUserFrom(request, info.getAgentId()));

        if (getLog().isDebugEnabled()) {
            getLog().debug("agent (" + info.getAgentId() + ")");
        }
        // Web service request
        if (request.getAttribute("EF_WEBSERVICE_REQUEST") != null) {
            setEnv("EF_WEBSERVICE_REQUEST", "true");
        }
        // Call service request
        if (request.getAttribute("EF_CALLSERVICE_REQUEST") != null) {
            setEnv("EF_CALLSERVICE_REQUEST", "true");
        }

        // The run-as user is exported only after the authorization check passes. Otherwise the
        // request goes on without it and a warning is logged.
        final String runAsUser = request.getParameter("EF_RUN_OS_ACTION_AS_USER");
        if (!Utils.isVoid(runAsUser)) {
            try {
                AuthorizationChecks.checkRunAsUserAuthorization(getUser());
                getLog().info("found EF_RUN_OS_ACTION_AS_USER (" + runAsUser + ")");
                setEnv("EF_RUN_OS_ACTION_AS_USER", runAsUser);
            } catch (UnauthorizedOperationException e) {
                getLog().warn("found EF_RUN_OS_ACTION_AS_USER (" + runAsUser + ") but user (" + ((getUser() != null) ? getUser().getUsername() : null) + ") is not authorized");
            }
        }

        // getSession(false) never creates a session, so EF_SESSION is set only for requests that
        // already have one.
        if (request.getSession(false) != null) {
            setEnv("EF_SESSION", request.getSession(false).getId());
        }

        // Browser detection is skipped for web service and scheduled requests.
        if (request.getAttribute("EF_WEBSERVICE_REQUEST") == null
                && request.getAttribute("EF_SCHEDULED_REQUEST") == null) {

            final BrowserInfo browserInfo = DetectBrowser.parse(request);

            setEnv("EF_BROWSER_NAME", browserInfo.name());
            setEnv("EF_BROWSER_VERSION", browserInfo.version());

        }
    }

    /**
     * A spooler named by EF_REUSE_SPOOLER that passes spoolerIsReuseable is reused. Its agent is
     * reset, and its TTL is reset unless EF_RESET_SPOOLER_TTL is "false" in any letter case.
     * Otherwise a new spooler is created when the service's TTL is zero or more. A negative TTL
     * leaves no spooler. Any chosen spooler gets ownership metadata and is saved back to the
     * repository.
     */
    private void setupSpooler(HttpServletRequest request, ServiceInfo serviceInfo) {
        // Reuse the spooler if requested.
        String reuse = request.getParameter("EF_REUSE_SPOOLER");
        if (getLog().isDebugEnabled()) {
            getLog().debug("found reuse parameter (" + reuse + ")");
        }
        Spooler spooler = null;
        if (!Utils.isVoid(reuse)) {
            Spooler reuseSpooler = spoolerRepository().getSpooler(reuse);
            if (spoolerIsReuseable(reuseSpooler)) {
                spooler = reuseSpooler;

                spooler.resetAgent(serviceInfo.getSpooler());

                // Reset Spooler TTL by default, when the spooler is reused.
                String resetTTL = request.getParameter("EF_RESET_SPOOLER_TTL");
                getLog().debug("EF_RESET_SPOOLER_TTL (" + resetTTL + ")");
                if (Utils.isVoid(resetTTL) || !resetTTL.equalsIgnoreCase("false")) {
                    spooler.resetTTL(serviceInfo.getSpooler());
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("Reset spooler (" + spooler.getURI() + ") settings with (" + serviceInfo.getSpooler() + ")");
                    }
                }

            } else {
                if (serviceInfo.getSpooler().timeToLive() >= 0) {
                    spooler = createSpooler(serviceInfo.getSpooler(), getUser());
                }
            }
        } else {
            if (serviceInfo.getSpooler().timeToLive() >= 0) {

                spooler = createSpooler(serviceInfo.getSpooler(), getUser());
            }
        }
        if (spooler != null) {
            setSpooler(spooler);
            setSpoolerMetadata(spooler);
            spoolerRepository().update(spooler);
        }
    }

    private Spooler createSpooler(SpoolerInfo spoolerInfo, User user) {
        final Spooler spooler = spoolerRepository().create(spoolerInfo, user);
        return spooler;
    }

    /**
     * Decides the OWNS_SPOOLER attribute. A spooler with no creator gets this service as creator
     * and is owned. A spooler created by this same service that still carries the upload marker is
     * also owned, and the marker is removed, so only the first such run claims it. Any other
     * spooler, such as one reused from another service, is not owned.
     */
    protected void setSpoolerMetadata(final Spooler spooler) {

        final Spooler.Metadata metadata = spooler.getMetadata("EF_CREATOR_SERVICE_URI");
        final String creatorServiceUri = (metadata != null) ? metadata.getValue() : null;

        if (Utils.isVoid(creatorServiceUri)) {
            // The service creates the spooler, so it owns the spooler.
            spooler.setMetadata("EF_CREATOR_SERVICE_URI", serviceInfo.getURI());

            setAttribute("OWNS_SPOOLER", "true");
        } else {
            if (creatorServiceUri.equals(serviceInfo.getURI())
                    && spooler.getMetadata("EF_UPLOAD_CREATED_SPOOLER") != null) {
                setAttribute("OWNS_SPOOLER", "true");

                // remove the upload marker metadata from the spooler.
                spooler.removeMetadata("EF_UPLOAD_CREATED_SPOOLER");
            } else {
                setAttribute("OWNS_SPOOLER", "false");
            }
        }

    }

    /**
     * Checks only the property name and ignores the option. Subclasses may override it to add
     * their own rules.
     */
    protected boolean isValid(String name, OptionInfo optionInfo) {
        return Utils.isValidPropertyName(name);
    }

    /**
     * Returns the first value, or null when the parameter is absent or has an empty array of
     * values.
     */
    protected String findValue(String name) {
        final String[] values = findValues(name);
        if (values != null && values.length > 0) {
            return values[0];
        }
        return null;
    }

    /**
     * Supplies every parameter name, which prefix options scan for matching names.
     */
    protected abstract Enumeration<String> findParameterNames();

    /**
     * Returns all values of one parameter, or null when it is absent. The null case triggers
     * default values.
     */
    protected abstract String[] findValues(String name);
}
