package com.ef.interactive.utils;

import com.ef.EFError;
import com.ef.EfUtils;
import com.ef.ServiceParametersBuilder;
import com.ef.XMLUtils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServiceDetails;
import com.raldanor.common.utils.log.Log;

import java.util.Properties;

import org.w3c.dom.Element;

public class Utils {

    public static final String INTERACTIVE_SESSION_TYPE = "INTERACTIVE_SESSION_TYPE";
    public static final String INTERACTIVE_SESSION_STATUS = "INTERACTIVE_SESSION_STATUS";
    public static final String INTERACTIVE_SESSION_OS = "INTERACTIVE_SESSION_OS";
    public static final String INTERACTIVE_SESSION_SUBMIT_OPTS = "INTERACTIVE_SESSION_SUBMIT_OPTS";

    public static final String INTERACTIVE_SESSION_JOBMANAGER = "INTERACTIVE_SESSION_JOBMANAGER";
    public static final String INTERACTIVE_SESSION_DELEGATE = "INTERACTIVE_SESSION_DELEGATE";

    public static final String DEPRECATED_INTERACTIVE_SESSION_STARTING_HOOK_READY = "INTERACTIVE_SESSION_STARTING_HOOK_READY";

    public static final String INTERACTIVE_SESSION_STARTING_HOOK_STATUS = "INTERACTIVE_SESSION_STARTING_HOOK_STATUS";

    public static final String INTERACTIVE_SESSION_STARTING_HOOK_CONFIGURED = "INTERACTIVE_SESSION_STARTING_HOOK_CONFIGURED";

    public static final String INTERACTIVE_SESSION_CLOSING_HOOK_STATUS = "INTERACTIVE_SESSION_CLOSING_HOOK_STATUS";

    public static final String INTERACTIVE_SESSION_CLOSING_HOOK_CONFIGURED = "INTERACTIVE_SESSION_CLOSING_HOOK_CONFIGURED";

    public static final String PRE_SUBMIT_HOOK_ADDITIONAL_SUBMITOPTS = "SESSION_INTERACTIVE_ADDITIONAL_SUBMITOPTS";

    private Utils() {
    }

    public static final String SESSION_URI_PARAM = "sessionUri";
    public static final String HOOK_SCRIPT_PARAM = "hookScript";

    /**
     * Execute the specified service and check for execution errors and the presence of a specific tag.
     */
    public static Element execute(ScriptletEnvironment raldanor, ServiceDetails service,
            String resultTag, ServiceParametersBuilder builder) throws ExecuteException, TagNotFoundException {
        builder.execute(raldanor, service.getUri());

        // Errors are checked before looking for the result tag. A failed run is reported as
        // ExecuteException even if its output happens to contain the tag.
        if (builder.hasError()) {
            EFError efError = builder.getEFError();
            getLog(raldanor).error(String.format(
                    "An error occurred executing service (%s). Error: %s ",
                    service.getUri(), efError));
            throw new ExecuteException((Element) builder.getOutput(), efError.toString());
        }

        // The search covers the whole owner document of the output, not just the output element.
        // The first match in document order is returned.
        Element result = XMLUtils.getFirstElementByTagName(builder.getOutput().getOwnerDocument(), resultTag);

        if (result == null) {
            String message = String.format("Cannot find (%s) tag in output from service (%s).",
                    resultTag, service.getUri());
            // Logged at debug only; the caller gets the tag name and the raw output in the
            // exception.
            getLog(raldanor).debug(message);
            throw new TagNotFoundException(resultTag, builder.getOutput());
        }

        return result;
    }

    private static Log getLog(ScriptletEnvironment raldanor) {
        return raldanor.getLog(Utils.class.getName());
    }

    /**
     * Look for the following "hierarchy" of configuration properties and return
     * the first one found.
     *
     * <ul>
     * <li>Look for parameter {@code name}.</li>
     * <li>Look for parameter
     * {@code "INTERACTIVE_DEFAULT_"} + "KEYPARAMS(i=0,i++,i<keyParams.length).toUpperCase()+"_"+name.toUpperCase()}.
     * That means that, for example, if {@code name == "SESSION_INTERACTIVE_XDASPECT"},
     * {@code keyParams = {"jobmanager", "mysql", "SSH"}}, the following parameters will be checked (in order
     * and stopping at the first found) :
     * <ol>
     * <li>{@code INTERACTIVE_DEFAULT_JOBMANAGER_MYSQL_SSH_SESSION_INTERACTIVE_XDASPECT}</li>
     * <li>{@code INTERACTIVE_DEFAULT_JOBMANAGER_MYSQL_SESSION_INTERACTIVE_XDASPECT}</li>
     * <li>{@code INTERACTIVE_DEFAULT_JOBMANAGER_SESSION_INTERACTIVE_XDASPECT}</li>
     * <li>{@code INTERACTIVE_DEFAULT_SESSION_INTERACTIVE_XDASPECT}</li>
     * </ol>
     * </li>
     * </ul>
     */
    public static String getDefaults(Properties env, String name, String... keyParams) {
        // Name in upper case
        String upperName = name.toUpperCase();

        // Start with service parameter
        String value = env.getProperty(name);
        // Otherwise, use defaults
        if (EfUtils.isVoid(value)) {
            // "Iterate" over keyParams
            for (int max = keyParams.length; max >= 0; max--) {
                // Keys are tried from most to least specific: max starts at keyParams.length and
                // ends at 0, where only "INTERACTIVE_DEFAULT_" plus the name is left. With name
                // "x" and keyParams {"a", "b"}, the order is INTERACTIVE_DEFAULT_A_B_X,
                // INTERACTIVE_DEFAULT_A_X, INTERACTIVE_DEFAULT_X.
                StringBuilder key = new StringBuilder();
                key.append("INTERACTIVE_DEFAULT_");
                for (int i = 0; i < max; i++) {
                    String keyParam = keyParams[i];
                    // The first pass reads every key param, so a void one throws before any
                    // default is looked up. This check is only reached when the parameter itself
                    // was not set.
                    if (EfUtils.isVoid(keyParam)) {
                        throw new IllegalArgumentException(
                                "Key params to get defaults cannot be void. Please double check \"INTERACTIVE_DEFAULT_*\" configuration parameters.");
                    }
                    key.append(keyParam.toUpperCase());
                    key.append("_");
                }
                // Only the default keys use the upper-cased name; the direct lookup above uses the
                // name as given.
                key.append(upperName);
                // A void value counts as not set, so the search moves on to the next, shorter key.
                value = env.getProperty(key.toString());
                if (!EfUtils.isVoid(value)) {
                    return value;
                }
            }
        } else {
            // If a value is found immediately, it is already OK so return it
            return value;
        }
        // Reached when neither the parameter nor any default key holds a value.
        return null;
    }

    /**
     * Get the selected jobmanager's service with the given id, preferring the OS specific integration.
     */
    public static ServiceDetails getJobManagerService(ScriptletEnvironment raldanor, String jobmanager,
            String os, String serviceId) {
        // All three values go into file and URI paths, so a void one is rejected before anything
        // is built.
        if (EfUtils.isVoid(jobmanager)) {
            throw new IllegalArgumentException("Null jobmanager");
        }
        if (EfUtils.isVoid(os)) {
            throw new IllegalArgumentException("Null os");
        }
        if (EfUtils.isVoid(serviceId)) {
            throw new IllegalArgumentException("Null serviceId");
        }
        String efRoot = raldanor.getEnvironment().getProperty("EF_ROOT");
        // First, look for OS specific integration
        String agent = "interactive." + jobmanager + "." + os;
        String sdf = efRoot + "/plugins/" + jobmanager + "/interactive/services/" + agent + ".xml";

        // If there is not, use standard
        if (!raldanor.checkSDF(sdf)) {
            raldanor.getLog("interactive").debug("OS specific SDF not found");
            agent = "interactive." + jobmanager;
            sdf = efRoot + "/plugins/" + jobmanager + "/interactive/services/" + agent + ".xml";
        }
        // Create URI
        String uri = "//" + agent + "/" + serviceId;
        // Service details
        ServiceDetails service = raldanor.getService(sdf, uri);
        return service;

    }

    /**
     * Get the selected delegate's service with the given id.
     */
    public static ServiceDetails getDelegateService(ScriptletEnvironment raldanor, String delegate, String serviceId) {
        if (EfUtils.isVoid(delegate)) {
            throw new IllegalArgumentException("Null delegate");
        }
        if (EfUtils.isVoid(serviceId)) {
            throw new IllegalArgumentException("Null serviceId");
        }
        String efRoot = raldanor.getEnvironment().getProperty("EF_ROOT");
        String agent = "interactive." + delegate;
        // Unlike the jobmanager lookup, there is no OS-specific file to try first.
        String sdf = efRoot + "/plugins/" + delegate + "/interactive/services/" + agent + ".xml";

        // Create URI
        String uri = "//" + agent + "/" + serviceId;
        // Service details
        ServiceDetails service = raldanor.getService(sdf, uri);
        return service;

    }

    /**
     * Get one of the interactive.session.* services.
     */
    public static ServiceDetails getInteractiveSessionService(ScriptletEnvironment raldanor, String serviceId) {
        String sdf = raldanor.getEnvironment().getProperty("EF_ROOT") + "/plugins/interactive/lib/xml/interactive.session.services.xml";
        ServiceDetails service = raldanor.getService(sdf, "//interactive.session.services/" + serviceId);
        return service;
    }

    /**
     * Get one of the com.raldanor.interactive services.
     */
    public static ServiceDetails getInteractiveService(ScriptletEnvironment raldanor, String serviceId) {
        String sdf = raldanor.getEnvironment().getProperty("EF_ROOT") + "/plugins/interactive/WEBAPP/lib/xml/com.raldanor.interactive.xml";
        ServiceDetails service = raldanor.getService(sdf, "//com.raldanor.interactive/" + serviceId);
        return service;
    }

}
