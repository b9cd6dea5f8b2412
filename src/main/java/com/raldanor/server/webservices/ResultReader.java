/*
 * Turns a parsed server response into exceptions. Callers may pass any node of the response; each
 * check looks up elements by tag name across that node's whole owning document and uses only the
 * first match. isAuthenticated combines the ef:error and ef:login checks,
 * throwEFInternalExceptionIfNeeded looks only at ef:error, and
 * throwEFInternalExceptionIfOutputExitCodeIsNotZero judges the exit code carried by the first
 * ef:output element. The methods keep no state beyond constant tag names, so they can be called in
 * any order, and each returns normally only when it finds nothing wrong.
 */
package com.raldanor.server.webservices;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.utils.OutputUtils;

import org.apache.axis.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers that inspect an RaldaNor response document and turn an ef:error, an ef:login or
 * a non-zero ef:output exit code into an exception.
 */
final class ResultReader {

    /**
     * getElementsByTagName matches these names literally, prefix included, so an element that uses
     * another prefix is not found.
     */
    private static final String EF_OUTPUT = "ef:output";
    private static final String EF_ERROR = "ef:error";
    private static final String EF_LOGIN = "ef:login";

    private ResultReader() {
    }

    /**
     * Errors are checked before the login element, so an ef:error always takes precedence. An
     * authentication error or a bare ef:login gives InvalidCredentials, and any other error gives
     * RaldaNorInternalException. The method returns normally only when neither element is
     * present.
     */
    static void isAuthenticated(final Node node, final Credentials[] credentials)
            throws RaldaNorInternalException, InvalidCredentials {

        // Without this check, parseErrors would return null for a null node and
        // containsLoginInformation would then dereference it.
        if (node == null) {
            throw new RaldaNorInternalException(
                    "RaldaNor returned a null XML Document");
        }

        // Only the first ef:error in document order is examined, and any later ones are ignored.
        final RaldaNorError EFError = parseErrors(node);

        if (EFError == null) {
            // EF returned no errors
            if (ResultReader.containsLoginInformation(node)) {
                // An ef:login with no ef:error means the server is asking for a login, so the
                // credentials the caller supplied are reported as invalid.
                throw new InvalidCredentials("Login is required", credentials);
            }
        } else {
            // EF returned errors
            if (EFError.isAuthenticationError()) {
                throw new InvalidCredentials(EFError.message(), credentials);
            } else {
                // The message joins title and message with a colon, so a title "Parse" and a
                // message "bad option" give "Parse:bad option". The serialized error document
                // travels as the second argument.
                throw new RaldaNorInternalException(EFError.title() + ":"
                        + EFError.message(),
                        XMLUtils.DocumentToString(EFError.document()));
            }
        }
    }

    /**
     * Returns true as soon as any ef:login exists anywhere in the owning document, including
     * outside the subtree under node.
     */
    private static boolean containsLoginInformation(final Node node)
            throws RaldaNorInternalException {
        // The search covers the whole owning document, not just the subtree under node.
        final Document doc = node instanceof Document ? (Document) node : node.getOwnerDocument();

        if (doc != null) {
            final NodeList list = doc.getElementsByTagName(EF_LOGIN);
            if (list.getLength() > 0) {
                // The guard skips serializing the element when debug logging is off.
                if (getLog().isDebugEnabled()) {
                    getLog().debug(
                            "Login element: \n"
                                    + XMLUtils.ElementToString((Element) list
                                            .item(0)));
                }
                return true;
            }
        }
        return false;
    }

    private static RaldaNorError parseErrors(final Node node)
            throws RaldaNorInternalException {

        if (node != null) {
            // A Document passed in directly is searched itself, because getOwnerDocument returns
            // null for a Document.
            final NodeList nl = (node instanceof Document ? (Document) node
                    : node.getOwnerDocument()).getElementsByTagName(EF_ERROR);

            if (nl.getLength() > 0) {

                final Element element = (Element) nl.item(0);
                if (getLog().isDebugEnabled()) {
                    getLog().debug(
                            "Error element: \n"
                                    + XMLUtils.ElementToString(element));
                }

                // Only the first ef:error element is wrapped; its title, message and document are
                // read from this wrapper by the callers.
                return new RaldaNorError(element);
            }
        }

        return null;
    }

    /**
     * Checks only for ef:error and ignores ef:login. A null node returns normally, because
     * parseErrors returns null for it.
     */
    static void throwEFInternalExceptionIfNeeded(final Node node)
            throws RaldaNorInternalException {
        final RaldaNorError error = parseErrors(node);
        if (error != null) {
            throw new RaldaNorInternalException(error.title() + ":"
                    + error.message(),
                    XMLUtils.DocumentToString(error.document()));
        }
    }

    static void throwEFInternalExceptionIfOutputExitCodeIsNotZero(
            final Node node) throws RaldaNorInternalException {

        // A null node, or a document without ef:output, returns normally, so a missing output
        // element counts as success.
        if (node != null) {
            final NodeList nl = (node instanceof Document ? (Document) node
                    : node.getOwnerDocument()).getElementsByTagName(EF_OUTPUT);

            if (nl.getLength() > 0) {
                final Element element = (Element) nl.item(0);

                if (getLog().isDebugEnabled()) {
                    getLog().debug(
                            "Output element: \n"
                                    + XMLUtils.ElementToString(element));
                }

                final int effectiveExitCode = OutputUtils
                        .decodeExitCode(element);

                // 0 passes, while 1 and -1 get fixed messages. Any other value, for example 3,
                // gives "Application exit code '3' is not zero". Every failure carries the
                // serialized output element.
                switch (effectiveExitCode) {
                case 0:
                    break;

                case 1:
                    throw new RaldaNorInternalException(
                            "Internal Server Error",
                            XMLUtils.ElementToString(element));

                case -1:
                    throw new RaldaNorInternalException("Not logged in",
                            XMLUtils.ElementToString(element));

                default:
                    throw new RaldaNorInternalException(String.format(
                            "Application exit code '%d' is not zero",
                            effectiveExitCode),
                            XMLUtils.ElementToString(element));
                }
            }
        }
    }

    /**
     * The logger is looked up through LogFactory on every call rather than kept in a field.
     */
    private static Log getLog() {
        return LogFactory.getLog(ResultReader.class);
    }
}
