/*
 * Implements the steps of a multi-file upload protocol as enum constants, each overriding post for
 * one REST action, with actionFor choosing the constant from the first segment of the request
 * path. init builds a session (SID, spooler, caching settings) from an init service and registers
 * it with the controller. transaction registers each file by name and hash and may reuse a cached
 * copy. finish fills the cache and may run a parse service, delete removes an uploaded file, and
 * close ends the session. All constants reach shared state through the UploadController set by
 * use(), run services through executeServiceNoXmlParse, and gather their answers in a ResponseBag
 * that UploadUtils writes out.
 */
package com.raldanor.server.upload;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.OptionInfo;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.ServiceCaller;
import com.raldanor.common.utils.ServiceCallerFactory;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.utils.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Defines an action REST upload
 */
enum UploadAction {

    /**
     * Starts an upload session: resolves the target option naming the init service, runs that
     * service or builds a default http result when none is configured, registers the parsed
     * session parameters with the controller and returns the enriched mfu:result to the client.
     */
    init {

        /**
         * It is executed by the init call of this REST service.
         */
        @Override
        void post(HttpServletRequest req, HttpServletResponse resp) throws IOException {

            // Building InitParams resolves the target service and option at once, so an unknown
            // service URI or option id throws IOException before any spooler URI or SID is
            // obtained.
            final InitParams initParams = new InitParams(req);

            final ResponseBag responseBag = new ResponseBag();

            if (log().isDebugEnabled()) {
                log().debug(String.format("Init service (%s)", initParams.initServiceUri));
            }

            // The spooler URI and SID are obtained before the init service runs, so they are
            // requested even when the init service later fails and no session is registered.
            String spoolerUri = super.controller.retrieveSpoolerUri(initParams.windowId, initParams.efReuseSpooler,
                    initParams.targetServiceInfo);
            // This SID is sent to the client in mfu:sid and is the sid parameter that transaction,
            // finish and close read back.
            String sid = super.controller.generateSID();

            boolean initOk;
            // With no init endpoint on the option, the result is a bare mfu:result carrying
            // mfu:protocol type="http", and the init counts as successful.
            if (Utils.isVoid(initParams.initServiceUri)) {
                responseBag.resultNode = createResult("http");
                initOk = true;
            } else {
                final ServiceInfo initServiceInfo = findServiceInfoFromPath(initParams.initSdfPath,
                        initParams.initServiceUri);
                // On failure executeInitService leaves the error text and status in the bag, and
                // the registration below is skipped, so the client receives only that error.
                initOk = executeInitService(responseBag, initServiceInfo);
            }

            // Registration needs both a result node and a successful init; if either is missing,
            // the response written below is whatever status and text the bag already holds.
            if (responseBag.hasResultNode() && initOk) {
                final UploadSessionParams uploadSessionParams = parseUploadSessionParams(responseBag.resultNode,
                        initParams.windowId, sid, spoolerUri, initParams.client);

                // Each service named in the session parameters must resolve in the service store;
                // an unknown one throws IOException and the session is never registered.
                checkServices(uploadSessionParams);

                if (log().isDebugEnabled()) {
                    log().debug(new StringBuilder("Register upload session parameters:\n")
                            .append(uploadSessionParams).toString());
                }
                super.controller.registerSessionParams(uploadSessionParams);
                // The response is enriched only after registration, so the client receives a
                // spooler and SID only for a session the controller has stored.
                updateResponse(responseBag, uploadSessionParams);
            }

            if (log().isDebugEnabled()) {
                log().debug(new StringBuilder("Init response to the client:\n")
                        .append(responseBag.result).toString());
            }

            // The status stays 200 unless a service call or serialization set it to something
            // else.
            UploadUtils.writeResponse(resp, responseBag.statusCode, responseBag.result);
        }

        // Runs the init service with no parameters and keeps only its mfu:result element; returns
        // true only when the call produced a document fragment and that fragment has an mfu:result
        // child.
        private boolean executeInitService(ResponseBag responseBag, ServiceInfo initServiceInfo)
                throws IOException {
            boolean execOk;
            Map<String, Object> emptyMap = Collections.emptyMap();
            execOk = executeServiceNoXmlParse(responseBag, initServiceInfo.getURI(), initServiceInfo.getFile(),
                    emptyMap);
            if (execOk) {
                // The fragment in the bag is replaced by its first mfu:result child, or by null
                // when it has none.
                responseBag.resultNode = getMfuNode(responseBag.resultNode);

                // A fragment without mfu:result leaves the bag with no node, so its text is
                // replaced by an error while the status code is left as it was.
                if (!responseBag.hasResultNode()) {
                    responseBag.result = UploadUtils.createResult(UploadUtils.createError("Invalid 'init' xml",
                            "Missing 'mfu:result' root node."));
                }
            }
            if (execOk && responseBag.hasResultNode()) {
                execOk = true;
            } else {
                execOk = false;
            }
            return execOk;
        }

        // Null services are skipped; each other one is looked up by its path and URI so a service
        // the store does not know makes the init request fail with IOException.
        private void checkServices(UploadSessionParams uploadSessionParams)
                throws IOException {
            checkService(uploadSessionParams.getParseService());
            checkService(uploadSessionParams.getCopyFromCacheService());
            checkService(uploadSessionParams.getCopyToCacheService());
        }

        private void checkService(Service service) throws IOException {
            if (service != null) {
                findServiceInfoFromPath(service.getPath(), service.getUri());
            }
        }

        // Order matters: the server-only mfu:services element is removed first, then caching,
        // spooler and SID tags are appended, and only then is the node serialized into the bag's
        // text.
        private void updateResponse(ResponseBag responseBag, UploadSessionParams uploadParams)
                throws IOException {
            pruneServerSideTags(responseBag.resultNode);
            addSystemTags(responseBag.resultNode, uploadParams);
            responseBag.read();
        }

        // Only the first mfu:services element among all descendants is removed; the node must be
        // an Element or the cast throws ClassCastException.
        private void pruneServerSideTags(Node node) {
            final Element element = (Element)node;
            final NodeList services = element.getElementsByTagName("mfu:services");
            if (services.getLength() > 0) {
                final Element servicesElement = (Element)services.item(0);
                XMLUtils.removeNode(servicesElement);
            }
        }

        // The session parameters are built from the whole result node, before pruneServerSideTags
        // removes mfu:services from it.
        private UploadSessionParams parseUploadSessionParams(Node resultNode, String wid, String sid,
                String spoolerUri, ClientType client) {
            return new UploadSessionParams(wid, sid, client, spoolerUri, resultNode);
        }

        // Each tag is created in the result node's own document, as appendChild requires, and the
        // three are added after any existing children.
        private void addSystemTags(Node resultNode, UploadSessionParams uploadParams) {
            resultNode.appendChild(createCachingTag(uploadParams.getCaching(), resultNode.getOwnerDocument()));
            resultNode.appendChild(createSpoolerTag(uploadParams.getSpoolerUri(), resultNode.getOwnerDocument()));
            resultNode.appendChild(createSidTag(uploadParams.getSid(), resultNode.getOwnerDocument()));
        }

        // The value goes into a CDATA section, so characters such as < or & need no escaping; the
        // spooler and SID tags do the same.
        private Element createCachingTag(UploadSessionParams.Caching caching, Document document) {
            final Element cachingElem = document.createElementNS(
                    "http://www.raldanor.com/2010/MFU", "mfu:caching");
            cachingElem.appendChild(document.createCDATASection(caching.toString()));
            return cachingElem;
        }

        // Builds the default init result used when the option has no init service, for example
        // <mfu:result><mfu:protocol type="http"/></mfu:result>.
        private Element createResult(String protocol) {
            final Element result = createMfuResult();
            final Element proto = result.getOwnerDocument().createElementNS(
                    "http://www.raldanor.com/2010/MFU", "mfu:protocol");
            proto.setAttribute("type", protocol);
            result.appendChild(proto);
            return result;
        }

        private Element createSpoolerTag(String spoolerUri, Document document) {
            final Element spoolerElem = document.createElementNS("http://www.raldanor.com/2010/MFU",
                    "mfu:spooler");
            spoolerElem.appendChild(document.createCDATASection(spoolerUri));
            return spoolerElem;
        }

        private Element createSidTag(String sid, Document document) {
            final Element sidElem = document.createElementNS("http://www.raldanor.com/2010/MFU", "mfu:sid");
            sidElem.appendChild(document.createCDATASection(sid));
            return sidElem;
        }

        private ServiceDefinitionStore serviceStore() {
            return super.controller.serviceStore();
        }

        /**
         * Searches among the target service options the one corresponding to the given id.
         *
         * @param serviceInfo service info coming from target service
         * @param optionId target option id
         * @return target option information
         * @throws IOException if no option with the given id exists
         */
        private OptionInfo getTargetOptionInfo(ServiceInfo serviceInfo, String optionId) throws IOException {
            // Linear scan that stops at the first option whose name equals the id; a null id never
            // matches, so it ends in the IOException below.
            OptionInfo resultOpt = null;

            Iterator<OptionInfo> options = serviceInfo.options();
            while (resultOpt == null && options.hasNext()) {
                final OptionInfo tmpOpt = options.next();
                if (tmpOpt.name().equals(optionId)) {
                    resultOpt = tmpOpt;
                }
            }

            if (resultOpt == null) {
                throw new IOException("Target option (" + optionId + ") not found in service ("
                        + serviceInfo.getURI() + ")");
            }
            return resultOpt;
        }

        // A void SDF URL is not translated, and a null SDF path is passed on to the service store
        // lookup.
        private ServiceInfo findServiceInfoFromUrl(HttpServletRequest req, String sdfUrl, String serviceUri)
                throws IOException {
            String sdfPath = null;
            if (!Utils.isVoid(sdfUrl)) {
                sdfPath = ServerUtils.retrievePathSDF(req, sdfUrl);
            }
            return findServiceInfoFromPath(sdfPath, serviceUri);
        }

        // A void URI and a URI the store does not know both end in the same IOException, so
        // callers never receive null.
        private ServiceInfo findServiceInfoFromPath(String sdfPath, String serviceUri)
                throws IOException {
            ServiceInfo serviceInfo;

            if (Utils.isVoid(serviceUri)) {
                throw new IOException("Invalid service URI (" + serviceUri + ")");
            }
            log().debug("Checking service URI (" + serviceUri + "), SDF (" + sdfPath + ")");

            serviceInfo = serviceStore().getService(sdfPath, serviceUri);
            if (serviceInfo == null) {
                throw new IOException("Invalid service URI (" + serviceUri + ")");
            } else {
                return serviceInfo;
            }
        }

        /**
         * Helper class to parse init params.
         */
        class InitParams {

            /**
             * URI of the init service, taken from the endpoint of the selected target option; it
             * may be void, in which case post skips the service call and uses the default http
             * result.
             */
            private final String initServiceUri;

            private final String initSdfPath;
            private final String targetOptionId;
            private final String targetServiceUri;
            private final String targetSdfUrl;
            /**
             * Read from the windowId parameter, or a random UUID when that parameter is void.
             */
            private final String windowId;
            /**
             * Raw EF_REUSE_SPOOLER value, passed to the controller together with the window id and
             * target service when the spooler URI is retrieved.
             */
            private final String efReuseSpooler;
            private final ClientType client;
            private final ServiceInfo targetServiceInfo;

            /**
             * The target service must be resolved before the option lookup, and the option before
             * its endpoint is read; each failing step throws IOException and aborts the init
             * request.
             */
            InitParams(HttpServletRequest req) throws IOException {
                this.targetOptionId = req.getParameter(UploadAction.PARAM_TARGET_OPTION_ID);
                this.targetServiceUri = req.getParameter(UploadAction.PARAM_TARGET_SERVICE_URI);
                this.targetSdfUrl = req.getParameter(UploadAction.PARAM_TARGET_SDF_URL);
                this.windowId = getWindowId(req);
                this.efReuseSpooler = req.getParameter(UploadAction.PARAM_EF_REUSE_SPOOLER);
                // Applet is passed as the fallback client type for the case-insensitive lookup of
                // the client parameter.
                this.client = ClientType.valueOfIgnoreCase(req.getParameter(UploadAction.PARAM_CLIENT),
                        ClientType.Applet);
                this.targetServiceInfo = findServiceInfoFromUrl(req, targetSdfUrl, targetServiceUri);
                OptionInfo opt = getTargetOptionInfo(targetServiceInfo, targetOptionId);
                this.initServiceUri = opt.getEndPointUri();
                this.initSdfPath = opt.getEndPointSdf();
            }

            private String getWindowId(HttpServletRequest req) {
                String wid = req.getParameter(UploadAction.PARAM_WINDOW_ID);
                if (!Utils.isVoid(wid)) {
                    log().debug(new StringBuilder("Reading windowId (").append(wid).append(") from the request").toString());
                } else {
                    wid = UUID.randomUUID().toString();
                    log().debug(new StringBuilder("Generating windowId (").append(wid).append(")").toString());
                }
                return wid;
            }
        }
    },

    /**
     * Registers one file of a session: checks that the caller owns the session's spooler,
     * validates the relative name and hash, reuses a cached copy when the hash is already in the
     * cache, and returns a new transaction id in an mfu:tid element.
     */
    transaction {

        /**
         * Verifies the file name and then copy from cache the file identified by the hash if it already exists.
         * returns the new Transaction ID.
         */
        @Override
        void post(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            final String sid = req.getParameter("sid");
            final Spooler spooler = super.controller.getSpooler(sid);
            // An SID with no spooler is answered with 500 and an Unknown Session error.
            if (spooler == null) {
                final String message = String.format("Session '%s' has no corresponding spooler on server", sid);
                if (log().isErrorEnabled()) {
                    log().error(message);
                }
                UploadUtils.writeResponse(resp, 500, UploadUtils.createError("Unknown Session", message));
            } else {
                // The spooler must belong to the requesting user; otherwise access is denied
                // before the name or hash is read.
                if (spooler.belongsTo(ServerUtils.getUserFrom(req))) {
                    final Element result = createMfuResult();
                    final String hash = req.getParameter("hash");
                    // On a platform whose separator is '/', a name sent as dir\a.txt becomes
                    // dir/a.txt; on Windows, forward slashes become backslashes.
                    final String nameSent = req.getParameter("name");
                    // convert the foreign separator to the platform one
                    final String name = nameSent.replace(File.separatorChar == '/' ? '\\' : '/', File.separatorChar);
                    if (log().isDebugEnabled()) {
                        log().debug(String.format("File name sent (%s) was transformed to (%s)", nameSent, name));
                    }
                    // Both checks run before any file is copied: the name must stay under the
                    // spooler's working directory, and the hash must name an entry directly in the
                    // cache directory; a void hash passes and only turns off the cache lookup.
                    if (isValidFilename(spooler, name) && isValidHash(hash)) {
                        // The cache copy is done before the transaction is created, so the
                        // response can report whether the file already came from the cache.
                        final boolean cached = copyCachedFileToSpoolerIfExists(req,
                                super.controller.getSessionParams(sid).getCopyFromCacheService(),
                                spooler, hash, name);
                        final String tid = super.controller.newTransaction(sid, name, hash);
                        if (log().isDebugEnabled()) {
                            log().debug(String.format("New transaction (%s) for file (%s), hash (%s)", tid, name, hash));
                        }
                        addTransactionInfo(result, tid, cached);
                        final ResponseBag responseBag = new ResponseBag();
                        responseBag.read(result);
                        UploadUtils.writeResponse(resp, responseBag.statusCode, responseBag.result);
                    } else {
                        UploadUtils.writeResponse(resp, 400, "Invalid file name or hash.");
                    }
                } else {
                    UploadUtils.writeAccessDenied(resp);
                }
            }

        }

        private boolean isValidFilename(Spooler spooler, String name) {
            return UploadUtils.isValidSubpath(spooler.getWorkingDirectory(), name);
        }

        // Marks the result transaction="cached" when the file came from the cache and "ok"
        // otherwise, then appends the id, e.g. <mfu:result
        // transaction="ok"><mfu:tid>T1</mfu:tid></mfu:result>.
        private void addTransactionInfo(Element result, String tid, boolean cached) {
            if (cached) {
                result.setAttribute("transaction", "cached");
            } else {
                result.setAttribute("transaction", "ok");
            }
            final Element tidElem = result.getOwnerDocument().createElementNS(
                    "http://www.raldanor.com/2010/MFU", "mfu:tid");
            tidElem.appendChild(result.getOwnerDocument().createTextNode(tid));
            result.appendChild(tidElem);
        }

        // Returns true when caching is on, the hash is not void and a cache entry named exactly by
        // the hash exists; the ef.junit.test request attribute skips the physical copy but still
        // reports the file as cached.
        private boolean copyCachedFileToSpoolerIfExists(HttpServletRequest req, Service copyFromCacheService, Spooler spooler, String hash,
                String name) throws IOException {
            boolean copied = false;
            if (UploadUtils.isCaching() && !Utils.isVoid(hash)) {
                log().debug(String.format("Checking hash (%s) in cache directory", hash));
                File file = new File(UploadUtils.getCacheDirectory(), hash);
                if (file.exists()) {
                    if (log().isDebugEnabled()) {
                        log().debug(String.format("Copying file (%s) from cache to (%s)", file, new File(
                                spooler.getWorkingDirectory(), name)));
                    }
                    // execute the service copy the file only if it is not a
                    // jUnit test
                    if (req.getAttribute("ef.junit.test") == null) {
                        copyCachedFileToSpooler(copyFromCacheService, file, spooler, name);
                    }
                    copied = true;
                } else {
                    log().debug(String.format("File (%s) is not in cache directory so asking to send it", file));
                }
            }
            return copied;
        }

        // With no copy service, the file is copied directly and missing parent folders are
        // created; otherwise the service gets the absolute cache path as source, the relative name
        // as destination and the spooler URI under EF_REUSE_SPOOLER.
        private void copyCachedFileToSpooler(Service copyFromCacheService, File file, Spooler spooler,
                String name) throws IOException {
            if (copyFromCacheService == null) {
                copyFromCache(file, new File(spooler.getWorkingDirectory(), name));
            } else {
                final ResponseBag responseBag = new ResponseBag();
                final Map<String, Object> parameters = new HashMap<String, Object>();
                parameters.put("source", file.getAbsolutePath());
                parameters.put("destination", name);
                parameters.put(UploadAction.PARAM_EF_REUSE_SPOOLER, spooler.getURI());
                executeService(responseBag, copyFromCacheService.getUri(), copyFromCacheService.getPath(),
                        parameters);
                // Only the 403 and 500 codes that executeServiceNoXmlParse sets for login and
                // error results abort the copy with IOException.
                if (responseBag.statusCode == 403 || responseBag.statusCode == 500) {
                    throw new IOException(String.format("Service '%s' failed to copy '%s' to spooler",
                            copyFromCacheService.getUri(), file));
                }
            }
        }

        private void copyFromCache(File source, File destination) throws IOException {
            mkdirs(destination.getParentFile());
            copy(source, destination);
        }

        // Does nothing when the folder exists; a false return from mkdirs on a missing folder
        // becomes an IOException naming it.
        private void mkdirs(File folder) throws IOException {
            if (!folder.exists()) {
                if (!folder.mkdirs()) {
                    throw new IOException(String.format("Unable to create folder (%s)", folder));
                }
            }
        }
    },

    /**
     * Completes one transaction: after the ownership check it copies the uploaded file into the
     * cache if needed, then runs the session's parse service when the file name matches it, and
     * returns that service's result or finish="done".
     */
    finish {

        /**
         * Checks if the file corresponding to the requested transaction ID,
         * copies it to cache and if it is a managed file (that means with
         * service parse) parses it.
         */
        @Override
        void post(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            final String sid = req.getParameter("sid");
            final UploadSessionParams uploadParams = super.controller.getSessionParams(sid);
            final TransactionData uploadData = super.controller.getTransactionData(sid,
                    req.getParameter("tid"));
            // No transaction data for the sid and tid pair is answered with 500 and a Missing
            // Parameter error.
            if (uploadData != null) {
                final Spooler spooler = spoolerRepository().getSpooler(uploadData.getSpoolerUri());
                if (spooler != null) {
                    if (spooler.belongsTo(ServerUtils.getUserFrom(req))) {
                        // Caching runs before parsing, so the file is already copied to the cache
                        // even if the parse service call throws.
                        copyFileToCacheIfCaching(uploadParams.getCopyToCacheService(), uploadData, spooler);
                        final ResponseBag responseBag = new ResponseBag();
                        final Service parseService = uploadParams.getParseService();
                        parseIfRequested(parseService, uploadData.getName(), spooler, responseBag);
                        UploadUtils.writeResponse(resp, responseBag.statusCode, responseBag.result);
                    } else {
                        UploadUtils.writeAccessDenied(resp);
                    }
                } else {
                    UploadUtils.writeResponse(resp, 500, UploadUtils.createError("Internal Error",
                            "Your request does not belong to a known session"));
                }
            } else {
                UploadUtils.writeResponse(resp, 500, UploadUtils.createError("Missing Parameter",
                        "Your request does not contain mandatory transaction identifier"));
            }
        }

        // The parse service runs only when it is configured and its matches accepts the file name,
        // and its result becomes the response; otherwise the response is <mfu:result
        // finish="done"/>.
        private void parseIfRequested(Service parseService, String fileName, Spooler spooler,
                ResponseBag responseBag) throws IOException {
            if (parseService != null && parseService.matches(fileName)) {
                if (log().isDebugEnabled()) {
                    log().debug(String.format("Service (%s) is executed to parse file (%s)", parseService.getUri(),
                            fileName));
                }
                final Map<String, Object> parameters = new HashMap<String, Object>();
                parameters.put(UploadAction.PARAM_EF_REUSE_SPOOLER, spooler.getURI());
                parameters.put("path", fileName);
                executeService(responseBag, parseService.getUri(), parseService.getPath(), parameters);
            } else {
                final Element result = createMfuResult();
                result.setAttribute("finish", "done");
                responseBag.read(result);
                log().debug(
                        new StringBuilder("No parsing is required for file (").append(fileName).append(")")
                                .toString());
            }
        }

        // The cache is written at most once per hash: nothing happens when caching is off, the
        // hash is null or not directly inside the cache directory, or an entry with that name
        // already exists.
        private void copyFileToCacheIfCaching(Service copyToCacheService, TransactionData uploadData, Spooler spooler)
                throws IOException {
            if (UploadUtils.isCaching() && (uploadData.getHash() != null) && isValidHash(uploadData.getHash())) {
                final File dest = new File(UploadUtils.getCacheDirectory(), uploadData.getHash());
                if (!dest.exists()) {
                    // Without a copy service the file is read straight from the spooler's working
                    // directory, and nothing is copied when it is absent.
                    if (copyToCacheService == null) {
                        File source = new File(spooler.getWorkingDirectory(), uploadData.getName());
                        if (source.exists()) {
                            copy(source, dest);
                            if (log().isDebugEnabled()) {
                                log().debug(String.format("File (%s) copied to cache as (%s)", source, dest));
                            }
                        }
                    } else {
                        if (log().isDebugEnabled()) {
                            log().debug(
                                    String.format("Executing service (%s) to copy file (%s) into cache as (%s)",
                                            copyToCacheService.getUri(), uploadData.getName(), dest.getPath()));
                        }
                        // The service gets the relative name as source and the absolute cache path
                        // as destination, the reverse of the copy-from-cache call; its result goes
                        // into a throwaway ResponseBag and is not examined.
                        final Map<String, Object> parameters = new HashMap<String, Object>();
                        parameters.put("source", uploadData.getName());
                        parameters.put("destination", dest.getPath());
                        parameters.put(UploadAction.PARAM_EF_REUSE_SPOOLER, spooler.getURI());
                        executeService(new ResponseBag(), copyToCacheService.getUri(),
                                copyToCacheService.getPath(), parameters);
                    }
                }
            }
        }

    },

    /**
     * Deletes one transaction's file from its spooler's working directory after the ownership
     * check; a file that is already gone still yields 200, since deleteIfExists does not fail on
     * it.
     */
    delete {

        /**
         * Removes the file corresponding to the given transaction ID.
         */
        @Override
        void post(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            final TransactionData uploadData = super.controller.getTransactionData(req.getParameter("sid"),
                    req.getParameter("tid"));
            if (uploadData != null) {
                final Spooler spooler = spoolerRepository().getSpooler(uploadData.getSpoolerUri());
                if (spooler != null) {
                    if (spooler.belongsTo(ServerUtils.getUserFrom(req))) {
                        final File targetFile = new File(spooler.getWorkingDirectory(), uploadData.getName());
                        try {
                            Files.deleteIfExists(targetFile.toPath());
                            UploadUtils.writeResponse(resp, 200);
                        } catch (Exception exc) {
                            log().error(String.format("Error removing file (%s)", targetFile), exc);
                            UploadUtils.writeResponse(resp, 500,
                                    UploadUtils.createError("Internal Error", "Error deleting the file."));
                        }
                    } else {
                        UploadUtils.writeAccessDenied(resp);
                    }
                } else {
                    UploadUtils.writeResponse(resp, 500, UploadUtils.createError("Internal Error",
                            "Your request refers to an upload session with no valid spooler."));
                }
            } else {
                UploadUtils.writeResponse(resp, 500, UploadUtils.createError("Missing Parameter",
                        "Your request does not contain a valid transaction identifier"));
            }
        }

    },

    /**
     * Removes the session named by the sid parameter and answers 200 once removeSession returns.
     */
    close {

        /**
         * Cancel the upload SID.
         */
        @Override
        void post(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            final String sid = req.getParameter("sid");
            log().debug(String.format("Closing upload session (%s)", sid));
            super.controller.removeSession(sid);
            UploadUtils.writeResponse(resp, 200);
        }

    },

    /**
     * Fallback chosen by actionFor; the message names the unmatched action that actionFor stored
     * under ERROR_KEY.
     */
    unknown {

        /**
         * Writes an error response if the action does not exist.
         */
        @Override
        void post(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            UploadUtils.writeResponse(resp, 500, UploadUtils.createError("Unknown Action",
                    String.format("Action '%s' is unknown", req.getAttribute(ERROR_KEY))));
        }

    };

    /**
     * Request parameter names read by InitParams; EF_REUSE_SPOOLER is also the key under which
     * service calls receive the spooler URI.
     */
    static final String PARAM_TARGET_OPTION_ID = "EF_OPTION_ID";

    static final String PARAM_TARGET_SERVICE_URI = "EF_SERVICE_URI";

    static final String PARAM_TARGET_SDF_URL = "EF_SDF_URL";

    static final String PARAM_EF_REUSE_SPOOLER = "EF_REUSE_SPOOLER";

    static final String PARAM_WINDOW_ID = "windowId";

    static final String PARAM_CLIENT = "client";

    /**
     * Each enum constant is a single shared instance, so this field is shared by every request for
     * that action; use() must set it before post or any helper that reaches the controller.
     */
    private UploadController controller;

    /**
     * Request attribute through which actionFor hands an unmatched action name to unknown.post.
     */
    private final static String ERROR_KEY = "error.key";

    /**
     * Holds one action's response: status code (default 200), serialized text (default empty) and,
     * when available, the DOM node that text came from.
     */
    static class ResponseBag {
        private int statusCode = 200;
        private String result = "";
        private Node resultNode = null;

        /**
         * On success both the text and the node are replaced; on TransformerException the text
         * becomes an error, the status becomes 500 and the previous node is kept.
         */
        void read(Node node) throws IOException {
            try {
                result = XMLUtils.nodeToString(node);
                this.resultNode = node;
            } catch (TransformerException e) {
                result = UploadUtils.createError("Serializing Result", e.getMessage());
                statusCode = 500;
            }
        }

        /**
         * Serializes the current node again, e.g. after tags were appended to it; with no node
         * nothing changes.
         */
        void read() throws IOException {
            if (this.hasResultNode()) {
                read(resultNode);
            }
        }

        boolean hasResultNode() {
            if (resultNode != null) {
                return true;
            } else {
                return false;
            }
        }

        Node getResultNode() {
            return resultNode;
        }

    }

    abstract void post(HttpServletRequest req, HttpServletResponse resp) throws IOException;

    /**
     * Runs a service and, when it produced a fragment, serializes it into the bag's text; error
     * and login results keep the text already set by executeServiceNoXmlParse.
     */
    void executeService(ResponseBag responseBag, String serviceUri, String sdfPath, Map<String, Object> parameters)
            throws IOException {

        executeServiceNoXmlParse(responseBag, serviceUri, sdfPath, parameters);

        if (responseBag.hasResultNode()) {
            responseBag.read();
        }

        if (log().isDebugEnabled()) {
            log().debug(String.format("Executed service (%s) from SDF (%s), result:\n%s",
                    serviceUri, sdfPath, responseBag.result));
        }
    }

    boolean executeServiceNoXmlParse(ResponseBag responseBag, String serviceUri, String sdfPath,
            Map<String, Object> parameters) throws IOException {
        boolean success = false;
        // The context request is replaced by a wrapper whose getPathTranslated returns sdfPath, so
        // code reading the translated path during the call sees that SDF; the finally block
        // restores the original request even if the call throws.
        final HttpServletRequest request = ContextUtils.getContext().getRequest();
        // Force the path SDF
        ContextUtils.getContext().setRequest(
                new HttpServletRequestWrapper(request) {
                    @Override
                    public String getPathTranslated() {
                        return sdfPath;
                    }
                });
        try {
            ServiceCaller caller = ServiceCallerFactory.newCaller(null, serviceUri);
            // Parameter values are converted to string arrays before the call.
            final Node result = caller.execute(Utils.convertValuesToStringArray(parameters)).getResult();
            // A document fragment is the only success case; it is kept unserialized so callers can
            // pick nodes out of it.
            if (result.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
                responseBag.resultNode = result;
                success = true;
            } else if (result.getNodeType() == Node.ELEMENT_NODE) {
                // An ef:error element becomes status 500 with the text of its first ef:title and
                // ef:message children, and ef:login becomes 403; any other node leaves the bag
                // unchanged and the method returns false.
                if ("ef:error".equals(result.getNodeName())) {
                    final Element error = (Element)result;
                    final String title = error.getElementsByTagName("ef:title").item(0).getTextContent();
                    final String message = error.getElementsByTagName("ef:message").item(0).getTextContent();
                    responseBag.statusCode = 500;
                    responseBag.result = UploadUtils.createResult(UploadUtils.createError(title, message));
                } else if ("ef:login".equals(result.getNodeName())) {
                    responseBag.statusCode = 403;
                    responseBag.result = UploadUtils.createResult(UploadUtils.createError(
                            "Unathorized Access", "You must login to use this service"));
                }
            }
        } finally {
            ContextUtils.getContext().setRequest(request);
        }
        return success;
    }

    /**
     * Returns the first direct child element named mfu:result, or null when there is none; the
     * loop stops at the first match, and deeper descendants are not searched.
     */
    Node getMfuNode(Node result) {
        Node mfuNode = null;
        if (result.hasChildNodes()) {
            for (int i = 0; i < result.getChildNodes().getLength() && mfuNode == null; i++) {
                Node node = result.getChildNodes().item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE && "mfu:result".equals(node.getNodeName())) {
                    mfuNode = node;
                }
            }
        }
        return mfuNode;
    }

    /**
     * Stores the controller on this shared constant and returns the constant, so a call such as
     * actionFor(req).use(controller).post(req, resp) works.
     */
    UploadAction use(UploadController controller) {
        this.controller = controller;
        return this;
    }

    SpoolerRepository spoolerRepository() {
        return controller.spoolerRepository();
    }

    /**
     * Each call builds a new DOM document from the controller's parser, with mfu:result in the MFU
     * namespace as its document element.
     */
    Element createMfuResult() {
        final Document document = controller.parser().newDocument();
        Element result = document.createElementNS("http://www.raldanor.com/2010/MFU", "mfu:result");
        document.appendChild(result);
        return result;
    }

    /**
     * For constants with a body getClass() is the constant's own anonymous subclass, so each
     * action's logger is looked up for that class.
     */
    Log log() {
        return LogFactory.getLog(getClass());
    }

    // Tells whether the hash names an entry directly inside the cache directory
    private static boolean isValidHash(String hash) throws IOException {
        // A void hash counts as valid, so transaction accepts a request without a hash and the
        // cache is then bypassed.
        if (Utils.isVoid(hash)) {
            return true;
        }
        // Both paths are canonicalized so .. segments and links are resolved before comparing:
        // with cache dir C, hash abc has parent C and passes, while ../abc gives C's parent and
        // a/b gives C/a, and both fail.
        final File entry = new File(UploadUtils.getCacheDirectory(), hash).getCanonicalFile();
        final File cacheDir = new File(UploadUtils.getCacheDirectory(), ".").getCanonicalFile();
        return cacheDir.equals(entry.getParentFile());
    }

    // Copies the content of source into dest
    void copy(File source, File dest) throws IOException {
        // The output stream truncates an existing destination, both streams are closed by
        // try-with-resources, and copyLarge handles files over 2 GB.
        try (FileInputStream input = new FileInputStream(source); OutputStream output = new FileOutputStream(dest);) {
            IOUtils.copyLarge(input, output);
        }
    }

    /**
     * Maps the path to an action with case-sensitive valueOf: path info /finish/x selects finish,
     * while /Finish or an empty path selects unknown after the name is recorded under ERROR_KEY.
     */
    static UploadAction actionFor(HttpServletRequest req) {
        final String action = nameFor(req);
        try {
            return valueOf(action);
        } catch (IllegalArgumentException e) {
            req.setAttribute(ERROR_KEY, action);
            return unknown;
        }
    }

    /**
     * Returns the first non-empty segment, skipping the leading slash and repeated slashes, or an
     * empty string when every segment is empty.
     */
    private static String nameFor(HttpServletRequest req) {
        for (String part : req.getPathInfo().split("/")) {
            if (!part.isEmpty()) {
                return part;
            }
        }
        return "";
    }
}
