/*
 * Routes upload POST requests through UploadAction and keeps the in-memory bookkeeping behind
 * them. Each upload window id (wid) is tied to one spooler URI, a list of session ids (sid) and a
 * last-touched timestamp, and each sid maps to its UploadSessionParams. retrieveSpoolerUri must
 * run for a wid before registerSessionParams, because registering the spooler creates the sid list
 * that session registration appends to. Compound changes for one wid are serialized on a per-wid
 * lock object from getLock. A daemon timer started in init periodically drops windows idle longer
 * than the configured timeout, together with their sessions, transactions and lock.
 */
package com.raldanor.server.upload;

import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerInfo;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.server.utils.ServerUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.RandomStringUtils;

public class UploadController extends BaseUpload {

    /**
     * Set to "true" in createSpooler on every spooler this controller creates.
     */
    public static final String  METADATA_UPLOAD_CREATED_SPOOLER      = "EF_UPLOAD_CREATED_SPOOLER";
    /**
     * Holds "true" when this controller hid the spooler itself and "false" when it was already
     * hidden, so resetSpoolerHidden only unhides spoolers it hid.
     */
    private static final String METADATA_UPLOAD_SPOOLER_SET_HIDDEN   = "EF_UPLOAD_SPOOLER_SET_HIDDEN";

    /**
     * Used when ef.upload.session.timeout is unset; 72 hours becomes 72 * 3600 * 1000 =
     * 259,200,000 ms.
     */
    private static final int DEFAULT_UPLOAD_WINDOW_TIMEOUT_HR = 72;
    /**
     * 3 hours, or 10,800,000 ms, used as both the first delay and the period of the cleaning task,
     * so a window can outlive its timeout by up to this much.
     */
    private static final long WID_CLEANING_PERIOD_MS = 3 * 3600L * 1000L;
    private static final int WID_MAPS_INITIAL_CAPACITY = 64;

    /**
     * Plain HashMap, read and written only while synchronized on the map itself in getLock and
     * removeLock.
     */
    private final Map<String, Object> widLockMap = new HashMap<String, Object>(WID_MAPS_INITIAL_CAPACITY);
    /**
     * Concurrent maps allow lock-free single reads; multi-map updates for one wid happen under
     * getLock(wid).
     */
    private final Map<String, String> widSpoolerMap = new ConcurrentHashMap<String, String>(WID_MAPS_INITIAL_CAPACITY, 0.75f, 1);
    /**
     * The per-wid lists are plain ArrayLists, appended to under the wid lock.
     */
    private final Map<String, List<String>> widSidListMap = new ConcurrentHashMap<String, List<String>>(WID_MAPS_INITIAL_CAPACITY, 0.75f, 1);
    /**
     * Last activity time per wid in epoch milliseconds, written by touchWid and compared by the
     * cleaner.
     */
    private final Map<String, Long> widTsMap = new ConcurrentHashMap<String, Long>(WID_MAPS_INITIAL_CAPACITY, 0.75f, 1);
    /**
     * getSessionParams reads this map without taking any wid lock.
     */
    private final Map<String, UploadSessionParams> sidParamsMap = new ConcurrentHashMap<String, UploadSessionParams>(WID_MAPS_INITIAL_CAPACITY, 0.75f, 1);

    /** Timer used to clean expired upload windows */
    private final Timer timer = new Timer("UploadController Timer", true);

    /**
     * The cleaner first runs one full period after startup; the Timer was built as a daemon so it
     * does not keep the JVM alive.
     */
    @Override
    public void init() throws ServletException {
        super.init();
        timer.scheduleAtFixedRate(new WindowCleaningThread(), 
                WID_CLEANING_PERIOD_MS, WID_CLEANING_PERIOD_MS);
    }

    @Override
    protected void post(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // actionFor picks the handler from the request; any exception it or the handler throws
        // becomes a 500 reply carrying an XML error with the exception message.
        try {
            UploadAction.actionFor(req).use(this)
            .post(req, resp);
        } catch (Exception exc) {
            log().error("Error service client upload request.", exc);
            UploadUtils.writeResponse(resp, 500, UploadUtils.createError("Error serving upload request", exc.getMessage()));
        }
    }

    /**
     * These helpers look up the services on every call instead of caching them.
     */
    protected DocParser parser() {
        return Utils.locate(DocParser.class);
    }

    protected SpoolerRepository spoolerRepository() {
        return Utils.locate(SpoolerRepository.class);
    }

    protected ServiceDefinitionStore serviceStore() {
        return Utils.locate(ServiceDefinitionStore.class);
    }

    protected String generateSID() {
        return UUID.randomUUID().toString();
    }

    private boolean hasSpooler(String windowId) {
        return widSpoolerMap.containsKey(windowId);
    }

    private String getSpoolerUri(String windowId) {
        return widSpoolerMap.get(windowId);
    }

    /**
     * Replaces any earlier sid list for the wid with a fresh empty one; it is called only when the
     * wid had no spooler yet.
     */
    private void registerSpooler(String windowId, String spoolerUri) {
        widSpoolerMap.put(windowId, spoolerUri);
        widSidListMap.put(windowId, new ArrayList<String>());
    }

    /**
     * Returns the Spooler registered for {@code windowId} if it exists; otherwise:
     * the specified {@code efReuseSpooler} Spooler is returned;
     * if not specified, a new Spooler is returned.
     * In any case the Spooler is registered to {@code windowId}
     * @param windowId the windowId to look up
     * @param efReuseSpooler a set spooler uri, specified through the EF_REUSE_SPOOLER request parameter
     * @param targetServiceInfo the service whose spooler info is used when a new spooler is created
     * @return the URI of the retrieved spooler
     * @throws IOException if the new spooler cannot be created
     */
    protected String retrieveSpoolerUri(String windowId, String efReuseSpooler, 
            ServiceInfo targetServiceInfo) throws IOException {
        // The request is taken from the thread-bound context and used only to find the user when a
        // new spooler must be created.
        final HttpServletRequest req = ContextUtils.getContext().getRequest();
        final String spoolerUri;
        // The whole check-then-create runs under the wid lock, so two concurrent requests for one
        // wid end up sharing a single spooler.
        synchronized (getLock(windowId)) {
            if (hasSpooler(windowId)) {
                spoolerUri = getSpoolerUri(windowId);
                log().debug("Retrieved spooler (" + spoolerUri + ") for windowId (" + windowId + ")");
            } else {
                // Order of preference: an existing registration, then a valid EF_REUSE_SPOOLER,
                // then a newly created spooler.
                if (isValidReuseSpooler(efReuseSpooler)) {
                    spoolerUri = efReuseSpooler;
                    log().debug("Reused spooler (" + spoolerUri + ") from EF_REUSE_SPOOLER parameter for windowId (" + windowId + ")");
                } else {
                    User user = ServerUtils.getUserFrom(req);
                    spoolerUri = createSpooler(user, targetServiceInfo);
                    log().debug("New spooler (" + spoolerUri + ") created for windowId (" + windowId + ")");
                }
                registerSpooler(windowId, spoolerUri);
                log().debug("Registering windowId (" + windowId + ") with spooler (" + spoolerUri + ")");
            }
            // Every retrieval refreshes the window timestamp, even for an already registered
            // spooler, which postpones its cleanup.
            touchWid(windowId);
        }
        return spoolerUri;
    }

    /**
     * Check and insert happen under the map's monitor, so concurrent callers get the same object;
     * after removeLock the next call makes a fresh one.
     */
    private Object getLock(String wid) {
        synchronized (widLockMap) {
            if (!widLockMap.containsKey(wid)) {
                widLockMap.put(wid, new Object());
            }
            return widLockMap.get(wid);
        }
    }

    private void removeLock(String wid) {
        synchronized (widLockMap) {  widLockMap.remove(wid); }
    }

    /**
     * True only for a non-void URI the repository resolves; an unknown URI logs a warning and the
     * caller falls back to creating a spooler.
     */
    private boolean isValidReuseSpooler(final String efReuseSpooler) {
        boolean result = false;
        if (!Utils.isVoid(efReuseSpooler)) {
            Spooler spooler = spoolerRepository().getSpooler(efReuseSpooler);
            if (spooler != null) {
                result = true;
            } else {
                log().warn("Specified spooler from EF_REUSE_SPOOLER" 
                        + " (" + efReuseSpooler + ") does not exist");
            }
        }
        return result;
    }

    /**
     * All metadata and the server-local flag are set on the new spooler before the single update
     * call stores them.
     */
    private String createSpooler(final User user, final ServiceInfo serviceInfo) throws IOException {
        final SpoolerInfo spoolerInfo = findSpoolerInfo(serviceInfo);
        log().debug("Target spooler info (" + spoolerInfo + ")");
        final Spooler spooler = spoolerRepository().create(spoolerInfo, user);

        spooler.setMetadata("EF_CREATOR_SERVICE_URI", serviceInfo.getURI());
        spooler.setMetadata(METADATA_UPLOAD_CREATED_SPOOLER, "true");
        spooler.forceServerLocal(true);
        setSpoolerHidden(spooler);

        spoolerRepository().update(spooler);
        return spooler.getURI();
    }

    private void setSpoolerHidden(Spooler spooler) { 
        if (!spooler.isHidden()) {
            spooler.setMetadata("EF_SPOOLER_HIDDEN", "true");
            spooler.setMetadata(METADATA_UPLOAD_SPOOLER_SET_HIDDEN, "true");
        } else {
            spooler.setMetadata(METADATA_UPLOAD_SPOOLER_SET_HIDDEN, "false");
        }
    }

    /**
     * Example: a visible spooler created here gets the flag "true", so reset sets
     * EF_SPOOLER_HIDDEN to "false" and drops the flag. Without the flag, for instance on a reused
     * spooler, nothing is changed or updated.
     */
    private void resetSpoolerHidden(String spoolerUri) { 
        Spooler spooler = spoolerRepository().getSpooler(spoolerUri);
        if (spooler != null) {
            Spooler.Metadata uploadSetHidden = spooler.getMetadata(
                    UploadController.METADATA_UPLOAD_SPOOLER_SET_HIDDEN);
            if (uploadSetHidden != null) {
                // Boolean.valueOf yields true only for "true", ignoring case; any other value
                // leaves the hidden setting alone.
                boolean toSet = Boolean.valueOf(uploadSetHidden.getValue());
                if (toSet) {
                    spooler.setMetadata("EF_SPOOLER_HIDDEN", "false");
                }
                spooler.removeMetadata(METADATA_UPLOAD_SPOOLER_SET_HIDDEN);
                spoolerRepository().update(spooler);
            }
        }
    }

    /**
     * A null service gets the default UploadSpoolerInfo under EF_SPOOLER_DIR; a service without
     * spooler info throws IOException, which propagates out of retrieveSpoolerUri.
     */
    private SpoolerInfo findSpoolerInfo(ServiceInfo serviceInfo) throws IOException {
        SpoolerInfo spoolerInfo = null;
        if (serviceInfo != null) {
            spoolerInfo = serviceInfo.getSpooler();
            if (spoolerInfo == null) {
                throw new IOException("No Spooler Info is defined for service ("
                        + serviceInfo.getURI() + ")");
            }
        } else {
            log().debug("Using default UploadSpoolerInfo");
            spoolerInfo = new UploadSpoolerInfo(Utils.getProperty("EF_SPOOLER_DIR")); 
        }
        return spoolerInfo;
    }

    /**
     * Precondition: the wid's sid list must already exist from registerSpooler, otherwise get
     * returns null and the add throws NullPointerException.
     */
    protected void registerSessionParams(final UploadSessionParams uploadSessionParams) {
        String wid = uploadSessionParams.getWid();
        synchronized (getLock(wid)) {
            sidParamsMap.put (uploadSessionParams.getSid(), uploadSessionParams);
            widSidListMap.get(wid).add(uploadSessionParams.getSid());
            touchWid(wid);
        }
    }

    private void touchWid(String wid) {
        widTsMap.put(wid, System.currentTimeMillis());
    }

    /**
     * Removes the session's params, its sid from the window list and its transactions, then
     * unhides the spooler if this controller hid it; the window itself stays until the cleaner
     * drops it.
     */
    protected void removeSession(String sid) {
        UploadSessionParams uploadSessionParams = sidParamsMap.remove(sid);
        List<String> widSidList = widSidListMap.get(uploadSessionParams.getWid());
        if (widSidList != null) widSidList.remove(sid);
        TransactionData.remove(sid);

        resetSpoolerHidden(uploadSessionParams.getSpoolerUri());
    }

    /**
     * An unknown sid throws instead of returning null; getSpooler and newTransaction depend on
     * this.
     */
    protected UploadSessionParams getSessionParams(final String sid) throws IOException {
        UploadSessionParams uploadSessionParams = sidParamsMap.get(sid);
        if (uploadSessionParams == null)
            throw new IOException("Session (" + sid + ") does not exist");
        return uploadSessionParams;
    }

    protected Spooler getSpooler(final String sid) throws IOException {
        final UploadSessionParams sessionParams = getSessionParams(sid);
        final String spoolerUri = sessionParams.getSpoolerUri();
        // May still return null when the spooler no longer exists in the repository.
        return spoolerRepository().getSpooler(spoolerUri);
    }

    /**
     * The property is read in hours, so "2" gives 7,200,000 ms; a non-numeric value makes
     * Long.parseLong throw NumberFormatException.
     */
    protected long getUploadSessionTimeoutMs() {
        String uploadTimeout = Utils.getProperty("ef.upload.session.timeout",
                Integer.toString(DEFAULT_UPLOAD_WINDOW_TIMEOUT_HR));
        long timeout = Long.parseLong(uploadTimeout) * 3600L * 1000L;
        return timeout;
    }

    /**
     * Removes windows information (wid, spooler, sids, sessions, transactions) old enough
     * (see {@link UploadController#getUploadSessionTimeoutMs()}) 
     */
    class WindowCleaningThread extends TimerTask {
        @Override
        public void run() {
            // The clock and timeout are read once per run and used for every window.
            long now = System.currentTimeMillis();
            long timeout = getUploadSessionTimeoutMs();
            // Iterates over a snapshot array of the keys, so removing entries inside the loop is
            // allowed.
            for (final String wid : widTsMap.keySet().toArray(new String[widTsMap.size()])) {
                synchronized (getLock(wid)) {
                    // With a 72-hour timeout, a window last touched 73 hours ago exceeds
                    // 259,200,000 ms and is cleaned; exactly 72 hours is kept.
                    if (now - widTsMap.get(wid) > timeout) {
                        log().debug("Cleaning upload window (" + wid + ") and all its sessions and transations");
                        // Unlike removeSession, this leaves the spooler's hidden metadata
                        // unchanged.
                        removeSessions(wid);
                        widSpoolerMap.remove(wid);
                        widTsMap.remove(wid);
                        // The lock is removed while still held; a later getLock for the same wid
                        // creates a new object.
                        removeLock(wid);
                    }
                }
            }
        }

        private void removeSessions(String wid) {
            if (widSidListMap.containsKey(wid)) {
                for (final String sid : widSidListMap.get(wid)) {
                    log().debug("Removing session (" + sid + ")");
                    sidParamsMap.remove(sid);
                    TransactionData.remove(sid);
                }
            }
            widSidListMap.remove(wid);
        }
    }

    /**
     * The tid is 8 random decimal digits; together with the sid it is the key that
     * getTransactionData and UploadTransaction use. An unknown sid throws IOException from
     * getSpooler.
     */
    protected String newTransaction(String sid, String name, String hash) throws IOException {
        String tid = RandomStringUtils.randomNumeric(8);
        final TransactionData uploadData = TransactionData.newData(sid, tid, getSpooler(sid).getURI(), 
                getSessionParams(sid).getClientType());
        uploadData.setHash(hash);
        uploadData.setName(name);
        return tid;
    }

    /**
     * Returns null when no transaction exists for the pair, which UploadTransaction checks.
     */
    protected TransactionData getTransactionData(String sid, String tid) {
        return TransactionData.get(sid, tid);
    }
}
