/*
 * Handles a multipart upload. It resolves the calling user, then reuses or creates a spooler,
 * stores the uploaded parts in the spooler's working directory and answers with a plain key=value
 * text table. doService drives the flow: createUploadParams reads three control values from
 * headers or parameters, and findSpooler either fetches the spooler named for reuse or calls
 * createSpooler. createSpooler may first parse an SDF and resolve a service that decides the
 * spooler info, after which uploadFiles collects form fields and stored file names. Errors come
 * back to the client as an EF_UPLOAD_ERROR entry in the same table format, while I/O failures
 * delete the spooler's working directory instead. spoolerDir is set once in init and only read
 * afterwards.
 */
package com.raldanor.server;

import com.raldanor.common.User;
import com.raldanor.common.service.SdfParsingException;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerInfo;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.authorization.CentralAuthority;
import com.raldanor.server.services.multipart.MultipartRequest;
import com.raldanor.server.upload.UploadSpoolerInfo;
import com.raldanor.server.utils.ServerUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

public class UploadServlet extends ConfiguredServlet {
	private static final String EF_UPLOAD_ERROR = "EF_UPLOAD_ERROR";
	private static final String EF_SDF_URL = "EF_SDF_URL";
	private static final String EF_SERVICE_URI = "EF_SERVICE_URI";
	/**
	 * Spooler root taken from the EF_SPOOLER_DIR property in init. It may stay void and is handed
	 * as is to UploadSpoolerInfo when no service is named.
	 */
	private String spoolerDir;

	//
	// constructor methods
	//

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		spoolerDir = Utils.getProperty("EF_SPOOLER_DIR");
		// Expansion is skipped for a void value, so a missing property stays void rather than
		// passing through Utils.expand.
		if (!Utils.isVoid(spoolerDir)) {
			spoolerDir = Utils.expand(spoolerDir);
		}
		if (getLog().isDebugEnabled())
			getLog().debug("using Spooler Dir (" + spoolerDir + ")");
	}
	
	/**
	 * Both lookups call locate each time, so the servlet holds no reference between requests.
	 */
	private ServiceDefinitionStore store() {
		return locate(ServiceDefinitionStore.class);
	}
	
	private SpoolerRepository repository() {
		return locate(SpoolerRepository.class);
	}

	//
	// ConfiguredServlet Methods
	//

	@Override
	public void doService(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		
		User user = ServerUtils.getUserFrom(request);
		// A null user and a user with a void username both take this branch. The client gets a
		// normal table with an error entry, not an HTTP error status.
		if (user==null || Utils.isVoid(user.getUsername())) {
			handleMissingUserError(response, user);
		} else {
			if (getLog().isDebugEnabled())
				getLog().debug("found user ("+user.getUsername()+")");
			UploadParams params = createUploadParams(request);
			// Declared outside the try so the I/O handler can still delete the working directory
			// of a spooler obtained before the failure.
			Spooler spooler = null;
			try {
				spooler = findSpooler(request, user, params);
				if (spooler == null) {
					// Reached only if the repository's create returns null. Nothing is written to
					// the response in this case.
					getLog().warn("spooler not found");
				} else {
					Hashtable<String, String> hashtable = uploadFiles(request, spooler);
					// Added after the form fields, so it replaces any field named
					// EF_REUSE_SPOOLER. The client can send this URI back to upload into the same
					// spooler.
					hashtable.put("EF_REUSE_SPOOLER", spooler.getURI());
					writeTable(response, hashtable);
				}
			} catch (ServletException se) {
				// The ServletException carries the reason set by findSpooler, createSpooler or
				// their helpers, and that reason is sent to the client.
				handleUploadError(response, se);
			} catch (IOException ioe) {
				// The IOException may come from uploadFiles or from writeTable. In both cases the
				// spooler's directory is deleted, whether the spooler was just created or reused.
				handleConnectionError(ioe, spooler);
			}
		}
	}

	//
	// Instance Methods
	//

	private void handleMissingUserError(HttpServletResponse resp, User user) throws IOException {
		// Logs only when a user exists without a username. A null user is reported to the client
		// with no log entry.
		if(user!=null){
			getLog().error("no username defined");
		}
		Hashtable<String, String> ht = new Hashtable<String, String>();
		ht.put(EF_UPLOAD_ERROR, "No User defined");
		writeTable(resp, ht);
	}

	private void handleConnectionError(IOException ioe, Spooler spooler) throws IOException 
	{
		try {
			// A client disconnection is logged briefly and swallowed. Any other IOException is
			// rethrown to the container after cleanup.
			if (connectionClosed(ioe.getMessage())) {
				getLog().error("Caught exception during file upload: " + ioe.getMessage());
				getLog().debug("Removing spooler after connection closure - Caught exception during file upload", ioe);
			} else {
				getLog().error("Caught exception during file upload", ioe);
				throw ioe;
			}
		} finally {
			// Runs in both branches, including when the exception is rethrown.
			remove(spooler);
		}
	}
	
	private void remove(Spooler spooler) {
		if(spooler != null){
			try {
				// A deletion failure is logged and swallowed, so it never hides the IOException
				// being handled.
				FileUtils.deleteDirectory(spooler.getWorkingDirectory());
			} catch(Exception e) {
				getLog().error("Cannot clean temporary directory", e);
			}
		}
	}

	private void handleUploadError(HttpServletResponse resp, ServletException se) throws IOException
	{
		getLog().error("error creating spooler", se);
		Hashtable<String, String> ht = new Hashtable<String, String>();
		// The exception's message becomes the EF_UPLOAD_ERROR value shown to the client.
		ht.put(EF_UPLOAD_ERROR, se.getMessage());
		writeTable(resp, ht);
	}

	private Hashtable<String, String> uploadFiles(HttpServletRequest request, Spooler spooler)
			throws IOException 
	{
		Hashtable<String, String> hashtable = new Hashtable<String, String>();
		// The spooler's working directory is passed as the target path for the parsed parts,
		// together with the content length from ServerUtils.
		MultipartRequest multipartRequest = new MultipartRequest(request,
				spooler.getWorkingDirectory().getAbsolutePath(), ServerUtils
						.getContentLength(request));

		addParameters(multipartRequest, hashtable);
		return hashtable;
	}

	private void addParameters(MultipartRequest multipartRequest,
			Hashtable<String, String> hashtable) {
		Enumeration<String> enumeration;
		String key;
		String val;

		// Form fields come first. Null values are skipped because Hashtable rejects null values.
		enumeration = multipartRequest.getParameterNames();
		while (enumeration.hasMoreElements()) {
			key = enumeration.nextElement();
			val = multipartRequest.getParameter(key);
			if (val != null) {
				hashtable.put(key, val);
			}
		}

		// File fields come second and map to the name stored on disk, so a file field named like a
		// form field overwrites that field's value.
		enumeration = multipartRequest.getFileNames();
		while (enumeration.hasMoreElements()) {
			key = enumeration.nextElement();
			val = multipartRequest.getFilesystemName(key);
			if (val != null) {
				hashtable.put(key, val);
			}
		}
	}

	private Spooler findSpooler(HttpServletRequest req,
			User user, UploadParams params) throws ServletException {
		Spooler spooler = null;
		// With EF_REUSE_SPOOLER absent, a new spooler is created. If it is present but unknown to
		// the repository, a ServletException follows and the client receives it as
		// EF_UPLOAD_ERROR.
		if (Utils.isVoid(params.reuse)) {
			spooler = createSpooler(req, user, params);
		} else {
			spooler = repository().getSpooler(params.reuse);
			if (spooler == null) {
				throw new ServletException("The spooler specified to be reused ("
						+ params.reuse + ") does NOT exist");
			}
			if (getLog().isDebugEnabled())
				getLog().debug("reused spooler (" + params.reuse + ")");
		}
		return spooler;
	}

	private Spooler createSpooler(HttpServletRequest req, User user, UploadParams params) throws ServletException 
	{
		// The SDF is parsed into the store before findServiceInfo runs below, so that lookup can
		// see services the SDF defines.
		if (!Utils.isVoid(params.sdfURL)) {
			if (getLog().isDebugEnabled())
				getLog().debug("found param EF_SDF_URL (" + params.sdfURL + ")");
			// A void resolved path stops the request before any parsing is attempted.
			String sdfURLpath = ServerUtils.retrievePathSDF(req, params.sdfURL);
			if (Utils.isVoid(sdfURLpath)) {
				throw new ServletException("Could not get SDF path for ("
						+ params.sdfURL + ")");
			}
			try {
				store().parseSDF(sdfURLpath);
			} catch (SdfParsingException spe) {
				throw new ServletException("Parse of (" + params.sdfURL
						+ ") was NOT successful", spe);
			}
		}
		ServiceInfo serviceInfo = findServiceInfo(params);
		SpoolerInfo spoolerInfo = getSpoolerInfo(serviceInfo);
		if (getLog().isDebugEnabled())
			getLog().debug("using info ("+spoolerInfo+")");
		Spooler spooler = repository().create(spoolerInfo, user);
		// Metadata is written and persisted with update only for a spooler created for a service.
		// A default upload spooler is returned without a second repository call.
		if (serviceInfo != null) {
			spooler.setMetadata("EF_CREATOR_SERVICE_URI", serviceInfo.getURI());
			spooler.setMetadata("EF_UPLOAD_CREATED_SPOOLER", "true");
			repository().update(spooler);
		}
		return spooler;
	}

	private SpoolerInfo getSpoolerInfo(ServiceInfo serviceInfo)
			throws ServletException {
		SpoolerInfo spoolerInfo;
		// A named service must supply its own spooler info. Without a service, a default
		// UploadSpoolerInfo rooted at spoolerDir is used.
		if (serviceInfo != null) {
			spoolerInfo = serviceInfo.getSpooler();
			if (spoolerInfo == null)
				throw new ServletException("No Spooler Info is defined for service ("
						+ serviceInfo.getURI() + ")");
		} else {
			getLog().debug("using default UploadSpoolerInfo");
			// the spooler's agent (com.raldanor.system) is looked up in the store: load its SDF first
			store().ensureSDF(CentralAuthority.SYSTEM_SDF);
			spoolerInfo = new UploadSpoolerInfo(spoolerDir);
		}
		return spoolerInfo;
	}

	private ServiceInfo findServiceInfo(UploadParams params)
			throws ServletException {
		ServiceInfo serviceInfo = null;
		if (!Utils.isVoid(params.serviceURI)) {
			if (getLog().isDebugEnabled())
				getLog().debug("found param EF_SERVICE_URI (" + params.serviceURI
						+ ")");
			// A URI that is given but unknown to the store is an error. An absent URI yields null,
			// which selects the default spooler info.
			serviceInfo = store().getService(params.serviceURI);
			if (serviceInfo == null)
				throw new ServletException("Service URI ("
						+ params.serviceURI + ") is NOT valid");
		}
		return serviceInfo;
	}

	private UploadParams createUploadParams(HttpServletRequest request) {
		UploadParams params =new UploadParams();
		params.reuse=findValue(request, "EF_REUSE_SPOOLER");
		params.sdfURL=findValue(request, EF_SDF_URL);
		params.serviceURI=findValue(request, EF_SERVICE_URI);
		return params;
	}

	private String findValue(HttpServletRequest request, String key) {
		// A header takes precedence over a request parameter. A void header falls back to the
		// parameter, which may itself be null.
		String value = request.getHeader(key);
		if (Utils.isVoid(value)) {
			value = request.getParameter(key);
		}
		return value;
	}

	
	/**
	 * Package-private and case-insensitive. "unexpected end of part" must match the whole message,
	 * while the other phrases may appear anywhere in it. For example, "Connection reset by peer"
	 * lowercases to contain "connection reset" and returns true, and a null message returns false.
	 */
	boolean connectionClosed(String message) {
		boolean connectionClosed = false;
		if(message != null) {
			String msg = message.toLowerCase();
			connectionClosed = msg.contains("broken pipe") ||
							   msg.contains("socket closed") ||
							   msg.equals("unexpected end of part") ||
							   msg.contains("connection reset");
		} 
		return connectionClosed;
	}
	
	private void writeTable(HttpServletResponse resp,
			Hashtable<String, String> ht) throws IOException {
		// Built once so the logged text and the written body are identical.
		String hashtableString = convert2String(ht);
		if (getLog().isDebugEnabled()) {
			getLog().debug("writing table ( " + ht + ")");
			getLog().debug("HashTable as String: \n"
					+ hashtableString);
		}
		// Set before getWriter is obtained, so the content type applies to the writer.
		resp.setContentType("application/octet-stream");
		PrintWriter pw = resp.getWriter();
		pw.print(hashtableString);
		pw.flush();
		getLog().debug("wrote table");
	}

	private String convert2String(Hashtable<String, String> ht) {
		StringBuilder sb = new StringBuilder();
		// Writes one key=value line per entry in Hashtable iteration order, which is not insertion
		// order. Values containing a newline or '=' are written unescaped.
		for (Map.Entry<String, String> entry : ht.entrySet()) {
			sb.append(entry.getKey()+"="+entry.getValue()+"\n");
		}
		return sb.toString();
	}

	//
	// accessory classes
	//

	private static class UploadParams {
		/**
		 * Filled directly by createUploadParams. Each field may be null when neither a header nor
		 * a parameter supplies it.
		 */
		private String reuse;
		private String sdfURL;
		private String serviceURI;
	}
}
