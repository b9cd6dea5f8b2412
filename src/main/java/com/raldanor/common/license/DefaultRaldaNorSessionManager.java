/*
 * Maps local HTTP sessions to an external id and invalidates a session by that id across the
 * cluster. valueBound and valueUnbound keep httpSessionMap in step with this server's sessions,
 * keyed by SessionDetails.generateIdFrom of the container session id. invalidate submits an
 * InvalidateSessionTask through the LicenseDataStructureProvider; wherever it runs, the task
 * locates this manager and invalidates the session if that server holds it. Session details live
 * in the shared sessionMap, which getSessionList filters to user-type entries. Details are
 * force-released when the task fails or the member count differs from the configured server
 * addresses.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.RaldaNorSessionManager;
import com.raldanor.server.enterprise.LicenseDataStructureProvider;
import com.hazelcast.core.IMap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Implementation of the RaldaNorSessionManager.
 * 
 */
public class DefaultRaldaNorSessionManager implements RaldaNorSessionManager, HttpSessionBindingListener {

    /**
     * Serializable so the provider can hand it to other members; it carries only the external id
     * and resolves the manager on the member where it runs.
     */
    public static class InvalidateSessionTask implements Callable<Void>, Serializable {

        private final String efSessionId;

        InvalidateSessionTask(String efSessionId) {
            this.efSessionId = efSessionId;
        }

        public Void call() throws Exception {
            getLog().debug("Invalidating session with external id (" + efSessionId + ")");
            // The cast assumes the located RaldaNorSessionManager is this class; any other
            // implementation fails here with ClassCastException.
            DefaultRaldaNorSessionManager efsm = ((DefaultRaldaNorSessionManager) Utils
                    .locate(RaldaNorSessionManager.class));
            efsm.invalidateLocal(efSessionId);
            return null;
        }

        private Log getLog() {
            return LogFactory.getLog(getClass());
        }

    }

    /**
     * Plain HashMap of this server's sessions only; it is not part of the shared provider
     * structures.
     */
    private final Map<String, HttpSession> httpSessionMap;
    private final LicenseDataStructureProvider licenseDsp;
    /**
     * Shared session details; its keys are what TokenAllocationTable.releaseSessionInfo receives.
     */
    private final IMap<String, SessionDetails> sessionMap;

    public DefaultRaldaNorSessionManager(LicenseDataStructureProvider licenseDsp) {
        httpSessionMap = new HashMap<String, HttpSession>();
        this.licenseDsp = licenseDsp;
        sessionMap = licenseDsp.getSessionMap();
    }

    public void valueBound(HttpSessionBindingEvent event) {
        HttpSession session = event.getSession();
        String outerId = SessionDetails.generateIdFrom(session.getId());
        // The first binding for an external id is kept, and later bindings for the same id do not
        // replace it.
        if (!httpSessionMap.containsKey(outerId)) {
            httpSessionMap.put(outerId, session);
        }

    }

    public void valueUnbound(HttpSessionBindingEvent event) {
        httpSessionMap.remove(SessionDetails.generateIdFrom(event.getSession().getId()));

    }

    public SessionDetailsList getSessionList() {
        SessionDetailsList sessionInfoList = new SessionDetailsList();
        for (SessionDetails sessionInfo : sessionMap.values()) {
            if (sessionInfo.isUserType()) {
                sessionInfoList.add(sessionInfo);
            }
        }
        return sessionInfoList;
    }

    /**
     * Returns false for a void id, or when the task is interrupted, fails or exceeds 120 seconds;
     * in those cases the details are also force-released. Example: a successful run with three
     * configured server addresses but two provider members still force-releases while returning
     * true.
     */
    public boolean invalidate(String efSessionId) {

        boolean result = true;

        if (Utils.isVoid(efSessionId)) {
            return false;
        }

        try {
            licenseDsp.execute(new InvalidateSessionTask(efSessionId), 120L, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException exc) {
            getLog().error(
                "Error invalidating the session (" + efSessionId + "), " + exc.getClass().getName() + ": "
                        + exc.getMessage());
            forceReleaseSessionDetails(efSessionId);
            result = false;
        }

        if (result && Utils.getServersAddresses().size() > 0) {
            if (licenseDsp.getMembers().size() != Utils.getServersAddresses().size()) {
                forceReleaseSessionDetails(efSessionId);
            }
        }

        return result;
    }

    /**
     * Matches on SessionDetails.getId() rather than on the map key and releases only the first
     * match.
     */
    private void forceReleaseSessionDetails(String efSessionId) {
        for (Map.Entry<String, SessionDetails> entry : sessionMap.entrySet()) {
            if (efSessionId.equals(entry.getValue().getId())) {
                getLog().warn("Removing from the local server the session (" + entry.getValue() + ")");
                Utils.locate(TokenAllocationTable.class).releaseSessionInfo(entry.getKey());
                break;
            }
        }
    }

    /**
     * A miss is expected wherever the task runs on a server that never held the session.
     */
    private void invalidateLocal(String efSessionId) {
        HttpSession session = httpSessionMap.get(efSessionId);

        if (session != null) {
            session.invalidate();
            getLog().debug(
                "Session (" + session.getId() + "),  external id (" + efSessionId + ") has been invalidated");
        } else {
            getLog().debug("Session with external id (" + efSessionId + ") does not exist on this server.");
        }
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
