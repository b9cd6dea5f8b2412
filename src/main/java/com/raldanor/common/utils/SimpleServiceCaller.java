/*
 * Runs one service, found by service definition and URI, as a nested call inside the current
 * request, and keeps the resulting node and an HTTP status code for the caller. execute(Map) wraps
 * the context request with the service URI and parameters. execute(HttpServletRequest) checks the
 * call-depth and spooler-removal rules, saves the original request's attributes and the context
 * plugin paths, runs executeImpl, and restores them in a finally block. executeImpl tracks nesting
 * depth in a request attribute, calls RaldaNor, and for REST output mode transforms the result
 * into a DOM fragment.
 */
package com.raldanor.common.utils;

import static com.raldanor.common.context.ContextUtils.getContext;
import static com.raldanor.common.utils.Utils.getProperty;
import static com.raldanor.common.utils.Utils.locate;
import static com.raldanor.server.filter.FilterUtils.setPluginPath;
import static com.raldanor.server.utils.OutputUtils.defineResponseStatusCode;
import static com.raldanor.server.utils.OutputUtils.getAction;
import static com.raldanor.server.utils.OutputUtils.getOutputContentNode;
import static com.raldanor.server.utils.OutputUtils.getResultChildNode;
import static com.raldanor.server.utils.ServerUtils.getFileFromRequest;
import static com.raldanor.server.utils.ServerUtils.getTargetOutputMode;

import com.raldanor.common.RaldaNor;
import com.raldanor.common.service.ActionInfo;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.common.utils.xml.DocTransformer;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.EmbedHttpServletRequestWrapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

class SimpleServiceCaller implements ServiceCaller {

    /**
     * Property naming the nesting limit. getMaxCallDepth falls back to DEFAULT_MAX_CALL_DEPTH when
     * the property is absent or not an integer.
     */
    private static final String EF_MAX_CALL_DEPTH = "ef.max.call.depth";
    private static final String EF_SERVICE_EXECUTOR = "ef:service-executor";
    private static final String CALL_DEPTH_PROP = "call-depth";
    /**
     * Evaluates to "ef:service-executor-call-depth". This is the request attribute that holds the
     * current nesting depth.
     */
    private static final String CALL_DEPTH_ATTR = EF_SERVICE_EXECUTOR + "-" + CALL_DEPTH_PROP;
    private static final int DEFAULT_MAX_CALL_DEPTH = 5;

    /**
     * These names are skipped by backupAttributes, so restoreAttributes never writes them back.
     * Changes a nested call makes to them, including the depth counter, are kept afterwards.
     */
    static final HashSet<String> GLOBAL_SCOPE_ATTRIBUTES = new HashSet<String>() {
        {
            add(CALL_DEPTH_ATTR);
            add("EF_WEBSERVICE_REQUEST");
            add("EF_SCHEDULED_REQUEST");
            add("IS_ON_SPOOLER_REMOVAL");
            add("USED_LICENSE_ID");
        }
    };
    /**
     * These names are always put in the backup map, with null when the request lacks them. Each
     * call therefore writes them back afterwards, and restoreAttributes never warns about them.
     */
    private static final HashSet<String> LOCAL_SCOPE_ATTRIBUTES = new HashSet<String>() {
        {
            add("EF_SPOOLER_URI");
            add("EF_PLUGIN_PATH");
            add("add.profile");
            add("add.metadata");
        }
    };
    private final ServiceInfo serviceInfo;
    private Node result;
    /**
     * Stays SC_OK unless executeImpl reaches the REST branch, which is the only place it is
     * reassigned.
     */
    private int statusCode = HttpServletResponse.SC_OK;

    /**
     * Construction fails with IllegalArgumentException when the store has no such service, after
     * logging the message.
     */
    public SimpleServiceCaller(String sdf, String uri) {
        serviceInfo = locate(ServiceDefinitionStore.class).getService(sdf, uri);
        if (serviceInfo == null) {
            String message = new StringBuilder("The service with URI (")
                .append(uri)
                .append(") from sdf (")
                .append(sdf)
                .append(") doesn't exist.")
                .toString();
            getLog().error(message);
            throw new IllegalArgumentException(message);
        }
    }

    @Override
    public Node getResult() {
        return result;
    }

    void setResult(Node result) {
        this.result = result;
    }

    @Override
    public ServiceCaller execute(Map<String, String[]> parameters) {
        // The field is overwritten on every call. It becomes null when canExecute refuses the
        // call.
        result =
            execute(new EmbedHttpServletRequestWrapper(getContext().getRequest(), getUri(), parameters));
        return this;
    }

    String getUri() {
        return serviceInfo != null ? serviceInfo.getURI() : null;
    }

    ServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    Node execute(HttpServletRequest request) {

        if (serviceInfo != null) {
            HttpServletRequest origRequest = getContext().getRequest();
            if (canExecute(origRequest)) {
                // The backup is taken before add.profile and add.metadata are forced to FALSE.
                // Those two are local-scope names, so they get their previous value back
                // afterwards, or null if they were absent.
                Map<String, Object> backupAttributes = backupAttributes(origRequest);
                origRequest.setAttribute("add.profile", Boolean.FALSE);
                origRequest.setAttribute("add.metadata", Boolean.FALSE);
                // Both paths are read before setPluginPath(request) changes them. The finally
                // block puts them back even when the service throws.
                String callingPlugin = getContext().getCallingPluginPath();
                String pluginPath = getContext().getPluginPath();
                setPluginPath(request);
                try {
                    return executeImpl(request);
                } finally {
                    getContext().setCallingPluginPath(callingPlugin);
                    getContext().setPluginPath(pluginPath);
                    restoreAttributes(origRequest, backupAttributes);
                }
            }
        }
        return null;
    }

    final Node executeImpl(HttpServletRequest request) {
        request.setAttribute("EF_CALLSERVICE_REQUEST", Boolean.TRUE);

        // The depth is raised before the service runs and lowered in the finally block. This
        // returns it to its previous value on both normal exit and exception.
        incrementCallDepth(request);
        try {
            final String uri = getUri();
            Node resultNode = callRaldaNor(request);
            Node targetNode = getResultChildNode(resultNode);
            ActionInfo actionInfo = getAction(request, uri, targetNode);
            ActionInfo.OutputMode targetOutputMode = getTargetOutputMode(request, actionInfo);

            // Any mode other than REST returns the raw result and leaves statusCode unchanged.
            if (targetOutputMode != ActionInfo.OutputMode.REST) {
                return resultNode;
            }
            statusCode = defineResponseStatusCode(targetOutputMode, targetNode);

            Map<String, Object> params = new HashMap<>();
            params.put("transformer.request", request);
            params.put("transformer.response", getContext().getResponse());
            // The transform input is the output content under the result child. Its system id
            // comes from the request's file.
            params.put("transformer.doc.in", new DOMSource(getOutputContentNode(getResultChildNode(resultNode)), getFileFromRequest(request)));

            Properties preferredProperties = new Properties();
            // The serialization method comes from the action's output type. When no action was
            // found, "text/html" is used.
            preferredProperties.setProperty(OutputKeys.METHOD, XMLUtils.findMethod(actionInfo != null
                ? actionInfo.outputType() : "text/html"));
            params.put("transformer.preferred.out.props", preferredProperties);

            DocumentFragment resultFragment = locate(DocParser.class).newDocument().createDocumentFragment();
            DocTransformer docTransformer = locate(DocTransformer.class);
            // If the transform fails, the untransformed result is returned. statusCode has already
            // been set from the target node.
            try {
                docTransformer.multiTransform(resultNode, params, new DOMResult(resultFragment));
            } catch (Exception e) {
                getLog().error("Applying REST transformation", e);
                return resultNode;
            }
            return resultFragment;
        } finally {
            decrementCallDepth(request);
        }
    }

    Node callRaldaNor(HttpServletRequest httpServletRequest) {
        RaldaNor raldanor = locate(RaldaNor.class);
        Node resultNode;
        // In a scheduled context, execute is called with the request alone. Otherwise, process is
        // also given the context response.
        if (getContext().isScheduledContext()) {
            resultNode = raldanor.execute(getUri(), httpServletRequest);
        } else {
            resultNode = raldanor.process(getUri(), httpServletRequest, getContext().getResponse(), true);
        }
        return resultNode;
    }

    /**
     * Every backed-up entry is written back, including null values. Attributes a nested call added
     * that are not in the map stay on the request. A warning is logged only when a non-local
     * attribute now holds a different non-null value; for example, backup "a" and current "b"
     * warns, then resets the attribute to "a".
     */
    private static void restoreAttributes(HttpServletRequest request, Map<String, Object> backupAttributes) {
        for (Map.Entry<String, Object> entry : backupAttributes.entrySet()) {
            String name = entry.getKey();
            Object newValue = request.getAttribute(name);
            Object backupValue = entry.getValue();
            if (!LOCAL_SCOPE_ATTRIBUTES.contains(name)
                    && newValue != backupValue
                    && newValue != null
                    && !newValue.equals(backupValue)) {
                getLog().warn(new StringBuilder("Restoring ")
                    .append("request attribute (")
                    .append(name)
                    .append(") value (")
                    .append(newValue)
                    .append(")")
                    .append(" with backup value (")
                    .append(backupValue)
                    .append(").")
                    .toString());
            }
            request.setAttribute(name, backupValue);
        }
    }

    /**
     * Local-scope names are seeded with null first. Any real value found among the request's
     * attribute names then overwrites that null.
     */
    private static Map<String, Object> backupAttributes(HttpServletRequest request) {
        Map<String, Object> backupAttributes = new HashMap<>();
        for (String localScopeAttr : LOCAL_SCOPE_ATTRIBUTES) {
            backupAttributes.put(localScopeAttr, null);
        }
        List<String> attributeNames = Collections.list(request.getAttributeNames());
        for (String name : attributeNames) {
            if (!GLOBAL_SCOPE_ATTRIBUTES.contains(name)) {
                backupAttributes.put(name, request.getAttribute(name));
            }
        }
        return backupAttributes;
    }

    boolean canExecute(HttpServletRequest request) {
        String errMsg =  "";
        boolean canExecute = true;
        // findCallDepth also stores 0 when the attribute is missing. With the default limit of 5,
        // depths 0 to 4 pass and depth 5 is refused.
        canExecute &= findCallDepth(request) < getMaxCallDepth();
        if(!canExecute) {
            errMsg = new StringBuilder()
                .append("Call depth (")
                .append(findCallDepth(request))
                .append(") - Max call depth (")
                .append(getMaxCallDepth())
                .append(").")
                .append(" ")
                .toString();
        } else {
            // The attribute is read as a String. When it is absent, Boolean.valueOf(null) yields
            // false. During spooler removal, only services whose spooler timeToLive is negative
            // may run.
            boolean isOnSpoolerRemoval = Boolean.valueOf((String)request.getAttribute("IS_ON_SPOOLER_REMOVAL"));
            canExecute &= isOnSpoolerRemoval && serviceInfo.getSpooler().timeToLive() < 0
                    || !isOnSpoolerRemoval;
            if(!canExecute) {
                errMsg = new StringBuilder()
                    .append("Spoolers with TTL >= 0 are not allowed during spooler removal operation.")
                    .append(" ")
                    .toString();
            }
        }
        if(!canExecute) {
            getLog().error(new StringBuilder()
                .append("The service (")
                .append(getUri())
                .append(") cannot be executed.")
                .append(" ")
                .append(errMsg)
                .toString());
        }
        return canExecute;
    }

    private static int findCallDepth(HttpServletRequest request) {
        // Seeding 0 here matters because incrementCallDepth unboxes the attribute directly and
        // relies on it being set.
        Integer callDepth = (Integer)request.getAttribute(CALL_DEPTH_ATTR);
        if (callDepth == null) {
            callDepth = 0;
            request.setAttribute(CALL_DEPTH_ATTR, callDepth);
        }
        return callDepth;
    }

    private static int getMaxCallDepth() {
        try {
            // The default is passed as a string so that a missing property parses to 5.
            return Integer.parseInt(getProperty(EF_MAX_CALL_DEPTH, String.valueOf(DEFAULT_MAX_CALL_DEPTH)));
        } catch (NumberFormatException e) {
            return DEFAULT_MAX_CALL_DEPTH;
        }
    }

    private static void decrementCallDepth(HttpServletRequest request) {
        incrementCallDepth(request, -1);
    }

    private static void incrementCallDepth(HttpServletRequest request) {
        incrementCallDepth(request, 1);
    }

    /**
     * Shared by increment (+1) and decrement (-1). It reads, adjusts and stores the Integer
     * attribute on the given request.
     */
    private static void incrementCallDepth(HttpServletRequest request, int increment) {
        Integer callDepth = (Integer)request.getAttribute(CALL_DEPTH_ATTR);
        callDepth += increment;
        request.setAttribute(CALL_DEPTH_ATTR, callDepth);
    }

    private static Log getLog() {
        return LogFactory.getLog(SimpleServiceCaller.class);
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }
}
