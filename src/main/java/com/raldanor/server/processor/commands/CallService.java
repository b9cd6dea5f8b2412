/*
 * Replaces each ef:call-service tag in the document with the outcome of a service call the tag
 * describes. CallServiceInfo parses the tag and user into an SDF, a URI, an option map and a
 * trigger list. With no triggers, the service runs at once through a ServiceCaller and the tag is
 * replaced by the children of the result. Otherwise one call is scheduled per trigger and the tag
 * becomes a comment. When the tag asks to reuse a spooler, spooler parameters from the request are
 * added to the options first. The four caught exception types turn the tag into an ErrorService
 * node.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.common.User;
import com.raldanor.common.service.ErrorService;
import com.raldanor.common.utils.ServiceCaller;
import com.raldanor.common.utils.ServiceCallerFactory;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.scheduler.InvalidTriggerExcepion;
import com.raldanor.scheduler.ServiceScheduleException;
import com.raldanor.scheduler.ServiceScheduler;
import com.raldanor.scheduler.Trigger;
import com.raldanor.server.processor.AbstractCommand;
import com.raldanor.server.services.CallServiceInfo;
import com.raldanor.server.services.CallServiceInfoException;
import com.raldanor.server.services.ServiceNotFoundException;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CallService extends AbstractCommand {

    /**
     * Qualified tag name matched by getTags; each match is processed and replaced in document
     * order.
     */
    private static final String EF_CALL_SERVICE = "ef:call-service";

    @Override
    public Document execute(final Document document, Map<String, Object> environment) {

        final List<Element> postProcTags = getTags(document, EF_CALL_SERVICE);

        for (Element postProcTag : postProcTags) {
            //estrarre lo user per calcolare la sdf utilizzabile da un dato utente
            final User user = getUser(environment);
            try
            {
                CallServiceInfo callService = new CallServiceInfo(postProcTag, user);
                String serviceSdf = callService.getServiceSdf();
                String serviceUri = callService.getServiceUri();
                Map<String, String[]> params = callService.getOptions();

                // Add some extra parameters for reusing spooler (if any)
                if (callService.isReuseSpooler()) {
                    // The map returned by getOptions is modified in place. The added entries
                    // therefore travel with both the immediate call and every scheduled trigger
                    // below.
                    addReuseSpoolerParams(params, environment);
                }
                List<Trigger> triggers = callService.getTriggers();
                getLog().debug("Found (" + triggers.size() + ") service triggers");
                if (triggers.isEmpty()) {
                    ServiceCaller serviceCaller = ServiceCallerFactory.newCaller(serviceSdf, serviceUri);
                    // The call runs synchronously, and the tag is replaced by the children of the
                    // returned result rather than by the result node itself.
                    XMLUtils.replaceNodeWithResultChildren(postProcTag, serviceCaller.execute(params).getResult());
                    getLog().debug("Execution of (" + serviceUri + ") returned HTTP Status Code (" + serviceCaller.getStatusCode() + ")");
                    // Unless the tag ignores errors, the service's status code becomes the HTTP
                    // status. With several such tags, each setStatus overwrites the previous one,
                    // so the last tag processed decides the response status.
                    if (!callService.ignoreErrors()) {
                        final HttpServletResponse response = (HttpServletResponse) environment.get("response");
                        if (response != null) {
                            response.setStatus(serviceCaller.getStatusCode());
                        }
                    }

                } else {
                    StringBuilder sb = new StringBuilder();
                    // Each trigger schedules its own call with the same params and user. The tag
                    // becomes a comment listing every group.id, e.g. "Service (u) scheduled with
                    // triggers ( RaldaNor.t1 RaldaNor.t2 )."
                    for (Trigger trigger : triggers) {
                        // The scheduler is located per trigger. If one schedule call throws,
                        // triggers already scheduled in this loop stay scheduled while the tag
                        // becomes an error node.
                        Utils.locate(ServiceScheduler.class).schedule(serviceSdf, serviceUri, params, user, trigger);
                        sb.append(trigger.getGroup() + "." + trigger.getId() + " ");
                    }
                    XMLUtils.replaceNodeWithNode(postProcTag,
                            XMLUtils.createCommentNode("Service (" + serviceUri + ") scheduled with triggers ( " + sb.toString() + ").\n"));
                }
            } catch (ServiceNotFoundException | InvalidTriggerExcepion | ServiceScheduleException | CallServiceInfoException ex) {
                getLog().error(ex.getMessage());
                ErrorService errorService = new ErrorService(ex.getMessage(), null);
                XMLUtils.replaceNodeWithNode(postProcTag, errorService.toNode());
            }
        }

        return document;
    }

    /**
     * Copies the EF_SPOOLER_URI request attribute into EF_REUSE_SPOOLER and sets
     * EF_RESET_SPOOLER_TTL to "false". Each is added only when the tag's options lack it, so
     * values given on the tag win. Without a request or that attribute, params is left untouched.
     */
    private static void addReuseSpoolerParams(Map<String,String[]> params, Map<String, Object> environment) {
        HttpServletRequest request = (HttpServletRequest) environment.get("request");
        if ( request != null ) {
            String spoolerURI = (String)request.getAttribute("EF_SPOOLER_URI");
            if (spoolerURI != null) {
                if ( !params.containsKey("EF_REUSE_SPOOLER") ) params.put("EF_REUSE_SPOOLER", new String[] { spoolerURI });
                if ( !params.containsKey("EF_RESET_SPOOLER_TTL") ) params.put("EF_RESET_SPOOLER_TTL", new String[]{ "false" });
            }
        }
    }

    @Override
    public boolean requireClientSession() {
        // This command declares that it needs a client session, unlike DestroySpooler.
        return true;
    }
}
