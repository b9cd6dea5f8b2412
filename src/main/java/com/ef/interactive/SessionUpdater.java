/*
 * Updates interactive sessions in one pass. run picks all session spoolers, or the one named by
 * sessionUri. update wraps them and splits them into grid and delegate sessions. It then builds
 * one JobMap or DelegateSessionMap per kind and lets every wrapper update its own status from it,
 * so each job manager or delegate is queried once per run rather than once per session.
 */
package com.ef.interactive;

import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.raldanor.repository.SpoolerDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The status engine of interactive sessions: moves each session along the state of its batch job
 * (grid sessions, see {@link JobMap}) or of its delegate session ({@link DelegateSessionMap}); the
 * wrappers run the hooks, the cleanup and the audit log on the way. Runs from the trigger of
 * <code>//com.raldanor.interactive/update.sessions</code> for every session, or for one session
 * (option <code>sessionUri</code>) whose readiness is then checked in any case.
 */
public class SessionUpdater {

    /**
     * Whether <code>is.session.ready</code> is called even when the session status does not ask for
     * it.
     */
    public enum ForceSessionCheck { True, False }

    private final ScriptletEnvironment raldanor;

    public SessionUpdater(ScriptletEnvironment raldanor) {
        this.raldanor = raldanor;
    }

    public void run() {
        final String sessionUri = raldanor.getEnvironment().getProperty("sessionUri");
        // With no sessionUri, all sessions are checked without forcing; a single named session
        // forces the readiness check.
        if (EfUtils.isVoid(sessionUri)) {
            update(raldanor.queryAllInteractiveSessionsSpoolers(), ForceSessionCheck.False);
        } else {
            final SpoolerDetails spooler = raldanor.getSpooler(sessionUri);
            if (spooler == null) {
                // An unknown sessionUri fails the run at once instead of updating nothing.
                throw new IllegalArgumentException("The sessionUri (" + sessionUri + ") does not refer to a valid session.");
            }
            update(Collections.singletonList(spooler), ForceSessionCheck.True);
        }
    }

    private void update(List<SpoolerDetails> spoolers, ForceSessionCheck forceSessionCheck) {
        // One timestamp, taken before any service call, is shared by every session of the run.
        final long timestamp = System.currentTimeMillis();
        final List<GridSessionWrapper> gridSessions = new ArrayList<>();
        final List<DelegateSessionWrapper> delegateSessions = new ArrayList<>();
        for (SpoolerDetails spooler : spoolers) {
            try {
                final SessionWrapper session = SessionFactory.wrap(raldanor, spooler);
                if (session instanceof GridSessionWrapper) {
                    gridSessions.add((GridSessionWrapper) session);
                } else {
                    // Every wrapper that is not a grid session goes to the delegate list.
                    delegateSessions.add((DelegateSessionWrapper) session);
                }
            } catch (RuntimeException e) {
                // A session that cannot be wrapped is logged and skipped, so the others still
                // update.
                getLog().warn(String.format("Skipping session (%s): %s", spooler.getUri(), e.getMessage()));
            }
        }
        // The map is built only when there are grid sessions, since its constructor calls the job
        // cache.
        if (!gridSessions.isEmpty()) {
            final JobMap jobMap = new JobMap(raldanor, gridSessions);
            for (GridSessionWrapper session : gridSessions) {
                try {
                    session.updateStatus(jobMap, forceSessionCheck, timestamp);
                } catch (RuntimeException e) {
                    // A session's failure is logged with its stack trace and does not stop the
                    // loop.
                    getLog().error(String.format("Error updating the status of session (%s)", session.getUri()), e);
                }
            }
        }
        if (!delegateSessions.isEmpty()) {
            final DelegateSessionMap delegateSessionMap = new DelegateSessionMap(raldanor, delegateSessions);
            for (DelegateSessionWrapper session : delegateSessions) {
                try {
                    session.updateStatus(delegateSessionMap, timestamp);
                } catch (RuntimeException e) {
                    getLog().error(String.format("Error updating the status of session (%s)", session.getUri()), e);
                }
            }
        }
    }

    private Log getLog() {
        return raldanor.getLog(SessionUpdater.class.getName());
    }
}
