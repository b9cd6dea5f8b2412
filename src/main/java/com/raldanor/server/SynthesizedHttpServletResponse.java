/*
 * Stands in for a servlet response when filters only need somewhere to record a content type and a
 * character encoding. Those two values are plain mutable fields, set through setContentType and
 * setCharacterEncoding and read back through their getters, and setStatus(int) is accepted and
 * discarded. Every other operation logs a fixed error message through getLog and then throws
 * UnsupportedOperationException. A caller that tries to write a body, send headers or redirect
 * therefore fails at once instead of having its output dropped. Instances share no state and need
 * no particular call order.
 */
package com.raldanor.server;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * An implementation of the HttpServletResponse. Used as a
 * container for response properties (content type, charset encoding) that
 * may be set by filters, when the real servlet response is not available.
 * All other operations are unsupported.
 *
 */
public class SynthesizedHttpServletResponse implements HttpServletResponse {
	/**
	 * Fixed text logged at error level before each unsupported call throws. It names no method, so
	 * only the thrown exception's stack trace shows which call was made.
	 */
	private static final String UNSUPPORTED_MESSAGE = "xxxxxxxxxxxxxxxxxxx Called!!!";
	
	/**
	 * Null until setContentType is called, then holds the given string without parsing it.
	 */
	private String contentType;
	/**
	 * Null until setCharacterEncoding is called. setContentType never derives it from a charset
	 * parameter in the type string.
	 */
	private String characterEncoding;

	//
	// utility methods
	//
	
	private Log getLog() {
		// Looks the log up on every call instead of caching it. Because it uses getClass(), a
		// subclass logs under its own class.
		return LogFactory.getLog(getClass());
	}
	
	
	//
	// HttpServletResponse
	//
	
	@Override
	public void addCookie(Cookie cookie) {
		// The same pattern runs through this class: log first, then throw, so the failure is
		// recorded even if the caller swallows the exception.
		getLog().error(UNSUPPORTED_MESSAGE);
		throw new UnsupportedOperationException();
	}

	@Override
	public void addDateHeader(String name, long date) {
		getLog().error(UNSUPPORTED_MESSAGE);
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void addHeader(String name, String value) {
		getLog().error(UNSUPPORTED_MESSAGE);
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void addIntHeader(String name, int value) {
		getLog().error(UNSUPPORTED_MESSAGE);
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean containsHeader(String name) {
		getLog().error(UNSUPPORTED_MESSAGE);
		throw new UnsupportedOperationException();
	}

	@Override
	public String encodeRedirectURL(String url) {
		getLog().error(UNSUPPORTED_MESSAGE);
		throw new UnsupportedOperationException();
	}

	@Override
	public String encodeRedirectUrl(String url) {
		getLog().error(UNSUPPORTED_MESSAGE);
		throw new UnsupportedOperationException();
	}

	@Override
	public String encodeURL(String url) {
		getLog().error(UNSUPPORTED_MESSAGE);
		throw new UnsupportedOperationException();
	}

	@Override
	public String encodeUrl(String url) {
		getLog().error(UNSUPPORTED_MESSAGE);
		throw new UnsupportedOperationException();
	}

	@Override
	public void sendError(int sc) throws IOException {
		getLog().error(UNSUPPORTED_MESSAGE);
		throw new UnsupportedOperationException();
	}

	@Override
	public void sendError(int sc, String msg) throws IOException {
		getLog().error(UNSUPPORTED_MESSAGE);
		throw new UnsupportedOperationException();
	}

	@Override
	public void sendRedirect(String location) throws IOException {
		getLog().error(UNSUPPORTED_MESSAGE);
		throw new UnsupportedOperationException();
	}

	@Override
	public void setDateHeader(String name, long date) {
		getLog().error(UNSUPPORTED_MESSAGE);
		throw new UnsupportedOperationException();
	}

	@Override
	public void setHeader(String name, String value) {
		getLog().error(UNSUPPORTED_MESSAGE);
		throw new UnsupportedOperationException();
	}

	@Override
	public void setIntHeader(String name, int value) {
		getLog().error(UNSUPPORTED_MESSAGE);
		throw new UnsupportedOperationException();
	}

	/**
	 * Unlike the two-argument overload, this one accepts the code and discards it without logging,
	 * so nothing can later report it back.
	 */
	@Override
	public void setStatus(int sc) {
	}

	@Override
	public void setStatus(int sc, String sm) {
		getLog().error(UNSUPPORTED_MESSAGE);
		throw new UnsupportedOperationException();
	}
	
	//
	// ServletResponse
	//

	@Override
	public void flushBuffer() throws IOException {
		getLog().error(UNSUPPORTED_MESSAGE);
		throw new UnsupportedOperationException();
	}

	@Override
	public int getBufferSize() {
		getLog().error(UNSUPPORTED_MESSAGE);
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String getCharacterEncoding() {
		// Returns null if setCharacterEncoding was never called, because no default charset is
		// applied.
		return characterEncoding;
	}
	
	/**
	 * Returns exactly the string last passed to setContentType, or null if it was never called.
	 */
	public String getContentType() {
		return contentType;
	}

	@Override
	public Locale getLocale() {
		getLog().error(UNSUPPORTED_MESSAGE);
		throw new UnsupportedOperationException();
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		getLog().error(UNSUPPORTED_MESSAGE);
		throw new UnsupportedOperationException();
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		getLog().error(UNSUPPORTED_MESSAGE);
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isCommitted() {
		getLog().error(UNSUPPORTED_MESSAGE);
		throw new UnsupportedOperationException();
	}

	@Override
	public void reset() {
		getLog().error(UNSUPPORTED_MESSAGE);
		throw new UnsupportedOperationException();
	}

	@Override
	public void resetBuffer() {
		getLog().error(UNSUPPORTED_MESSAGE);
		throw new UnsupportedOperationException();
	}

	@Override
	public void setBufferSize(int size) {
		getLog().error(UNSUPPORTED_MESSAGE);
		throw new UnsupportedOperationException();
	}

	/**
	 * Stores the value as given, null included, with no check of the charset name. It works at any
	 * time because nothing here is ever committed.
	 */
	public void setCharacterEncoding(String charset) {
		characterEncoding = charset;
	}

	@Override
	public void setContentLength(int len) {
		getLog().error(UNSUPPORTED_MESSAGE);
		throw new UnsupportedOperationException();
	}

	@Override
	public void setContentLengthLong(long len) {
		getLog().error(UNSUPPORTED_MESSAGE);
		throw new UnsupportedOperationException();
	}

	@Override
	public void setContentType(String type) {
		// Overwrites any earlier value and leaves the character encoding field untouched.
		contentType = type;
	}

	@Override
	public void setLocale(Locale loc) {
		getLog().error(UNSUPPORTED_MESSAGE);
		throw new UnsupportedOperationException();
	}

	/**
	 * These four accessors throw without logging first, unlike the other unsupported methods.
	 */
	public int getStatus() {
		throw new UnsupportedOperationException();
	}

	public String getHeader(String name) {
		throw new UnsupportedOperationException();
	}

	public Collection<String> getHeaders(String name) {
		throw new UnsupportedOperationException();
	}

	public Collection<String> getHeaderNames() {
		throw new UnsupportedOperationException();
	}
}
