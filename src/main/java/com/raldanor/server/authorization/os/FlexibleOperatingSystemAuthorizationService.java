/*
 * Authenticates through an external ef.auth script whose inputs are declared by the ef:signature
 * elements of the authority's login XML, not by a fixed user/password pair. init records the user
 * name, parseCredentials then collects the allowed signatures, and getClientCredentials reads one
 * request parameter per signature. Parsing must come first because the signature list drives that
 * lookup. writeUserData joins the values into one NUL-separated string for the script's standard
 * input.
 */
package com.raldanor.server.authorization.os;

import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.authorization.AbstractAuthorizationService;
import com.raldanor.timing.Traced;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FlexibleOperatingSystemAuthorizationService extends AbstractAuthorizationService {

	final static String
	FLEXIBLE_CONTEXT 			= "os", 					// Override context name
	FLEXIBLE_AUTH_SCRIPT		= "ef.auth",				// overriding authentication script name
	EFLOGIN_OPEN				= "<ef:login", 				// flexible authority .login opening tag

	SIGNATURE_TAG				= "ef:signature", 			// signature tag name
	SIGNATURE_ID_ATTR			= "id", 					// "id" 
	SIGNATURE_LABEL_ATTR		= "label", 					// "label"
	SIGNATURE_TYPE_ATTR			= "type",					// "type"

	SPACE						= " ";

	private static final long serialVersionUID = 2010;

	/**
	 * Written after every value, including the last, so the script can split its input on this
	 * character.
	 */
	protected char CREDENTIAL_SEPARATOR_CHAR = '\0'; // default separator is "\0" 

	// Signatures declared in the login XML
	ArrayList<TagSignatureStruct> credentialStructs = new ArrayList<TagSignatureStruct>();

	// This array is written to the standard input of the script responsible for authentication
	ArrayList<String> credentialValues = new ArrayList<String>();

	public FlexibleOperatingSystemAuthorizationService(final String name) {
		super(name);
	}

	@Override
	public void init(final String uri, final HttpServletRequest request) {

		super.init(uri, request);
		setURI(uri);
		setEnv("EF_AGENT", uriToAgent());

		final String userName = getUsername(request);

		// The password field holds a fixed masked text because the real secrets travel only as
		// signature values in credentialValues.
		if (isAllowed(userName)) {
			setUser(new User(userName, "xxxxxx", ""));
		} else {
			if (!Utils.isVoid(userName)) {
				setError(true);
				addErrorMessage(String.format("Username '%s' is invalid", userName), this + ".init");
				getLog().info("Username (" + userName + ") is not allowed");
			}
		}

		setEnv("EF_CONTEXT", FLEXIBLE_CONTEXT);

		parseCredentials();

		// Get credential values passed by the client as request parameters
		// Relevant values are appended to the credentialValue array
		credentialValues.addAll(getClientCredentials(userName, request));
	}

	/**
	 * Get credential values passed by the client as request parameters
	 * The caller appends the returned values to the credentialValue array
	 * The detected values must be as much as credentialStructs
	 * 
	 * @param userName
	 * @param request
	 */  
	protected List<String> getClientCredentials(final String userName, final HttpServletRequest request) {
		List<String> credentialList = new ArrayList<String>();
		boolean allOK, allKO;
		allOK = allKO = false;

		String signatureId, signatureLabel, credentialValue;
		String emptySignatureId, emptySignatureLabel;
		emptySignatureId = emptySignatureLabel = "";    	

		// allOK turns true at the first signature with a value, and allKO at the first one
		// without; values are collected only while no gap has been seen. For signatures a, b and c
		// with a and b supplied and c empty, a and b are added, then c sets allKO and triggers the
		// error.
		for( int i = 0; i < credentialStructs.size(); i++ ){

			signatureId = credentialStructs.get(i).id();
			signatureLabel = credentialStructs.get(i).label();
			credentialValue = request.getParameter(signatureId);

			if (!Utils.isVoid(credentialValue) && !allOK)
				allOK = true;

			if (Utils.isVoid(credentialValue) && !allKO) {
				// remember the first signature without a value
				emptySignatureId = signatureId;
				emptySignatureLabel = signatureLabel;
				allKO = true;
			}

			// Reached once a present value and a missing one have both been seen, in either order,
			// so the message and warning repeat for every later signature.
			if (allOK && allKO) {
				setError(true);
				addErrorMessage("Missing credentials", "");
				getLog().warn("Credential for .login signature id(" + emptySignatureId + "), label (" + emptySignatureLabel + ") is missing.");
			}

			if (allOK && !allKO)
				credentialList.add(credentialValue);
		}

		// Any missing value marks the request as failed, even when every signature is empty and no
		// message was added above.
		if (allKO)
			setError(true);

		return credentialList;
	}

	/*
	 * This method allows us to overload the way the username is retrieved 
	 */
	protected String getUsername(final HttpServletRequest request) {
		return request.getParameter("_username");
	}

	@Override
	@Traced(tag = "{$this.name()}.update")
	public void update(final Process process) {
		super.update(process);
		// An authentication script that prints nothing is reported with a message and an error log
		// entry naming the script path.
		if (!isThereStdout()) {
			addErrorMessage("No output has been received from the Authentication process", "");
			getLog().error("No output from authentication script (" + bin() + FLEXIBLE_AUTH_SCRIPT + ")");
		}
	}

	protected void parseCredentials() {

		// toNode(false) supplies the login element, and its owner document is searched as a whole,
		// so ef:signature elements anywhere in it count, in document order.
		Node loginNode = toNode(false);
		try {
			Document doc = loginNode.getOwnerDocument();
			// A login without children, such as the default self-closing ef:login, yields no
			// signatures and therefore no credential values.
			if (!loginNode.hasChildNodes()) {
				getLog().error("Authority login is empty");
				return;
			}

			NodeList nloption = doc.getElementsByTagName(SIGNATURE_TAG);
			Element optionE = null;
			TagSignatureStruct tagSig = null;
			Node currentN = null;

			int length = nloption.getLength();
			for(int i=0; i < length; i++ ) {
				currentN = nloption.item(i);

				if(currentN.getNodeType() == Node.ELEMENT_NODE) {	    			
					optionE = (Element) currentN;
					tagSig = new TagSignatureStruct(optionE);	    			
					// Signatures whose id allowedOption rejects are dropped, so their request
					// parameters are never read.
					if(allowedOption(tagSig.id()))
						credentialStructs.add(tagSig);
				}
			}
		} catch (final Exception exception) {
			if (getLog().isErrorEnabled())
				getLog().error("Unable to parse the login file for authority (" + name() + ")", exception);
		}
	}

	@Override
	protected String createCommandScript() {
		return bin() + FLEXIBLE_AUTH_SCRIPT;
	}

	@Override
	@Traced
	protected void writeUserData(final Process process) throws IOException {    	

		// write credential values
		final String credentialString = getCredentialsString();

		final OutputStream output = process.getOutputStream();

		if (output != null) {
			final BufferedWriter out = new BufferedWriter(new OutputStreamWriter(output));

			try {
				out.write(credentialString);
				out.flush();
			} finally {
				out.close();
			}
		}
	}

	protected String createTitle() {
		return "title=\"Login to the Portal\"";
	}

	@Override
	protected String createDefaultBin() {
		// Scripts are looked up under a plugin directory named after this service; for example,
		// the name custom gives ${EF_ROOT}/plugins/custom/bin/ before expansion.
		return Utils.expand("${EF_ROOT}/plugins/" + name() + "/bin/");
	}

	@Override
	protected String createDefaultLogin() {
		return "<ef:login xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\" title=\"Login\" />";
	}

	/**
	 * Appends all the signature values in a single string
	 */
	protected String getCredentialsString () {

		// Each value is followed by CREDENTIAL_SEPARATOR_CHAR, and a null becomes a single space,
		// so ["alice", null] turns into "alice\0 \0"; an empty list gives an empty string.
		StringBuilder creds = new StringBuilder();
		String credentialValue = null;

		try {
			for (String signature: credentialValues) {
				if (signature != null) {
					credentialValue = signature ;
				} else {
					credentialValue = SPACE ;
				}
				creds.append(credentialValue).append(CREDENTIAL_SEPARATOR_CHAR);
			}
		} catch (final Exception exc) {
			getLog().error("Unexpected error", exc);
		}

		return creds.toString();
	}

	@Override
	public String toString() {
		return "FlexibleOperatingSystemAuthorizationService";
	}

}
