/*
 * Logs SAX parser and XSLT transformer problems together with the source location of the innermost
 * cause that has one, acting as both ErrorHandler and ErrorListener. Errors and fatal errors are
 * logged and then rethrown, which stops the parse or transform, while warnings are only logged.
 * CauseChain stacks the exception and its causes outer first, so popping reaches the innermost
 * cause first, and locator() keeps popping until it finds a location.
 */
package com.raldanor.xml

import java.util.Stack
import javax.xml.transform.ErrorListener
import javax.xml.transform.SourceLocator
import javax.xml.transform.TransformerException
import org.apache.xml.utils.WrappedRuntimeException
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.xml.sax.ErrorHandler
import org.xml.sax.SAXException
import org.xml.sax.SAXParseException

class DefaultErrorLogger(private val log: Logger = LoggerFactory.getLogger(DefaultErrorLogger::class.java)) : ErrorHandler, ErrorListener {

  override fun error(exception: SAXParseException) {
    log.error(getLocationMessage(exception), exception)
    throw exception
  }

  override fun fatalError(exception: SAXParseException) {
    log.error(getLocationMessage(exception), exception)
    throw exception
  }

  override fun warning(exception: SAXParseException) {
    log.warn(getLocationMessage(exception), exception)
  }

  override fun error(exception: TransformerException) {
    log.error(getLocationMessage(exception), exception)
    throw exception
  }

  override fun fatalError(exception: TransformerException) {
    log.error(getLocationMessage(exception), exception)
    throw exception
  }

  override fun warning(exception: TransformerException) {
    log.warn(getLocationMessage(exception), exception)
  }

  private fun getLocationMessage(exception: Throwable): String {
    val s = CauseChain(exception).locator()?.location() ?: "(Location Unknown)"
    return s + exception.message
  }

  private fun SourceLocator.location(): String {
    // A public id wins over a system id, and the placeholder is used only when both are null.
    val id = publicId ?: systemId ?: "Id Unknown"
    return id + "; line " + lineNumber + "; column " + columnNumber + ": "
  }

  /**
   * Built fresh for each message and consumed by locator(), because every pop removes an entry, so
   * a second locator() call would see fewer causes.
   */
  private class CauseChain(exception: Throwable) : Stack<Throwable>() {

    init {
      var current: Throwable? = exception
      while (current != null) {
        push(current)
        current = cause(current)
      }
    }

    /**
     * Only these three kinds are unwrapped, and any other throwable ends the chain. The wrapped
     * runtime exception is matched by exact class name, so its subclasses stop the walk.
     */
    private fun cause(current: Throwable): Throwable? = when {
      current is TransformerException                                            -> current.cause
      current.javaClass.name == "org.apache.xml.utils.WrappedRuntimeException"   -> (current as WrappedRuntimeException).exception
      current is SAXException                                                    -> current.cause
      else                                                                       -> null
    }

    // Innermost cause first; falls back to outer causes when no locator is available
    fun locator(): SourceLocator? = if (isEmpty()) null else pop()?.let {
      // A TransformerException without a locator, or any other non-SAX throwable, recurses to the
      // next outer cause, and an empty stack yields null. Example: a TransformerException with no
      // locator that wraps a SAXParseException pops the SAXParseException first and returns its
      // location.
      when (it) {
        is TransformerException -> it.locator ?: locator()
        is SAXParseException    -> SAXSourceLocator(it)
        else                    -> locator()
      }
    }

  }

  private fun _getLocationMessage(exception: Throwable): String {
    var locator: SourceLocator? = null
    var cause: Throwable? = exception
    val location: String
    do {
      val current = cause!!
      if (current is SAXParseException) {
        locator = SAXSourceLocator(current)
      } else if (current is TransformerException) {
        val causeLocator = current.locator
        if (causeLocator != null) {
          locator = causeLocator
        }
      }
      cause = when {
        current is TransformerException                                          -> current.cause
        current.javaClass.name == "org.apache.xml.utils.WrappedRuntimeException" -> (current as WrappedRuntimeException).exception
        current is SAXException                                                  -> current.exception
        else                                                                     -> null
      }
    } while (cause != null)
    val found = locator
    location = if (found != null) {
      val id = found.publicId ?: found.systemId ?: "Id Unknown"
      id + "; line " + found.lineNumber + "; column " + found.columnNumber + ": "
    } else {
      "(Location Unknown)"
    }
    return location + exception.message
  }

}
