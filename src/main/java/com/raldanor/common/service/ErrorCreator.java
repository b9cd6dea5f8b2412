/*
 * Turns a failure during service handling into an error node. It logs the throwable, dumps the
 * service information, stdout and any stderr buffers as XML into a file in the errors directory,
 * and returns an ErrorService node whose error number is taken from that file's name. If writing
 * the dump fails, the file is deleted and the node is built without an error number. The file is
 * named after the current TID when that name is free; otherwise a temporary name is used. Either
 * way the file is marked for deletion when the JVM exits.
 */
package com.raldanor.common.service;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.log.LoggingContext;
import com.raldanor.common.utils.xml.XMLUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class ErrorCreator {

	private ErrorCreator() {
		// Do nothing
	}

	static final Node createErrorNode (final BaseService service, final Throwable t, final String message) {
		service.getLog().error("parsing contents", t);

		File xmlErrorFile = null;

		try {
			xmlErrorFile = createXMLErrorFile();
			writeXML(service, xmlErrorFile);
			// Succeeds only if the file was created and written; any exception drops to the
			// fallback below.
			return createErrorService(service, message, xmlErrorFile).toNode();
		} catch (Exception e) {
			// The dump is deleted so that no partial file is left behind; a failed delete is only
			// logged as a warning.
			if (xmlErrorFile != null && !xmlErrorFile.delete()) {
				if (getLog().isWarnEnabled()) {
					getLog().warn(String.format("unable to delete '%s'", xmlErrorFile));
				}
			}
		}

		// Fallback node with no error number.
		return createErrorService(service, message).toNode();
	}

	private static final File createXMLErrorFile () {
		File xmlErrorFile = null;

		File errorDir = Utils.getErrorsDir();

		if (!errorDir.exists()) {
			// mkdir creates only the last path component; on failure this only logs, and the later
			// write then fails into the fallback of createErrorNode.
			if (!errorDir.mkdir()) {
				getLog().error(String.format("EF errors directory (%s) doesn't exist and cannot be created.", errorDir));
			}
		}

		Object tid = LoggingContext.getCurrentLoggingContext().get("TID");

		if (tid != null) {
			xmlErrorFile = new File(errorDir, "error." + tid + ".xml");
		}

		// Used when there is no TID or when a dump for the same TID already exists, so an earlier
		// dump is never overwritten.
		if ((xmlErrorFile == null) || xmlErrorFile.exists()) {
			xmlErrorFile = createTempErrorFile(errorDir);
		}    

		xmlErrorFile.deleteOnExit();


		return xmlErrorFile;
	}

	private static final File createTempErrorFile (File dir) {
		File tempFile = null;

		try {
			// Returns a unique "error.<generated>.xml" name in dir; if that throws, the name is
			// built from the current millisecond time instead.
			tempFile = File.createTempFile("error.", ".xml", dir);
		} catch (IOException e) {
			tempFile = new File(dir, "error." + System.currentTimeMillis() + ".xml");
		}

		return tempFile;
	}

	private static final void writeXML (BaseService service, File file) throws Exception {
		// Children are appended in this order: service information, stdout, then the optional
		// stderr and profile error elements.
		Document document = service.getParser().newDocument();

		Element root = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:error-xml");
		document.appendChild(root);

		root.appendChild(createServiceInformation(service, document));
		root.appendChild(createStdoutElement(service, document));
		appendErrorBuffers(service, document, root);

		writeTo(file, root);
	}

	private static final Element createServiceInformation (BaseService service, Document document) {
		Element serviceInformation = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:service-information");

		serviceInformation.setAttribute("uri", service.URI());
		serviceInformation.setAttribute("type", service.action().outputType());

		serviceInformation.appendChild(createDateElement(document));
		serviceInformation.appendChild(createTidElement(document));
		serviceInformation.appendChild(createUserElement(service, document));
		serviceInformation.appendChild(createLoginNameElement(service, document));

		return serviceInformation;
	}

	private static final Element createDateElement (Document document) {
		Element date = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:date");

		date.appendChild(document.createTextNode(new Date().toString()));

		return date;
	}

	private static final Element createTidElement (Document document) {
		Element tid = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:tid");

		Object object = LoggingContext.getCurrentLoggingContext().get("TID");

		if (object == null) {
			// Placeholder text used when the logging context has no TID.
			object = "<Unknown>";
		}

		tid.appendChild(document.createTextNode(object.toString()));

		return tid;
	}

	private static final Element createUserElement (BaseService service, Document document) {
		Element user = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:user");

		user.appendChild(document.createTextNode(service.getUser().getUsername()));

		return user;
	}

	private static final Element createLoginNameElement (BaseService service, Document document) {
		Element loginName = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:login-name");

		loginName.appendChild(document.createTextNode(service.getUser().getLoginName()));

		return loginName;
	}

	private static final Element  createStdoutElement (BaseService service, Document document) {
		Element stdout = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:stdout");

		// Stdout goes into a CDATA section, while the stderr buffers below are written as plain
		// text nodes.
		stdout.appendChild(document.createCDATASection(service.stdoutBuffer.toString()));

		return stdout;
	}

	private static final void appendErrorBuffers (BaseService service, Document document, Element root) {
		// Each stderr element is added only when its flag reports content.
		if (service.isThereApplicationStderr()) {
			Element stderr = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:stderr");

			stderr.appendChild(document.createTextNode(service.stderrBuffer.toString()));

			root.appendChild(stderr);
		}

		if (service.isThereProfileStderr()) {
			Element stderr = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:profile-err");

			stderr.appendChild(document.createTextNode(service.profileStderrBuffer.toString()));

			root.appendChild(stderr);
		}
	}

	private static final void writeTo (File file, Element root) throws Exception {
		// FileWriter uses the platform default charset; the finally closes it even when the write
		// fails.
		FileWriter fw = new FileWriter(file);

		try {
			fw.write(XMLUtils.nodeToString(root));
			fw.flush();
		} finally {
			fw.close();
		}
	}

	private static final Service createErrorService (BaseService service, String msg) {
		return new ErrorService(msg, null, null, service.action().outputType(), null, service);
	}

	private static final Service createErrorService (BaseService service, String msg, File xmlErrorFile) {
		String errorNumber = xmlErrorFile.getName();

		try {
			// Takes the text between the first and the last dot, so "error.abc.1.xml" gives
			// "abc.1". A name lacking the two dots throws and the number becomes null.
			errorNumber = errorNumber.substring(errorNumber.indexOf(".") + 1, errorNumber.lastIndexOf("."));
		} catch (IndexOutOfBoundsException e) {
			errorNumber = null;
		}

		return new ErrorService(msg, null, null, service.action().outputType(), errorNumber, service);
	}

	private static final Log getLog () {
		return LogFactory.getLog(ErrorCreator.class);
	}
}
