/*
 * Keeps spoolers in a shared distributed map keyed by URI, plus a second map from guest id to the
 * URIs that guest may see, and hands callers per-thread proxy objects instead of the stored
 * instances. Creating a spooler goes through the factory, then through add under a per-URI key
 * lock, and then a proxy is cached in the calling thread's proxy map. Updates write a proxy's
 * stored instance back under the same key lock. Deletes run a RemoveSpoolerService, remove or
 * rename the working directory, and apply ACL and post-processing to the output before the spooler
 * leaves the maps. init must be called after construction.
 */
package com.raldanor.server.spoolers;

import com.raldanor.acl.AuthorizationManager;
import com.raldanor.common.User;
import com.raldanor.common.authorization.AuthenticationManager;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.context.ExecutionContext;
import com.raldanor.common.service.InvalidQueryException;
import com.raldanor.common.service.RemoveSpoolerService;
import com.raldanor.common.service.ServiceExecutor;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerFactory;
import com.raldanor.common.service.SpoolerInfo;
import com.raldanor.common.service.SpoolerMatcher;
import com.raldanor.common.service.SpoolerReaper;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.log.LoggingContext;
import com.raldanor.server.SynthesizedExecutionEnvironment;
import com.raldanor.server.enterprise.SpoolerDataStructureProvider;
import com.raldanor.server.processor.RaldaNorPostProcessor;
import com.hazelcast.core.IMap;
import com.hazelcast.query.Predicates;
import com.quaronia.neutro.master.exceptions.InvalidTokenCreationException;
import com.quaronia.neutro.master.exceptions.InvalidTokenOperationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.script.ScriptException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Node;

public class DefaultSpoolerRepository implements SpoolerRepository {

    /**
     * Seconds to wait for a per-key lock in update and in guest-list edits; when the wait runs
     * out, the operation is logged as failed and skipped rather than thrown to the caller.
     */
    private static final int TRYLOCK_WAIT_SECS = 90;

    /**
     * Put in front of a working directory's name when the directory can't be deleted, so
     * /spool/abc is renamed to /spool/DEAD_abc in the same parent.
     */
    private static final String DEATH_PREFIX = "DEAD_";
    /**
     * System property read by resetRepository; only when it parses as true does startup drop
     * stored entries whose working directory no longer exists.
     */
    private static final String EF_RESET_REPOSITORY_ONSTARTUP = "ef.reset.repository.onstartup";

    /**
     * Created by initRepositoryDir during construction if it does not exist yet.
     */
    private final File repositoryDirectory;

    private final SpoolerFactory spoolerFactory;
    private final ServiceExecutor serviceExecutor;
    private final AuthorizationManager aclManager;
    private final RaldaNorPostProcessor postProcessor;
    /**
     * Lists are stored whole, so each change reads the list, edits it and puts it back while
     * holding that guest id's key lock.
     */
    private final IMap<String, List<String>> spoolerUriByGuest;
    /**
     * Map key locks on a URI serialize add, delete and update of that spooler; the extra key
     * "MAPLOCK" is locked only to guard startup initialization.
     */
    private final IMap<String, Spooler> spoolers;
    /**
     * Each thread gets its own URI-to-proxy cache, filled lazily; entries leave it on delete, on
     * reconciliation in updateProxyMap or through clearSpoolerProxyMap.
     */
    private final ThreadLocal<Map<String, Spooler>> spoolerProxyMaps = new ThreadLocal<Map<String, Spooler>>() {

        @Override
        protected Map<String, Spooler> initialValue() {
            return new HashMap<>();
        }
    };

    /**
     * Supplies both shared maps, the startup flag and the reaper timestamp.
     */
    private final SpoolerDataStructureProvider hazelcast;

    /**
     * Started at the end of init and cancelled by shutdown.
     */
    private final SpoolerReaper reaper;

    /**
     * Read and written only inside synchronized methods, so every thread sees the latest value.
     */
    private boolean isShutdown = false;

    public DefaultSpoolerRepository(File repositoryDirectory, SpoolerFactory spoolerFactory,
            SpoolerDataStructureProvider spoolerDsp,
            ServiceExecutor serviceExecutor, AuthorizationManager aclManager,
            RaldaNorPostProcessor postProcessor)
            throws FileNotFoundException, InterruptedException {

        // The directory is created first, so if it can't be made, construction ends with an Error
        // before any shared map is fetched.
        this.repositoryDirectory = repositoryDirectory;
        initRepositoryDir(repositoryDirectory);

        this.spoolerFactory = spoolerFactory;
        this.serviceExecutor = serviceExecutor;
        this.aclManager = aclManager;
        this.postProcessor = postProcessor;

        hazelcast = spoolerDsp;

        spoolerUriByGuest = hazelcast.getSpoolerGuestsMap();

        spoolers = hazelcast.getSpoolerMap();

        // The reaper is built with the shared timestamp but not started; init does that.
        reaper = new DefaultSpoolerReaper(hazelcast.getReaperTimestamp());
    }

    @Override
    public void init() {
        try {
            // If the wait for the map lock is interrupted, the repository shuts itself down, which
            // cancels the reaper even though reaper.start was not reached.
            initSpoolers();

            reaper.start();
        } catch (InterruptedException ie) {
            getLog().warn("It was interrupted while initializing.");
            shutdown();
        }
    }

    @Override
    public synchronized void shutdown() {
        isShutdown = true;
        reaper.cancel();
    }

    public synchronized boolean isShutdown() {
        return isShutdown;
    }

    private void initSpoolers() throws InterruptedException {
        // Waits up to five minutes for the whole-map lock; if it is not granted, initialization is
        // skipped without a log entry and init goes on to start the reaper.
        if (spoolers.tryLock("MAPLOCK", 5 * 60, TimeUnit.SECONDS)) {
            try {
                // The shared flag can move from 0 to 1 only once, so only the first caller to win
                // it walks the stored spoolers; every later caller sees 1 and leaves the entries
                // alone.
                if (hazelcast.getSpoolersInitFlag().compareAndSet(0L, 1L)) {
                    for (Spooler spooler : spoolers.values()) {
                        // An entry is dropped only under the reset property with a missing
                        // directory; every other entry gets default metadata and is re-put into
                        // both maps.
                        if (shouldDelete(spooler)) {
                            spoolers.remove(spooler.getURI());
                        } else {
                            initSpooler(spooler);
                        }
                    }
                }
            } finally {
                // Unlocking in finally keeps a failure while walking the map from leaving
                // "MAPLOCK" held.
                spoolers.unlock("MAPLOCK");
            }
        }
    }

    private void initSpooler(Spooler spooler) {
        // The directory check only logs; metadata is filled in before the spooler is re-put so the
        // stored copy carries it, and the guest index is rebuilt last.
        checkWorkingDir(spooler);
        setupSpoolerProjectMetadata(spooler);
        addToSpoolersMap(spooler);
        addToGuestSpoolersMap(spooler);
    }

    private void checkWorkingDir(Spooler spooler) {
        // A missing directory is only reported at info level; the entry stays in the repository.
        if (!spooler.getWorkingDirectory().exists()
                && getLog().isInfoEnabled()) {
            getLog().info(
                    "Spooler directory (" + spooler.getWorkingDirectory().getAbsolutePath()
                            + ") does not exist but repository entry has not been removed");
        }
    }

    /**
     * Has no effect when called.
     */
    void scheduleReaper() {
        // intentionally empty
    }

    protected Log getLog() {
        // The logger is looked up on every call by runtime class, so a subclass logs under its own
        // name.
        return LogFactory.getLog(getClass());
    }

    protected File repositoryDir() {
        return repositoryDirectory;
    }

    protected SpoolerFactory spoolerFactory() {
        return spoolerFactory;
    }

    protected void initRepositoryDir(File repository) {
        // An existing path is used as is; only a missing path that mkdirs fails to create ends
        // construction, with an Error rather than a checked exception.
        if (!repository.exists()) {
            if (!repository.mkdirs()) {
                if (getLog().isFatalErrorEnabled()) {
                    getLog().fatalError(
                            "couldn't create repository (" + repository.getAbsolutePath() + ")");
                }
                throw new Error("RaldaNor couldn't create repository ("
                        + repository.getAbsolutePath() + ")");
            }
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug("using spoolerDir (" + repository.getAbsolutePath() + ")");
        }
    }

    /**
     * Answers true if the spooler should be removed from the repository.
     * 
     */

    private static boolean shouldDelete(Spooler spooler) {
        // True only when the reset property is true and the working directory is gone; with the
        // property unset, an entry is kept even if its directory has been deleted.
        if (resetRepository()) {
            if (!spooler.getWorkingDirectory().exists()) {
                return true;
            }
        }
        return false;
    }

    private static boolean resetRepository() {
        // Boolean.valueOf yields true only for "true" in any case; an absent property (null) or
        // any other text gives false.
        return Boolean.valueOf(Utils.getProperty(EF_RESET_REPOSITORY_ONSTARTUP));
    }

    @Override
    public Set<Spooler> getAllSpoolers() {

        // The thread's proxy map is reconciled with the shared map before copying, so the set
        // holds one proxy per stored URI.
        return new HashSet<>(getFullProxyMap().values());
    }

    @Override
    public Spooler create(SpoolerInfo spoolerInfo, User user) {

        // create local object
        final SpoolerImpl spoolerImpl = (SpoolerImpl) spoolerFactory().create(spoolerInfo, user);
        // A duplicate URI makes add throw, so no proxy is made; a spooler with negative ttl or
        // marked deleted is not stored, yet a proxy for it is still returned.
        add(spoolerImpl);

        // return out proxy
        return createAndPutProxy(spoolerImpl);
    }

    /**
     * Null input is rejected before any lock is taken. Locking the URI key before containsKey
     * means two concurrent adds of the same URI cannot both pass the duplicate check.
     */
    void add(Spooler spooler) {
        if (spooler == null) {
            throw new IllegalArgumentException("Null spooler");
        }
        spoolers.lock(spooler.getURI());
        try {
            if (spoolers.containsKey(spooler.getURI())) {
                throw new SpoolerCreateException("Duplicate spooler with uri ("
                        + spooler.getURI() + ")");
            }

            // retain if spooler can live
            if (spooler.ttl() >= 0 && !spooler.isDeleted()) {
                // Reached only when ttl is zero or more and the spooler is not deleted; with ttl
                // -1 the spooler is skipped with just a debug line and no error.
                addToMaps(spooler);
                if (getLog().isDebugEnabled()) {
                    getLog().debug("Spooler (" + spooler + ") added to internal maps");
                }
            } else {
                if (getLog().isDebugEnabled()) {
                    getLog().debug("Spooler (" + spooler + ") NOT added to internal maps");
                }
            }
        } finally {
            // Unlocked in finally so a thrown SpoolerCreateException does not leave the key
            // locked.
            spoolers.unlock(spooler.getURI());
        }
    }

    private void addToMaps(Spooler spooler) {
        addToSpoolersMap(spooler);
        addToGuestSpoolersMap(spooler);
    }

    private static void setupSpoolerProjectMetadata(Spooler spooler) {
        // Only fills the project when it is absent, taking ef.spooler.default.project or "Default"
        // when that property is unset.
        if (spooler.getMetadata("EF_SPOOLER_PROJECT") == null) {
            spooler.setMetadata(
                    "EF_SPOOLER_PROJECT",
                    Utils.getProperty("ef.spooler.default.project", "Default"));
        }
    }

    private void addToSpoolersMap(Spooler spooler) {
        // A TTL of 0 keeps the entry with no expiry, and set replaces any existing entry for the
        // URI without returning the old value.
        spoolers.set(spooler.getURI(), spooler, 0L, TimeUnit.DAYS);
    }

    private void addToGuestSpoolersMap(Spooler spooler) {
        // Each guest's list is edited separately under its own key lock, so one guest's lock
        // timeout does not stop the others.
        for (SpoolerGuest guest : spooler.getGuests()) {
            addToGuestSpoolers(guest.getId(), spooler.getURI());
        }
    }

    private void removeFromGuestSpoolers(Spooler spooler) {
        for (SpoolerGuest guest : spooler.getGuests()) {
            removeFromGuestSpoolers(guest.getId(), spooler.getURI());
        }
    }

    /**
     * Always leaves the guest with an entry: a missing list is stored as an empty one. Example:
     * [u1,u2] minus u1 puts [u2]; [u2] minus u3 changes nothing and writes nothing; no list puts
     * [].
     */
    private void removeFromGuestSpoolers(String guestId, String spoolerUri) {
        try {
            // A lock timeout or interrupt is only logged; the caller is not told the URI may still
            // be listed.
            if (spoolerUriByGuest.tryLock(guestId, TRYLOCK_WAIT_SECS, TimeUnit.SECONDS)) {
                try {
                    final List<String> tmpSpoolerUriList;
                    List<String> spoolerUriList = tmpSpoolerUriList = spoolerUriByGuest
                            .get(guestId);
                    if (spoolerUriList == null) {
                        spoolerUriList = new ArrayList<>();
                    }
                    final boolean modified = spoolerUriList.remove(spoolerUri);
                    if (modified || tmpSpoolerUriList == null) {
                        // The edited list is written back explicitly so the map holds the change;
                        // tmpSpoolerUriList records whether the map had a list at all.
                        spoolerUriByGuest.put(guestId, spoolerUriList);
                    }
                } finally {
                    spoolerUriByGuest.unlock(guestId);
                }
            } else {
                getLog().error(
                        "Failed to get spooler uri list for guest ("
                                + guestId + "), timeout expired.");
            }
        } catch (InterruptedException ie) {
            getLog().error(
                    "Failed to get spooler uri list for guest ("
                            + guestId + "), the thread was interrupted.");
        }
    }

    /**
     * Adds a URI at most once per guest. Example: [u1] plus u1 leaves the list unwritten; [u1]
     * plus u2 puts [u1,u2]; no list plus u1 puts [u1].
     */
    private void addToGuestSpoolers(String guestId, String spoolerUri) {
        try {
            if (spoolerUriByGuest.tryLock(guestId, TRYLOCK_WAIT_SECS, TimeUnit.SECONDS)) {
                try {
                    List<String> spoolerUriList = spoolerUriByGuest.get(guestId);
                    if (spoolerUriList == null) {
                        spoolerUriList = new ArrayList<>();
                    }
                    // The put sits inside this check, so a URI already present causes no write to
                    // the shared map.
                    if (!spoolerUriList.contains(spoolerUri)) {
                        spoolerUriList.add(spoolerUri);
                        spoolerUriByGuest.put(guestId, spoolerUriList);
                    }
                } finally {
                    spoolerUriByGuest.unlock(guestId);
                }
            } else {
                getLog().error(
                        "Failed to get spooler uri list for guest ("
                                + guestId + "), timeout expired.");
            }
        } catch (InterruptedException ie) {
            getLog().error(
                    "Failed to get spooler uri list for guest ("
                            + guestId + "), the thread was interrupted.");
        }
    }

    private Collection<Spooler> getUserSpoolers(String username) {
        // A null username gives an immutable empty list; otherwise the map is queried on its
        // ownerName attribute.
        Collection<Spooler> spoolerCollection = Collections.emptyList();
        if (username != null) {
            spoolerCollection = spoolers.values(Predicates.equal("ownerName", username));
        }
        return spoolerCollection;
    }

    private Collection<Spooler> getUserTypeSpoolers(String username, String type) {
        // Both username and type must be non-null, or the result is an empty immutable list.
        Collection<Spooler> spoolerCollection = Collections.emptyList();
        if (username != null && type != null) {
            spoolerCollection = spoolers.values(Predicates.and(
                    Predicates.equal("ownerName", username),
                    Predicates.equal("type", type)));
        }
        return spoolerCollection;
    }

    /**
     * A null guest yields an empty key set and so an empty result. URIs listed for the guest whose
     * spooler is no longer stored are simply absent from getAll's result.
     */
    private Collection<Spooler> getGuestSpoolerList(SpoolerGuest guest) {
        final List<String> spoolerUriList;
        if (guest != null) {
            spoolerUriList = getGuestSpoolerUriList(guest.getId());
        } else {
            spoolerUriList = Collections.emptyList();
        }
        return spoolers.getAll(new HashSet<>(spoolerUriList)).values();
    }

    /**
     * putIfAbsent both reads and, for an unknown guest, stores an empty list, so this lookup can
     * write to the shared map; it returns the stored list or the new empty one.
     */
    private List<String> getGuestSpoolerUriList(String guestId) {
        final List<String> emptyList = new ArrayList<>();
        final List<String> uriList = spoolerUriByGuest.putIfAbsent(guestId, emptyList);
        return (uriList != null ? uriList : emptyList);
    }

    @Override
    public boolean delete(Spooler spooler) throws ServiceExecuteException {
        // A plain delete is not a reaper call, so a spooler that can still live is deleted too.
        return delete(spooler, false);
    }

    @Override
    public boolean delete(Spooler spooler, boolean isReaper) throws ServiceExecuteException {
        // A null spooler returns false. The URI lock is held across the service run and directory
        // removal, so add and update for the same URI wait; maps are cleared only when deleteImpl
        // returns true.
        boolean wasDestroyed = false;

        if (spooler != null) {
            final String spoolerUri = spooler.getURI();
            // get the lock
            spoolers.lock(spoolerUri);
            try {
                if (deleteImpl(spooler, isReaper)) {

                    if (getLog().isDebugEnabled()) {
                        getLog().debug(
                                String.format(
                                        "Spooler (%s) is going to be destroyed", spooler));
                    }

                    // remove it from the maps
                    removeFromMaps(spooler);
                    wasDestroyed = true;

                    getLog().debug("removed spooler (" + spoolerUri + ")");
                } else {
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("Spooler (" + spoolerUri + ") has not been removed.");
                    }
                }
            } finally {
                spoolers.unlock(spoolerUri);
            }
        }
        return wasDestroyed;
    }

    /**
     * For reaper calls a spooler that can still live is skipped. Calls that are not from the
     * reaper and have a request in context run executeDelete directly; the others run it inside a
     * SynthesizedExecutionEnvironment closed by try-with-resources. A ServiceExecuteException
     * propagates; any other exception is logged and the result stays false.
     */
    boolean deleteImpl(Spooler spooler, boolean isReaper) throws ServiceExecuteException {
        try {
            // check if the spooler it may be deleted later (if the spooler is
            // reclaimable result is false)
            if (isReaper && spooler.canLive()) {
                return false;
            }
            // The context user is used when there is one, otherwise the spooler's own user.
            final User user = retrieveUser(ContextUtils.getContext(), spooler);
            final RemoveSpoolerService rss = new RemoveSpoolerService(spooler, isReaper, user);

            boolean result = false;
            try {
                // executeDelete reads the request from the context, so it is called outside the
                // synthesized environment only when a request is present.
                if (!isReaper && !isEmptyContext()) {
                    result = executeDelete(user, rss, spooler);
                } else {
                    try (final SynthesizedExecutionEnvironment sexenv = new SynthesizedExecutionEnvironment(
                            user, rss.getServiceInfo())) {
                        result = executeDelete(user, rss, spooler);
                    }
                }
            } catch (final ServiceExecuteException see) {
                throw see;
            } catch (final Exception exc) {
                getLog().error(
                        "Error removing spooler (" + spooler.getURI() + ") - "
                                + exc.getClass().getName() + ": " + exc.getMessage());
            }
            return result;
        } catch (final Throwable t) {
            throw t;
        }
    }

    /**
     * @return True if the current context is empty
     */
    private boolean isEmptyContext() {
        // The context counts as empty when it carries no HTTP request.
        if (ContextUtils.getContext().getRequest() == null) {
            return true;
        }
        return false;
    }

    /**
     * True only when the service reports the spooler deleted and its directory is gone or renamed.
     * Example: service deletes but both deletion and rename of the directory fail, so false is
     * returned and the spooler stays in the maps.
     */
    private boolean executeDelete(final User user, final RemoveSpoolerService rss,
            final Spooler spooler) throws ServiceExecuteException {
        boolean result;
        // Flag the request as being in spooler removal
        final HttpServletRequest request = ContextUtils.getContext().getRequest();
        // The flag stays on the request through the service run and post-processing, and the
        // finally below removes it even when execute throws.
        request.setAttribute("IS_ON_SPOOLER_REMOVAL", "true");
        try {
            final RemoveSpoolerService rssResult = (RemoveSpoolerService) serviceExecutor
                    .execute(rss);

            result = false;

            // if the spooler has been removed, then we delete statically the
            // spooler directory
            boolean spoolerDirDeleted = false;
            // The directory is touched only after the service reports the spooler deleted;
            // otherwise spoolerDirDeleted stays false and so does the result.
            if (rssResult.spoolerDeleted()) {
                spoolerDirDeleted = deleteSpoolerDir(spooler);
            }

            if (getLog().isDebugEnabled()) {
                getLog().debug(
                        "RemoveSpoolerService executed on spooler (" + spooler.getURI()
                                + ") - exitCode (" + rssResult.exitCode() + ")");
            }

            final Node outputNode = rssResult.toNode();
            // ACL is applied for the spooler's owner and the service's plugin path, then the same
            // document is post-processed with the acting user; both steps do nothing when toNode
            // gives null.
            applyACL(outputNode, spooler.getOwnerName(), RemoveSpoolerService.DEFAULT_PLUGIN_PATH);
            postProcess(outputNode, user);

            result = rssResult.spoolerDeleted() && spoolerDirDeleted;

        } finally {
            // Removing the flag
            request.removeAttribute("IS_ON_SPOOLER_REMOVAL");
        }

        return result;
    }

    /**
     * When deletion fails, a successful rename to the dead name still counts as success for the
     * caller.
     */
    private boolean deleteSpoolerDir(Spooler spooler) {
        final File d = spooler.getWorkingDirectory();
        if (!deleteDir(d, getLog())) {
            getLog().error("Spooler (" + d.getAbsolutePath() + ") NOT removed");
            return createDeadSpooler(d, spooler.getOwnerName());
        }
        return true;
    }

    /**
     * The path and user go into the logging context before either log line, so both the rename and
     * the failure are logged with them on the "deadspooler" logger.
     */
    private static boolean createDeadSpooler(File dir, String username) {
        addToLoggingContext(dir.getAbsolutePath(), username);

        boolean deadSpoolerCreated = false;

        final String oldName = dir.getAbsolutePath();
        // The new name stays in the same parent directory; for dir /spool/abc it is
        // /spool/DEAD_abc.
        final String newName = dir.getParent() + File.separator + DEATH_PREFIX + dir.getName();
        if (dir.renameTo(new File(newName))) {
            getDeadSpoolerLog().info(
                    "Spooler (" + oldName + ") was renamed to ("
                            + newName + ")");
            deadSpoolerCreated = true;
        } else {
            getDeadSpoolerLog().warn(
                    "COULD NOT rename spooler (" + dir.getAbsolutePath()
                            + ") to (" + newName + ")");
        }

        return deadSpoolerCreated;
    }

    private static void addToLoggingContext(String absPath, String username) {
        final LoggingContext context = LoggingContext.getCurrentLoggingContext();
        // Backslashes become forward slashes so Windows paths appear in the same form as others.
        context.add("EF_SPOOLER", absPath.replace('\\', '/'));
        context.add("EF_USER", username);

    }

    private static Log getDeadSpoolerLog() {
        return LogFactory.getLog("deadspooler");
    }

    /**
     * A missing directory counts as deleted. A path containing '*' is refused. On Windows
     * FileUtils.deleteDirectory removes the whole tree; elsewhere File.delete removes only a file
     * or an empty directory, so a non-empty directory returns false and leads to the rename.
     */
    private static boolean deleteDir(File dir, Log log) {
        final String absPath = dir.getAbsolutePath();
        if (!dir.exists()) {
            if (log.isDebugEnabled()) {
                log.debug(absPath + " does not exist."); //$NON-NLS-1$
            }
            return true;
        }
        if (absPath.indexOf('*') != -1) {
            return false;
        }
        if (dir.exists()) {
            if (Utils.isWindows()) {
                try {
                    FileUtils.deleteDirectory(dir);
                    return true;
                } catch (final IOException ioe) {
                    log.warn("Could not delete the directory", ioe);
                    return false;
                }
            } else {
                return dir.delete();
            }
        }

        return true;
    }

    /**
     * A null context or a context without a user falls back to the spooler's own user.
     */
    private static User retrieveUser(ExecutionContext context, Spooler spooler) {
        User user;
        if (context != null && context.getUser() != null) {
            user = ContextUtils.getContext().getUser();
        } else {
            // no user in the context, fall back to the spooler's user
            user = spooler.getUser();
        }
        return user;
    }

    /**
     * ACL is applied to the whole document that owns the node, not only to the node.
     */
    private void applyACL(Node node, String username, String pluginPath) {
        if (node != null) {
            aclManager.applyACL(node.getOwnerDocument(), username, pluginPath);
        }
    }

    private void postProcess(Node node, User user) {
        if (node != null) {
            // The post-processor gets user, this repository and the located AuthenticationManager;
            // request and response are added only when the context has them.
            final Map<String, Object> environment = new HashMap<>();
            environment.put("user", user);
            environment.put("repository", this);
            environment.put("authentication.manager",
                    Utils.locate(AuthenticationManager.class));

            final HttpServletRequest request = ContextUtils.getContext().getRequest();
            final HttpServletResponse response = ContextUtils.getContext().getResponse();

            if (request != null) {
                environment.put("request", request);
            }

            if (response != null) {
                environment.put("response", response);
            }

            postProcessor.process(node.getOwnerDocument(), environment);
        }
    }

    /**
     * Only this thread's proxy map is pruned here; other threads drop their proxies in
     * getAllSpoolers' reconciliation or clearSpoolerProxyMap.
     */
    private void removeFromMaps(Spooler spooler) {
        if (spooler != null) {
            spoolers.remove(spooler.getURI());
            getProxyMap().remove(spooler.getURI());
            removeFromGuestSpoolers(spooler);
        }
    }

    @Override
    public Spooler getSpooler(String uri) {
        Spooler spooler = null;
        // A URI that Utils.isVoid rejects, or one that is not stored and not cached, gives null.
        if (!Utils.isVoid(uri)) {
            spooler = getSpoolerProxy(uri);
        }
        return spooler;
    }

    /**
     * Reuses the thread's cached proxy for the URI, otherwise wraps the given instance, which must
     * be a SpoolerImpl.
     */
    private Spooler getSpoolerProxy(Spooler spoolerImpl) {
        Spooler spooler = getProxyMap().get(spoolerImpl.getURI());
        if (spooler == null) {
            spooler = createAndPutProxy((SpoolerImpl) spoolerImpl);
        }
        return spooler;
    }

    Spooler getSpoolerProxy(String uri) {
        Spooler spooler = null;
        // A cached proxy is returned without checking the shared map; only a cache miss reads the
        // store.
        if (getProxyMap().containsKey(uri)) {
            spooler = getProxyMap().get(uri);
        } else {
            spooler = createAndPutProxy(uri);
        }
        return spooler;
    }

    /**
     * Returns null and caches nothing when the URI is not stored.
     */
    private Spooler createAndPutProxy(String uri) {
        Spooler spooler = null;
        final Spooler spoolerImpl = spoolers.get(uri);
        if (spoolerImpl != null) {
            spooler = createAndPutProxy((SpoolerImpl) spoolerImpl);
        }
        return spooler;
    }

    @SuppressWarnings("resource")
    private Spooler createAndPutProxy(SpoolerImpl spooler) {
        SpoolerProxy sproxy = new SpoolerProxy(spooler, this);
        getProxyMap().put(spooler.getURI(), sproxy);
        return sproxy;
    }

    /**
     * Gives the stored instance itself, with no proxy, or null when the URI is not stored.
     */
    SpoolerImpl getSpoolerImpl(String uri) {
        return (SpoolerImpl) spoolers.get(uri);
    }

    @Override
    public List<Spooler> getSpoolers(User user) {
        // Only spoolers owned by the user are returned; guest spoolers are not, unlike
        // querySpoolers; a null user or void username gives an empty list.
        final String username = user != null ? user.getUsername() : null;
        List<Spooler> spoolers = new ArrayList<>();
        if (!Utils.isVoid(username)) {
            spoolers = getSpoolerProxies(getUserSpoolers(username));
        }
        return spoolers;
    }

    /**
     * An empty collection returns an empty list without compiling the query; a void query keeps
     * every element; otherwise each spooler is tested with one matcher built once.
     */
    private static List<Spooler> filterSpoolerList(String query, Collection<Spooler> collection,
            final Log log) throws InvalidQueryException {

        final List<Spooler> resultList = new ArrayList<>();

        if (!collection.isEmpty()) {
            if (!Utils.isVoid(query)) {
                final SpoolerMatcher matcher = createSpoolerMatcher(query, log);
                final Iterator<Spooler> iter = collection.iterator();
                while (iter.hasNext()) {
                    final Spooler spooler = iter.next();
                    if (matcher.matches(spooler)) {
                        resultList.add(spooler);
                    }
                }
            } else {
                resultList.addAll(collection);
            }
        }
        return resultList;
    }

    @Override
    public List<Spooler> querySpoolers(User user, String query) throws InvalidQueryException {
        final String username = user != null ? user.getUsername() : null;
        List<Spooler> spoolers = new ArrayList<>();
        if (!Utils.isVoid(username)) {
            // Owned and guest spoolers are joined without removing duplicates, then filtered and
            // wrapped in this thread's proxies.
            spoolers = getSpoolerProxies(filterSpoolerList(
                    query,
                    union(
                            getUserSpoolers(username),
                            getGuestSpoolerList(SpoolerGuest.newSpoolerGuest(username))),
                    getLog()));
        }
        return spoolers;
    }

    @Override
    public List<Spooler> querySpoolers(User user, String query, String type)
            throws InvalidQueryException {
        final String username = user != null ? user.getUsername() : null;
        List<Spooler> spoolers = new ArrayList<>();
        // Both username and type are required; owned spoolers are filtered by a map predicate and
        // guest spoolers by filterByType in memory.
        if (!Utils.isVoid(username) && !Utils.isVoid(type)) {
            spoolers = getSpoolerProxies(filterSpoolerList(
                    query,
                    union(
                            getUserTypeSpoolers(username, type),
                            filterByType(getGuestSpoolerList(SpoolerGuest
                                    .newSpoolerGuest(username)), type)), getLog()));
        }
        return spoolers;
    }

    private Collection<Spooler> filterByType(Collection<Spooler> spoolerCollection, String type) {
        List<Spooler> spoolers = new ArrayList<>();
        for (Spooler spooler : spoolerCollection) {
            // Compares with equals on the spooler's type, so the match is exact and
            // case-sensitive.
            if (spooler.getType().equals(type)) {
                spoolers.add(spooler);
            }
        }
        return spoolers;
    }

    /**
     * Keeps order, first collection then second, and keeps duplicates; the list is sized up front
     * to the sum of both sizes.
     */
    private static <T> Collection<T> union(Collection<T> coll1, Collection<T> coll2) {
        final List<T> list = new ArrayList<>(coll1.size() + coll2.size());
        list.addAll(coll1);
        list.addAll(coll2);
        return list;
    }

    @Override
    public List<Spooler> querySpoolers(String query) throws InvalidQueryException {
        // Searches every stored spooler with no owner or guest restriction.
        return getSpoolerProxies(filterSpoolerList(query, spoolers.values(),
                getLog()));
    }

    /**
     * Each element goes through the thread's cache, so the same URI gives the same proxy object
     * within one thread.
     */
    private List<Spooler> getSpoolerProxies(Collection<Spooler> spoolerCollection) {
        List<Spooler> spoolerList = new ArrayList<>();
        for (Spooler spooler : spoolerCollection) {
            spoolerList.add(getSpoolerProxy(spooler));
        }
        return spoolerList;
    }

    /**
     * Each of the three failure kinds is logged with the query and rethrown as
     * InvalidQueryException carrying the original cause.
     */
    private static SpoolerMatcher createSpoolerMatcher(String query, Log log)
            throws InvalidQueryException {
        try {
            return new SpoolerMatcher(query);
        } catch (final ScriptException e) {
            log.error("Error evaluating query (" + query + ")", e);
            throw new InvalidQueryException("Error evaluating query (" + query
                    + ")", e);
        } catch (final InvalidTokenCreationException e) {
            log.error("Invalid token creation evaluating query ("
                    + query + ")", e);
            throw new InvalidQueryException("Invalid token creation evaluating query ("
                    + query + ")", e);
        } catch (final InvalidTokenOperationException e) {
            log.error("Invalid token operation evaluating query ("
                    + query + ")", e);
            throw new InvalidQueryException("Invalid token operation evaluating query ("
                    + query + ")", e);
        }
    }

    @Override
    public void update(Spooler spooler) {
        // Rejects null before any logging; the cast that follows accepts only a SpoolerProxy.
        if (spooler == null) {
            throw new IllegalArgumentException("Invalid null spooler");
        }

        if (!(spooler instanceof SpoolerProxy)) {
            getLog().error(
                    "Update spooler (" + spooler.getURI() + "), instance of class ("
                            + spooler.getClass() + ") should not happen");
        }

        getLog().debug("Updating spooler (" + spooler.getURI() + ")");

        update((SpoolerProxy) spooler);
    }

    /**
     * Under the URI key lock, the proxy is given the stored instance, then cleaned, then the
     * instance is written back to the store and its guests added to the guest index. A missing
     * entry, a lock timeout or an interrupt is only logged.
     */
    void update(SpoolerProxy spoolerProxy) {
        final String spoolerUri = spoolerProxy.getSpoolerUri();

        try {
            if (spoolers.tryLock(spoolerUri, TRYLOCK_WAIT_SECS, TimeUnit.SECONDS)) {
                try {
                    final SpoolerImpl spooler = (SpoolerImpl) spoolers.get(spoolerUri);
                    if (spooler != null) {
                        spoolerProxy.update(spooler);
                        spoolerProxy.clean();
                        addToMaps(spooler);
                    } else {
                        getLog().warn(
                                "Failed to update spooler (" + spoolerUri
                                        + "), it's no more on the repository!");
                    }
                } finally {
                    spoolers.unlock(spoolerUri);
                }
            } else {
                getLog().error(
                        "Failed to update spooler (" + spoolerUri
                                + "), lock timeout expired.");
            }
        } catch (InterruptedException ie) {
            getLog().error(
                    "Failed to update spooler (" + spoolerUri
                            + "), the thread was interrupted.");
        }
    }

    private Map<String, Spooler> getFullProxyMap() {
        // A full map is the thread's proxy map after reconciliation with the store.
        return updateProxyMap();
    }

    private Map<String, Spooler> getProxyMap() {
        return spoolerProxyMaps.get();
    }

    /**
     * Prunes proxies whose URI has left the store, then creates proxies for stored URIs not yet
     * cached. Example: cache {a,b} and store {b,c} remove a, keep b's existing proxy and add c. A
     * key removed in between gives null from createAndPutProxy and is skipped.
     */
    private Map<String, Spooler> updateProxyMap() {

        final Map<String, Spooler> proxyMap = getProxyMap();

        synchronized (proxyMap) {
            final Set<String> proxyKeySet = new HashSet<>(proxyMap.keySet());
            for (String proxyKey : proxyKeySet) {
                if (!spoolers.containsKey(proxyKey)) {
                    proxyMap.remove(proxyKey);
                }
            }
            final Set<String> centralKeySet = new HashSet<>(spoolers.keySet());
            centralKeySet.removeAll(proxyKeySet);
            for (String key : centralKeySet) {
                createAndPutProxy(key);
            }

            return proxyMap;
        }
    }

    public void clearSpoolerProxyMap() {
        // Clearing and then removing the thread-local means the next call in this thread starts
        // from a fresh empty map.
        spoolerProxyMaps.get().clear();
        spoolerProxyMaps.remove();
    }

    @Override
    public List<Spooler> querySpoolers(String query, String type) throws InvalidQueryException {
        // Searches all spoolers of the given type with no user restriction, then applies the query
        // filter.
        return getSpoolerProxies(filterSpoolerList(
                query,
                spoolers.values(Predicates.equal("type", type)),
                getLog()));
    }
}
