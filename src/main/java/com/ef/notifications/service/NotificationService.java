/*
 * Runs a "create notification" service through the scriptlet environment and returns the service's
 * output as JSON. The public entry point looks up the service in a system XML file under EF_ROOT
 * and copies the caller's parameters into a builder. execute then runs the builder, turns reported
 * errors into NotificationServiceException, and reads the text of the ef:output element. It parses
 * that text with Jackson, giving an empty object when the text is void or not valid JSON.
 */
package com.ef.notifications.service;

import com.ef.EfUtils;
import com.ef.ServiceParametersBuilder;
import com.ef.XMLUtils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServiceDetails;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.w3c.dom.Element;

public class NotificationService
{
    /**
     * Used both to look up the service definition and to execute it.
     */
    private final ScriptletEnvironment raldanor;

    /**
     * Builds a new instance on every call; nothing is cached.
     */
    public static NotificationService getInstance (final ScriptletEnvironment pRaldanor)
    {
        return new NotificationService (pRaldanor);
    }

    private NotificationService (final ScriptletEnvironment pRaldanor)
    {
        this.raldanor = pRaldanor;
    }

    public JsonNode executeCreateNotification (final NotificationServiceParameters pParameters)
        throws NotificationServiceException
    {
        if (pParameters == null) {
            throw new NotificationServiceException ("Service parameters cannot be null");
        }

        final ServiceDetails _service = getCreateNotificationService ();
        // When the lookup returns null, an empty URI is passed on to execute.
        final String _serviceUri = _service != null ? _service.getUri() : "";
        final ServiceParametersBuilder _serviceParametersBuilder =
            ServiceParametersBuilder.newHashMap().putAll(pParameters.toMap());
        return execute (_serviceParametersBuilder, _serviceUri);
    }

    private JsonNode execute (final ServiceParametersBuilder pServiceParametersBuilder, final String pServiceUri)
        throws NotificationServiceException
    {
        // Calling service
        pServiceParametersBuilder.execute(this.raldanor, pServiceUri);
        // Checked before reading any output, so a failed call is reported with its EF error text.
        if (pServiceParametersBuilder.hasError())
        {
            throw new NotificationServiceException (String.format("Error executing service %s: %s",pServiceUri,pServiceParametersBuilder.getEFError()));
        }

        // Parsing result
        final Element _output =
            XMLUtils.getFirstElementByTagName (pServiceParametersBuilder.getOutput().getOwnerDocument(), "ef:output");
        if (_output == null)
        {
            throw new NotificationServiceException (String.format("Cannot find ef:output tag in output from service %s.",pServiceUri));
        }

        final String _result = _output.getTextContent();
        final ObjectMapper _objectMapper  = new ObjectMapper ();
        if (EfUtils.isVoid (_result)) {
            return _objectMapper.createObjectNode ();
        }
        try {
            return _objectMapper.readTree(_result);
        }
        catch (JsonProcessingException pJsonProcessingException) {
            return _objectMapper.createObjectNode ();
        }
    }

    private ServiceDetails getCreateNotificationService ()
    {
        final String _systemXmlFilePath = this.raldanor.getEnvironment().getProperty ("EF_ROOT") + "/plugins/notifications/lib/xml/notification.system.xml";
        // The selector picks the create entry of notification.system in that file.
        return raldanor.getService (_systemXmlFilePath,"//notification.system/create");
    }
}
