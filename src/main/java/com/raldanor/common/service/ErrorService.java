package com.raldanor.common.service;

import com.raldanor.common.utils.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Error representation of any service exception
 */
public class ErrorService
        extends
            BaseService
{


    //
    // -------------------------------------------------------- Constructor
    //
    /**
     * Creates a new instance of the service that returns an xml error message
     *
     * @param message
     *            the error message, written as character data
     * @param errorType
     *            the type of the error at hand
     * @param outputType
     *            the mime type of the outcome of the service, if it is null
     *            then text/xml is the one applied
     * @param errorNumber
     *            the error identifier to be attached
     * @param service
     *            the service from which to inherit contextual information at
     *            time of error creation
     */
    public ErrorService(String message, String title, String errorType, String outputType, String errorNumber,
                        Service service) {
        // Error services get no spooler repository.
        super(null);

        this.message = message;
        this.title = title;
        type = errorType;
        this.errorNumber = errorNumber;

        // A null output type means text/xml.
        action().setOutputType((outputType != null) ? outputType : "text/xml");

        setError(true);

        stdoutBuffer = new StringBuilder("E");

        // Without a source service, URI, user and spooler stay unset.
        if (service != null) {
            copyAttributesFrom(service);
            setURI(service.URI());
            setUser(service.getUser());
            setSpooler(service.getSpooler());
        }

        setCode(1);
    }
    
    /**
     * Builds an error with no type, number or context, and text/xml output.
     */
    public ErrorService(String message, String title) {
    	this(message, title, null, null, null, null);
    }

    /**
     * Provides the service message representation
     *
     * @return the string representation
     */
    public String toString() {
        return "ErrorService";
    }

    /**
     * Provides the node representation of the message
     *
     * @return a node representation
     */
    public Node toNode() {
        // An empty type becomes "service" and an empty title becomes "Internal Error". Only a null
        // message is replaced, so an empty message is kept. error-number is left out when empty.
        Document document = getParser().newDocument();

        // creates the root element
        Element error = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:error");
        document.appendChild(error);

        String myType = Utils.isVoid(type) ? "service" : type;
        error.setAttribute("type", myType);
        error.setAttribute("exit-code", String.valueOf(exitCode()));

        Element elem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:title");
        String myTitle = Utils.isVoid(title) ? "Internal Error" : title;
        elem.appendChild(document.createTextNode(myTitle));
        error.appendChild(elem);

        elem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:message");
        String myMessage = message != null ? message : "Internal Error";
        elem.appendChild(document.createCDATASection(myMessage));
        error.appendChild(elem);

        if (!Utils.isVoid(errorNumber)) {
            elem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:error-number");
            elem.appendChild(document.createTextNode(errorNumber));
            error.appendChild(elem);
        }

        return error;
    }

    // -------------------------------------------------------- Private attributes
    private final String message;
    private final String title;
    private final String type;
    private final String errorNumber;
} // End class ErrorService
