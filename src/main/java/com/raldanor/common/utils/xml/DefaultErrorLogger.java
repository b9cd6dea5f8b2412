/*
 * Logs XML parse and XSLT transform problems with a location prefix and decides whether processing
 * continues. Warnings are only logged, while errors and fatal errors are logged and then rethrown
 * so the parse or transform stops. getLocationMessage walks the exception's cause chain to find
 * the innermost location and prefixes the top-level message with it.
 */
package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import org.apache.xml.utils.SAXSourceLocator;
import org.apache.xml.utils.WrappedRuntimeException;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DefaultErrorLogger implements ErrorHandler, ErrorListener
{

    private Log getLog()
    {
        return LogFactory.getLog(getClass());
    }

    @Override
    public void error(SAXParseException exception) throws SAXException
    {
        getLog().error(getLocationMessage(exception), exception);
        // Rethrowing makes even recoverable parse errors abort parsing.
        throw exception;
    }

    @Override
    public void fatalError(SAXParseException exception) throws SAXException
    {
        getLog().fatalError(getLocationMessage(exception), exception);
        throw exception;
    }

    @Override
    public void warning(SAXParseException exception) throws SAXException
    {
        // Not rethrown, so the parser continues after a warning.
        getLog().warn(getLocationMessage(exception), exception);
    }

    @Override
    public void error(TransformerException exception) throws TransformerException
    {
        getLog().error(getLocationMessage(exception), exception);
        throw exception;
    }

    @Override
    public void fatalError(TransformerException exception) throws TransformerException
    {
        getLog().fatalError(getLocationMessage(exception), exception);
        throw exception;
    }

    @Override
    public void warning(TransformerException exception) throws TransformerException
    {
        getLog().warn(getLocationMessage(exception), exception);
    }

    /**
     * Each level that carries a locator overwrites the one found so far, so the deepest located
     * cause wins. A TransformerException whose locator is null keeps the earlier one.
     */
    private String getLocationMessage(Throwable exception)
    {
        SourceLocator locator = null;
        Throwable cause = exception;
        String location = null;
        do
        {
            if(cause instanceof SAXParseException)
                locator = new SAXSourceLocator((SAXParseException)cause);
            else if(cause instanceof TransformerException)
            {
                SourceLocator causeLocator;
                causeLocator = ((TransformerException)cause).getLocator();
                if(causeLocator != null) locator = causeLocator;
            }
            // SAXParseException is a SAXException, so it continues through getException.
            if(cause instanceof TransformerException)
                cause = ((TransformerException)cause).getCause();
            else if(cause.getClass().getName().equals("org.apache.xml.utils.WrappedRuntimeException"))
                cause = ((WrappedRuntimeException)cause).getException();
            else if(cause instanceof SAXException)
                cause = ((SAXException)cause).getException();
            else
                cause = null;
        } while(cause != null);
        if(locator != null)
        {
            String id;
            if(locator.getPublicId() != null)
                id = locator.getPublicId();
            else if(locator.getSystemId() != null)
                id = locator.getSystemId();
            else
                id = "Id Unknown";
            location = id + "; line " + locator.getLineNumber() + "; column " + locator.getColumnNumber() + ": ";
        } else
        {
            location = "(Location Unknown)";
        }
        return location + exception.getMessage();
    }

}
