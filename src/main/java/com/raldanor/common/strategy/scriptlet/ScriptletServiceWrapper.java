/*
 * Adapts a scriptlet run to the Service interface: almost every call is delegated to a wrapped
 * service, and the scriptlet's outcome becomes either a DOM node or a text process fed to that
 * service. update reads a ScriptletProcess. A node result is kept under an ef:output root, and any
 * other non-empty value becomes output with exit code 0. A streaming process is handed over as is,
 * and no output gives an error text with code 1. Errors are mapped the same way, with the exit
 * status read from the error's text. toNode then prefers the kept node over the wrapped service's
 * own.
 */
package com.raldanor.common.strategy.scriptlet;

import com.raldanor.common.User;
import com.raldanor.common.io.AgentProcess;
import com.raldanor.common.service.Service;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.timing.Traced;

import java.io.IOException;
import java.util.Properties;

import org.apache.bsf.engines.xslt.XSLTResultNode;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class ScriptletServiceWrapper implements Service {

    /**
     * Marker searched in a Java error's text; the text after it, up to the next newline, becomes
     * the message.
     */
    private static final String TARGET_EXCEPTION = "Target exception: ";

    private static final String BSF_EXCEPTION = "org.apache.bsf.BSFException: ";

    /**
     * Marks a scriptlet that exited; its status is read between "<" and the next ">", so
     * "ScriptletExited: status<3>" gives 3.
     */
    private static final String SCRIPTLET_EXITED_STATUS = "ScriptletExited: status<";

    /**
     * The root element of the response of the scriptlet. It is the element
     * created to wrap the response of the scriptlet.
     */
    static final String EF_OUTPUT = "ef:output";

    private final Service service;

    /**
     * Set by update from a node result or an EFErrorException; while null, toNode falls back to
     * the wrapped service.
     */
    private Node node;

    ScriptletServiceWrapper(Service service) {

        if (service == null) {
            throw new IllegalArgumentException("Null service");
        }

        this.service = service;
        // Delimiters are switched off on the wrapped service here, and the setters below ignore
        // later requests, so they stay off.
        service.setWantsEndDelimiter(false);
        service.setWantsStartDelimiter(false);

    }

    public String URI() {
        return service.URI();
    }

    public Object getAttribute(String name) {
        return service.getAttribute(name);
    }

    public Properties getEnv() {
        return service.getEnv();
    }

    public String getProperty(String name) {
        return service.getProperty(name);
    }

    public Spooler getSpooler() {
        return service.getSpooler();
    }

    public User getUser() {
        return service.getUser();
    }

    public boolean hasAttribute(String name) {
        return service.hasAttribute(name);
    }

    public boolean hasErrors() {
        return service.hasErrors();
    }

    @Override
    public String getErrorMessage() {
        return service.getErrorMessage();
    }

    public boolean isReuseable() {
        return service.isReuseable();
    }

    public void removeAttribute(String name) {
        service.removeAttribute(name);
    }

    public void setAttribute(String name, Object value) {
        service.setAttribute(name, value);
    }

    public void setEnv(String name, String value) {
        service.setEnv(name, value);
    }

    public void setReuseable(boolean isReuseable) {
        service.setReuseable(isReuseable);
    }

    /**
     * Ignored so the delimiter setting made in the constructor is kept.
     */
    public void setWantsEndDelimiter(boolean isWanted) {
    }

    public void setWantsStartDelimiter(boolean isWanted) {
    }

    public boolean wantsEndDelimiter() {
        return false;
    }

    public boolean wantsStartDelimiter() {
        return false;
    }

    public Node toNode() {
        Node toReturn = node;
        if (node == null) {
            // if the scriptlet did not return a node, then return the
            // wrapped node:
            toReturn = service.toNode();
        }
        return toReturn;
    }

    /**
     * Only a ScriptletProcess is handled; any other process is dropped without reaching the
     * wrapped service. The finally block destroys sp on every path, including errors.
     */
    public void update(Process process) {
        if (process instanceof ScriptletProcess) {
            ScriptletProcess sp = (ScriptletProcess) process;

            // The COMMAND_TYPE property gives the language, used both for the emptiness test and
            // for error extraction.
            String language = service.getProperty("COMMAND_TYPE");
            try {

                Object theResult = sp.getResult();

                // Emptiness is judged per language by ScriptletUtils, not only by Java null.
                if (!ScriptletUtils.isNull(theResult, ScriptletUtils.getLanguage(language))) {
                    getlog().debug("scriptlet process returned result (" + theResult + ") - class (" + theResult.getClass().getName() + ")");
                    if (isNode(theResult)) {
                        node = unwrap(theResult);
                    } else {
                        // If the scriptlet returned a non-empty value no Node,
                        // we consider it the output of the scriptlet and we add
                        // return code 0
                        service.update(createStringProcess(theResult.toString(), 0));
                    }
                } else if (sp.isStreaming()) {
                    getlog().debug("scriptlet process is streaming output on stdout and stderr");

                    // The process itself is passed on so the service can read its output streams.
                    service.update(process);

                    getlog().debug("delegated streaming process to service");
                } else {

                    // If the scriptlet returned an empty value no Node,
                    // we consider it an error and we add return code 1
                    service.update(createStringProcess("Did not receive output from Scriptlet URI (" + service.URI() + ")", 1));
                }
            } catch (ScriptletError se) {
                if (se.getCause() instanceof EFErrorException) {
                    // The error element replaces the node, so toNode returns it instead of the
                    // service's output.
                    node = ((EFErrorException) se.getCause()).toEFError();
                } else if (scriptletExited(se)) {
                    String message = "";
                    if (sp.isStreaming()) {
                        // if here, scriptlet has the streaming option and has
                        // exited. We must get the rest of its output

                        try {

                            // A streaming scriptlet's message is whatever remains on its error
                            // stream.
                            message = IOUtils.toString(sp.getErrorStream());

                        } catch (IOException e) {

                            // fall back to the message of the error

                            message = extractErrorFrom(se, language);
                        }

                    } else {
                        message = extractErrorFrom(se, language);
                    }
                    // The exit code comes from the error text, so "...ScriptletExited:
                    // status<2>..." reports 2 with the message above.
                    service.update(createStringProcess(message, Integer.parseInt(substring(Utils.asString(se), SCRIPTLET_EXITED_STATUS, ">"))));
                } else {
                    // Any other error is reported with exit code 1.
                    service.update(createStringProcess(extractErrorFrom(se, language), 1));
                }
            } finally {
                sp.destroy();
            }

        }
    }

    /**
     * For Java the full string form of the error is searched, and the target-exception marker is
     * checked first, so it wins when both markers appear. With "Target exception: boom\n" the
     * result is "boom". Other languages return the error's plain message.
     */
    private String extractErrorFrom(ScriptletError error, String language) {
        if (ScriptletUtils.getLanguage(language).equals("java")) {
            String errorAsString = Utils.asString(error);
            if (errorAsString.contains(TARGET_EXCEPTION)) {
                // take the error of the target exception
                return substring(errorAsString, TARGET_EXCEPTION, "\n");
            } else if (errorAsString.contains(BSF_EXCEPTION)) {
                return substring(errorAsString, BSF_EXCEPTION, "\n");
            } else {
                return errorAsString;
            }
        }
        return error.getMessage();

    }

    /**
     * Returns the text between the first occurrence of start and the first occurrence of end found
     * from start's position onward; for "x status<5>" with markers "status<" and ">", that is "5".
     */
    private String substring(String string, String start, String end) {
        int index = string.indexOf(start);
        return string.substring(index + start.length(), string.indexOf(end, index));
    }

    private boolean scriptletExited(ScriptletError error) {
        return Utils.asString(error).contains(SCRIPTLET_EXITED_STATUS);
    }

    private boolean isNode(Object theResult) {
        if (theResult instanceof Node || theResult instanceof XSLTResultNode) {
            return true;
        }

        return false;
    }

    @Traced
    private Node unwrap(Object theResult) {
        Node node = null;

        // A plain Node is used directly, while an XSLTResultNode supplies its inner node.
        if (theResult instanceof Node) {
            node = (Node) theResult;
        } else if (theResult instanceof XSLTResultNode) {
            XSLTResultNode xrn = (XSLTResultNode) theResult;
            node = xrn.getNode();
        }

        return getRealNode(node);
    }

    private Node getRealNode(Node node) {
        Node realNode = node;

        if (realNode != null) {

            // A Document is replaced by its root element; a document without one leads to null
            // being returned.
            if (realNode.getNodeType() == Node.DOCUMENT_NODE) {
                realNode = ((Document) realNode).getDocumentElement();
            }

            if (realNode != null) {
                // The wrapping acts on the owner document's root, whichever node was passed in.
                Document doc = realNode.getOwnerDocument();

                Node root = doc.getDocumentElement();

                // If the root is not ef:output, it is moved under a new ef:output element, which
                // becomes the document element and is returned. A root already named ef:output is
                // left alone, and the node itself is returned.
                if (!EF_OUTPUT.equals(root.getNodeName())) {
                    Element newDocumentElement = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_OUTPUT);
                    doc.removeChild(root);
                    doc.appendChild(newDocumentElement);

                    newDocumentElement.appendChild(root);

                    realNode = newDocumentElement;
                }
            }
        }

        return realNode;
    }

    @Traced
    private Process createStringProcess(String message, int exitCode) {
        // A newline is appended to the message, and the exit code becomes the status of the
        // process given to the wrapped service.
        return new AgentProcess(message + '\n', exitCode);
    }

    private Log getlog() {
        // The logger is looked up again on each call rather than held in a field.
        return LogFactory.getLog(getClass());
    }

}
