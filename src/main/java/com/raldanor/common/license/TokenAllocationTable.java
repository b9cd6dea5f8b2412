/*
 * Counts license tokens handed out to HTTP sessions across a cluster. A Hazelcast map keyed by
 * session id holds each session's SessionDetails, and one atomic counter per license id holds the
 * total tokens out. getTokens adds to a session's details and to the counter, while releaseToken
 * and releaseSessionInfo subtract, clamping the counter at zero. Each read-modify-write of a
 * session's entry runs between lock and unlock on that session id. The first grant binds this
 * table as a session attribute, so valueUnbound returns the session's tokens when the attribute is
 * removed or the session ends.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.RaldaNorSessionManager;
import com.raldanor.server.enterprise.LicenseDataStructureProvider;
import com.hazelcast.core.IAtomicLong;
import com.hazelcast.core.IFunction;
import com.hazelcast.core.IMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class TokenAllocationTable implements HttpSessionBindingListener {


    /**
     * Keyed by the raw HttpSession id, not the UUID that SessionDetails.getId returns.
     */
    private final IMap<String, SessionDetails> sessionMap;
    private final LicenseDataStructureProvider licenseDsp;

    /**
     * Counter update used with alterAndGet: subtracts delta but clamps at zero, so a counter of 5
     * with delta 3 gives 2, while a counter of 2 with delta 3 gives 0 instead of -1.
     */
    private static class DecrementIfAvailable implements IFunction<Long, Long> {

        final long delta;

        DecrementIfAvailable(long delta) {
            this.delta = delta;
        }

        @Override
        public Long apply(Long input) {
            final long result;

            if (input >= delta) {
                result = input - delta;
            } else {
                result = 0;
            }
            return result;
        }
    }

    public TokenAllocationTable(LicenseDataStructureProvider licenseDsp) {
        this.licenseDsp = licenseDsp;
        this.sessionMap = licenseDsp.getSessionMap();
    }

    /**
     * Called when this table is bound to a session, which getSessionInfo does on a session's first
     * grant.
     */
    @Override
    public void valueBound(HttpSessionBindingEvent event) {
        // store the session manager among the attributes of the bound session
        event.getSession().setAttribute(RaldaNorSessionManager.class.getName(),
                Utils.locate(RaldaNorSessionManager.class));
        return;
    }

    /**
     * Fires when the container removes this attribute or invalidates the session, returning every
     * token the session still holds.
     */
    @Override
    public void valueUnbound(HttpSessionBindingEvent event) {
        releaseSession(event.getSession());
    }

    private IAtomicLong getCounter(String licenseId) {
        return licenseDsp.getLicenseCounter(licenseId);
    }

    protected void releaseSession(HttpSession session) {
        if (session == null) {
            throw new IllegalArgumentException("Invalid HttpSession");
        }

        final String sessionId = session.getId();

        // Tokens go back first, so they are returned even when the session is already invalidated
        // and removeAttribute below throws.
        releaseSessionInfo(sessionId);

        try {
            // Removing the attribute named by toString() unbinds this table; if that fires
            // valueUnbound again, releaseSessionInfo finds no entry and only logs.
            session.removeAttribute(toString());
        } catch (IllegalStateException e) {
            /* the session has already been invalidated */
        }
        getLog().debug(new StringBuilder("Session (").append(sessionId).append(") has been removed").toString());
    }

    /**
     * Returns every license's tokens held by the session and deletes its entry; an unknown session
     * id only logs. The lock keeps a concurrent getTokens for the same session from adding tokens
     * between the read and the removal.
     */
    void releaseSessionInfo(String sessionId) {
        try {
            sessionMap.lock(sessionId);
            final SessionDetails sessionInfo = sessionMap.get(sessionId);

            if (sessionInfo != null) {
                if (getLog().isDebugEnabled()) {
                    getLog().debug(new StringBuilder().append("Releasing HTTP session (").append(sessionId).append("), ")
                            .append(sessionInfo).toString());
                }

                for (Map.Entry<String,Integer> entry : sessionInfo.getLicenseTokens().entrySet()) {

                    final String licenseId  = entry.getKey();
                    final Integer nTokens   = entry.getValue();


                    // Subtracts this session's count from the shared total, e.g. a total of 7 with
                    // 3 held here leaves 4.
                    final long residualTokens =  getCounter(licenseId).
                            alterAndGet(new DecrementIfAvailable(nTokens));

                    if (getLog().isDebugEnabled()) {
                        getLog().debug(new StringBuilder("Session (").append(sessionId).append(") - released tokens (")
                            .append(nTokens).append(") ")
                            .append("from license (").append(licenseId).append("), ")
                            .append("remaining (").append(residualTokens).append(")").toString());
                    }
                }
            } else {
                getLog().debug(
                        new StringBuilder("Session (").append(sessionId).append(") has no license token to be released")
                                .toString());
            }
            sessionMap.remove(sessionId);

        } finally {
            sessionMap.unlock(sessionId);
        }

        return;
    }

    /**
     * Gives back the tokens of one license held by the session, if it holds any; the session keeps
     * the tokens of its other licenses.
     */
    protected void releaseToken(String sessionId, String licenseId) {
        try {
            sessionMap.lock(sessionId);
            final SessionDetails sessionInfo = sessionMap.get(sessionId);
            // A null result means either no entry for the session or no tokens for this license;
            // in both cases nothing changes.
            final Integer nTokens = sessionInfo == null ? null : sessionInfo.getLicenseTokens().remove(licenseId);
            if (nTokens != null) {
                final long residualTokens = getCounter(licenseId).alterAndGet(new DecrementIfAvailable(nTokens));
                // Writes the details back so the stored entry no longer lists the license.
                sessionMap.set(sessionId, sessionInfo);
                if (getLog().isDebugEnabled()) {
                    getLog().debug(new StringBuilder("Session (").append(sessionId).append(") - released tokens (")
                            .append(nTokens).append(") from license (").append(licenseId).append("), remaining (")
                            .append(residualTokens).append(")").toString());
                }
            }
        } finally {
            sessionMap.unlock(sessionId);
        }
    }

    protected int tokens(String licenseId) {
        return (int) getCounter(licenseId).get();
    }

    /**
     * Inverts the table: each license id maps to every session holding an entry for it, so a
     * session with two licenses appears in both lists; licenses no session holds are absent.
     */
    protected Map<String,List<SessionDetails>> getLicenseSessionMap() {
        Map<String,List<SessionDetails>> licenseSessionMap = new HashMap<>();
        for (SessionDetails sessionInfo : sessionMap.values()) {
            for (String licenseId : sessionInfo.getLicenseTokens().keySet()) {
                List<SessionDetails> sessionList = licenseSessionMap.get(licenseId);
                if (sessionList == null) {
                    sessionList = new ArrayList<>();
                    licenseSessionMap.put(licenseId, sessionList);
                }
                sessionList.add(sessionInfo);
            }
        }
        return licenseSessionMap;
    }

    /**
     * Grants nrTokens of a license to the session and returns the license's new total; a null
     * session or license id, or a count of zero or less, throws IllegalArgumentException.
     */
    protected int getTokens(HttpSession session, String licenseId, int nrTokens) {
        if (session == null || nrTokens <= 0 || licenseId == null) {
            throw new IllegalArgumentException("One or more of is invalid: " + "licenseId(" + licenseId + ") - "
                    + "nrTokens(" + nrTokens + ") - " + "session(" + session + ")");
        }

        final int updatedTokens;
        final String sessionId = session.getId();

        try {
            sessionMap.lock(sessionId);

            final SessionDetails sessionInfo = getSessionInfo(session);


            // A session already holding tokens of this license keeps its count even if nrTokens
            // differs: with a total of 4, a first call for 2 returns 6, and a repeat call returns
            // 6 again and logs a warning.
            if (!sessionInfo.hasTokens(licenseId)) {

                sessionInfo.setTokens(licenseId, nrTokens);

                // For a new session this is the first write of its details to the map, because
                // getSessionInfo does not store them.
                sessionMap.set(sessionId, sessionInfo);

                updatedTokens = (int) getCounter(licenseId).addAndGet(nrTokens);

                if (getLog().isDebugEnabled()) {
                    getLog().debug(new StringBuilder("Session (").append(sessionId)
                            .append(") acquired tokens of license (").append(licenseId)
                            .append(") - updated total tokens (").append(updatedTokens).append(")").toString());
                }

            } else {
                updatedTokens = (int) getCounter(licenseId).get();
                if (getLog().isWarnEnabled()) {
                    getLog().warn(new StringBuilder("Session (").append(sessionId).append(")")
                            .append(" - ALREADY had token of license (").append(licenseId).append(")")
                            .append(" - total tokens (").append(updatedTokens).append(")").toString());
                }
            }
        } finally {
            sessionMap.unlock(sessionId);
        }

        return updatedTokens;
    }

    /**
     * Returns the stored details, or builds new ones without storing them, leaving the caller to
     * set them in the map. For new details it binds this table to the session under its toString()
     * name, which triggers valueBound.
     */
    private SessionDetails getSessionInfo(HttpSession session) {
        final String sessionId = session.getId();
        SessionDetails sessionInfo = sessionMap.get(sessionId);
        if (sessionInfo == null) {
            sessionInfo = new SessionDetails(session);

            getLog().debug(
                    new StringBuilder("Adding session (").append(sessionId).append(") to the License Session table.")
                            .toString());

            session.setAttribute(toString(), this);
        }

        return sessionInfo;
    }

    /**
     * False when the session has no entry; otherwise true only when its count for the license is
     * above zero. Reads without taking the lock.
     */
    protected boolean hasToken(HttpSession session, String licenseId) {
        final String sessionId = session.getId();

        final boolean hasToken = sessionMap.containsKey(sessionId)?
                sessionMap.get(sessionId).hasTokens(licenseId) : false;

        if (getLog().isDebugEnabled()) {
            getLog().debug(new StringBuilder("Session (").append(sessionId).append(")")
                .append(" - already has token (").append(licenseId).append(")").toString());
        }

        return hasToken;
    }

    /**
     * Looks up the log on every call, keyed by the runtime class, so a subclass logs under its own
     * name.
     */
    protected Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
