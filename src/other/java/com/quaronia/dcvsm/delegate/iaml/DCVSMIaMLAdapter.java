/*
 * Reconciles interactive-session spoolers with the sessions reported by a DCV Session Manager for
 * one cluster, and reports those remote sessions as a delegate session list. Both public methods
 * follow the same path. They get a client for the cluster from smClientFactory and fetch a map of
 * remote sessions keyed by id. They find dcvsm session spoolers through metadata predicates and
 * copy each matching remote session's fields into its spooler through a SessionDescriptor. Finally
 * they convert the whole remote map into a DelegateSessionListType, translating statuses through a
 * static table. The cluster-wide call also collects READY remote sessions that no spooler claims,
 * and, when a property enables it, recreates spoolers for those whose owner passes a user-exists
 * check.
 */
package com.quaronia.dcvsm.delegate.iaml;

import com.ef.AbstractScriptlet;
import com.ef.EfUtils;
import com.ef.ServiceParametersBuilder;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServiceDetails;
import com.raldanor.common.utils.log.Log;
import com.raldanor.repository.SpoolerDetails;
import com.quaronia.dcvsm.SessionDescriptor;
import com.quaronia.dcvsm.Utils;
import com.quaronia.dcvsm.client.SMClient;
import com.quaronia.dcvsm.client.SMClientFactory;
import com.quaronia.dcvsm.client.model.Server;
import com.quaronia.dcvsm.client.model.Session;
import com.quaronia.dcvsm.delegate.iaml.classes.DelegateSessionListType;
import com.quaronia.dcvsm.delegate.iaml.classes.DelegateSessionType;
import com.quaronia.dcvsm.delegate.iaml.classes.PropertyType;
import com.quaronia.dcvsm.delegate.iaml.classes.StatusType;
import com.quaronia.dcvsm.result.OperationResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

/**
 * Scriptlet serving the IaMLAdapter calls for the dcvsm delegate; every log line goes to the
 * "dcvsm" log obtained from the environment.
 */
public class DCVSMIaMLAdapter extends AbstractScriptlet implements IaMLAdapter {

    /**
     * Matches spoolers whose INTERACTIVE_SESSION_DELEGATE metadata is exactly "dcvsm"; with the
     * literal on the left, a missing value compares false instead of throwing. Both spooler
     * queries below AND this with a cluster or session-id test.
     */
    static final Predicate<SpoolerDetails> DCVSM_PREDICATE = sd -> "dcvsm".equals(sd.getMetadata("INTERACTIVE_SESSION_DELEGATE"));

    /**
     * Supplies the per-cluster SMClient; getClient returns an Optional, and an empty one makes the
     * remote lookups return an empty map.
     */
    private final SMClientFactory smClientFactory;

    /**
     * Builds its own client factory from the scriptlet environment.
     */
    public DCVSMIaMLAdapter(final ScriptletEnvironment raldanor) {
        super(raldanor);
        smClientFactory = new SMClientFactory(raldanor);
    }

    /**
     * Package-private variant that takes the factory from the caller instead of building one from
     * the environment.
     */
    DCVSMIaMLAdapter(final ScriptletEnvironment raldanor, final SMClientFactory smClientFactory) {
        super(raldanor);
        this.smClientFactory = smClientFactory;
    }

    /**
     * Remote status to EF delegate status, filled once in the static block below. DELETING still
     * maps to Running, so a session being torn down is reported as running until the remote side
     * says DELETED.
     */
    private static final Map<Session.Status, EfUtils.DelegateSessionStatus> delegateSessionStatusMap;

    static {
        delegateSessionStatusMap = new HashMap<>();
        delegateSessionStatusMap.put(Session.Status.CREATING, EfUtils.DelegateSessionStatus.Starting);
        delegateSessionStatusMap.put(Session.Status.READY, EfUtils.DelegateSessionStatus.Running);
        delegateSessionStatusMap.put(Session.Status.DELETING, EfUtils.DelegateSessionStatus.Running);
        delegateSessionStatusMap.put(Session.Status.DELETED, EfUtils.DelegateSessionStatus.Closed);
        delegateSessionStatusMap.put(Session.Status.UNKNOWN, EfUtils.DelegateSessionStatus.Unknown);
    }

    /**
     * Returns every remote session of the cluster, converted, whether or not a spooler refers to
     * it; spoolers are updated as a side effect. If no client can be created, the remote map is
     * empty and so is the returned list, while each spooler with a delegate id is marked UNKNOWN.
     */
    @Override
    public DelegateSessionListType getAllDelegateSessions(final String clusterId) throws EFErrorException {
        final List<SpoolerDetails> spoolerList = querySessionSpoolerByCluster(raldanor(), clusterId);

        final Map<String, Session> sessionMap = getRemoteSessions(clusterId);
        // Working copy: each spooler that finds its remote session removes that id here, so what
        // remains are remote sessions no spooler owns. A copy is needed because sessionMap itself
        // is still converted in full at the end.
        final Map<String, Session> notMatchingSessionMap = new HashMap<>(sessionMap);

        getLog().debug(String.format("Processing %d DCV Session Manager interactive sessions for cluster: %s",
                spoolerList.size(), clusterId));

        for (final SpoolerDetails spooler : spoolerList) {
            final SessionDescriptor sessionDescriptor = new SessionDescriptor(raldanor(), spooler);
            updateSessionMetadata(sessionDescriptor, sessionMap, notMatchingSessionMap);
        }

        // Only orphans whose state text equals "READY" are recovery candidates. For example, with
        // remote A (READY), B (READY) and C (CREATING) and a spooler only for A, this map holds
        // just B.
        final Map<String, Session> readySessionMap = notMatchingSessionMap.entrySet().stream()
                .filter(sm -> Session.Status.READY.name().equals(sm.getValue().state()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        if (!readySessionMap.isEmpty()) {
            // Boolean.parseBoolean yields false for a null or any value other than "true" (case
            // ignored), so an absent property leaves recovery off.
            if (!Boolean.parseBoolean(getProperty("DCVSM_SESSION_RECOVERY_ENABLED"))) {
                getLog().info(String.format("Found %d sessions in %s state without an associated session spooler, but session recovery is disabled. " +
                                "Skipping recovery.", readySessionMap.size(), Session.Status.READY.name()));
            } else {
                getLog().info(String.format("Found %d sessions in %s state without an associated session spooler. " +
                        "Trying to recover them.", readySessionMap.size(), Session.Status.READY.name()));

                readySessionMap.forEach((key, session)  -> {
                    getLog().debug(String.format("Session id %s: checking if session owner %s exists in EF Portal",
                            session.id(), session.owner()));
                    // A spooler is created only for owners the user service accepts; otherwise the
                    // session stays an orphan and is still listed in the result.
                    if (isValidSessionOwner(session.id(), session.owner())) {
                        getLog().debug(String.format("Session id %s: owner %s exists in EF Portal, trying to recover it",
                                session.id(), session.owner()));
                        final Optional<SpoolerDetails> recoveredSpooler = recoverSession(session, clusterId);
                        if (recoveredSpooler.isPresent()) {
                            final SessionDescriptor recoveredDescriptor = new SessionDescriptor(raldanor(), recoveredSpooler.get());
                            // The two-argument overload is used, so no id is removed from
                            // notMatchingSessionMap here; that map is no longer read after the
                            // filter above.
                            updateSessionMetadata(recoveredDescriptor, sessionMap);
                            getLog().info(String.format("Session id %s recovered successfully", session.id()));
                        } else {
                            getLog().warn(String.format("Unable to recover session id %s", session.id()));
                        }
                    } else {
                        getLog().warn(String.format("Session id %s: owner %s does not exist in EF Portal, skipping recovery",
                                session.id(), session.owner()));
                    }
                });
            }
        }


        // Converts sessionMap, the full remote list, not only the sessions matched to spoolers.
        return convertSessions(sessionMap);
    }

    /**
     * Looks up the single dcvsm session spooler for the delegate id, refreshes it from the remote
     * session and returns the converted remote map. The remote call is made before the spooler
     * count is checked, so it happens even when the count then fails with an IaMLException for
     * zero or several spoolers.
     */
    @Override
    public DelegateSessionListType getDelegateSessionInfo(final String delegateSessionId, final String clusterId)
            throws IaMLException, EFErrorException {
        final List<SpoolerDetails> spoolerList = querySessionSpooler(raldanor(), delegateSessionId);
        final Map<String, Session> sessionMap = getRemoteSessionInfo(delegateSessionId, clusterId);

        if (spoolerList.size() != 1) {
            getLog().error(String.format("More than one spooler or none (%s) found with delegateSessionId: %s",
                    spoolerList.size(), delegateSessionId));
            throw new IaMLException(String.format("Error getting session info for DCVSM session (%s)", delegateSessionId));
        }

        final SessionDescriptor sessionDescriptor = new SessionDescriptor(raldanor(), spoolerList.get(0));
        updateSessionMetadata(sessionDescriptor, sessionMap);
        return convertSessions(sessionMap);
    }

    /**
     * With no client, an empty map comes back and nothing is called remotely; otherwise the
     * listSessions result goes through Utils.handleOperationResult with a "List sessions" label,
     * and its return value is used directly.
     */
    private Map<String, Session> getRemoteSessions(final String clusterId) throws EFErrorException {
        getLog().debug("Retrieving remote sessions list from DCV Session Manager");
        final Map<String, Session> sessionMap = new HashMap<>();
        final Optional<SMClient> client = smClientFactory.getClient(clusterId);
        if (!client.isPresent()) {
            getLog().error(String.format("Failed to create DCV Session Manager client for cluster: %s", clusterId));
            return sessionMap;
        }
        final OperationResult<Map<String, Session>, Exception> result = client.get().listSessions();
        return Utils.handleOperationResult(result, "List sessions");
    }

    /**
     * Same pattern as getRemoteSessions, but asks the client for one session by id.
     */
    private Map<String, Session> getRemoteSessionInfo(final String delegateSessionId, final String clusterId) throws EFErrorException {
        getLog().debug("Calling remote Session Manager!");
        final Map<String, Session> sessionMap = new HashMap<>();
        final Optional<SMClient> client = smClientFactory.getClient(clusterId);
        if (!client.isPresent()) {
            getLog().error(String.format("Failed to create DCV Session Manager client for cluster: %s", clusterId));
            return sessionMap;
        }

        final OperationResult<Map<String, Session>, Exception> result = client.get().getSessionInfo(delegateSessionId);
        return Utils.handleOperationResult(result, "Get Session Info");
    }

    /**
     * The call is made on cluster, so it must be non-null; spoolers lacking the cluster metadata
     * simply do not match.
     */
    private List<SpoolerDetails> querySessionSpoolerByCluster(final ScriptletEnvironment raldanor, final String cluster) {
        return queryAllSpoolers(raldanor, DCVSM_PREDICATE.and(sd -> cluster.equals(sd.getMetadata("INTERACTIVE_SESSION_CLUSTER"))));
    }

    /**
     * Matches on INTERACTIVE_SESSION_DELEGATESESSIONID, the same key recovered spoolers receive in
     * createRecoveredSessionMetadata.
     */
    private List<SpoolerDetails> querySessionSpooler(final ScriptletEnvironment raldanor, final String delegateSessionId) {
        return queryAllSpoolers(raldanor, DCVSM_PREDICATE.and(sd -> delegateSessionId.equals(sd.getMetadata("INTERACTIVE_SESSION_DELEGATESESSIONID"))));
    }

    /**
     * Adds a spooler type test of "session" to every query, so only session spoolers are returned.
     */
    private List<SpoolerDetails> queryAllSpoolers(final ScriptletEnvironment raldanor, final Predicate<SpoolerDetails> predicate) {
        return raldanor.queryAllSpoolers(predicate.and(sd -> "session".equals(sd.getType())));
    }

    /**
     * Creates a spooler as the session's owner, then renames it and sets the recovered metadata. A
     * session named "dev" yields a spooler named "[Recovered] dev". An empty Optional from
     * creation skips both steps.
     */
    private Optional<SpoolerDetails> recoverSession(final Session session, final String clusterId) {
        final Optional<SpoolerDetails> spooler = createSessionSpooler(session.id(), session.owner(), clusterId, session);
        spooler.ifPresent(s -> {
            s.setName(String.format("[Recovered] %s", session.name()));
            s.setMetadata(createRecoveredSessionMetadata(session));
        });
        return spooler;
    }

    /**
     * Asks the user-group service action "user.exists" for the owner in the namespaces
     * "vdi,applications". A normal return counts as valid, and the returned element's attributes
     * are only logged. Any EFErrorException counts as invalid, so a service error also blocks
     * recovery.
     */
    private boolean isValidSessionOwner(final String sessionId, final String owner) {
        final ServiceParametersBuilder builder = ServiceParametersBuilder.newHashMap();
        builder.put("namespaces", "vdi,applications");
        builder.put("userName", owner);
        builder.put("_actionid", "check");
        final ServiceDetails service = Utils.getUGManagerService(raldanor(), "user.exists");
        try {
            final Element ugmUser = Utils.execute(raldanor(), service, "ugm:user", builder);
            final String username = ugmUser.getAttribute("userName");
            final String namespace = ugmUser.getAttribute("nameSpace");
            getLog().debug(String.format("User %s is a valid user in namespace %s", username, namespace));
        } catch (final EFErrorException e) {
            getLog().warn(String.format("Cannot validate the owner %s of the session id %s due to the following error: %s ",
                    owner, sessionId, e.getMessage()));
            return false;
        }
        return true;
    }

    /**
     * Submits a "create.session" action of type Delegate as the owner, then resolves the uri of
     * the returned "ef:spooler" element to SpoolerDetails. The result is empty for a void uri, for
     * a uri with no spooler, or on an EFErrorException. sessionId is only used in log text.
     */
    private Optional<SpoolerDetails> createSessionSpooler(final String sessionId, final String owner, final String clusterId, final Session session) {
        final ServiceParametersBuilder builder = ServiceParametersBuilder.newHashMap();
        builder.put("defaultScreenshot", Utils.getDefaultScreenshotPath(raldanor()));
        builder.put("sessionType", "Delegate");
        builder.put("cluster", clusterId);
        builder.put("remote", "dcv2sm");
        builder.put("sessionBackend", "dcvsm");
        builder.put("_actionid", "submit");
        builder.asUser(owner);
        final ServiceDetails service = Utils.getInteractiveSessionService(raldanor(), "create.session");
        try {
            final Element efSpooler = Utils.execute(raldanor(), service, "ef:spooler", builder);
            final String sessionUri = efSpooler.getAttribute("uri");
            if (EfUtils.isVoid(sessionUri)) {
                getLog().warn(String.format("Cannot recover session id %s since trying to " +
                        "create a new session spooler resulted in a null sessionUri.", sessionId));
                return Optional.empty();
            }
            final SpoolerDetails spooler = raldanor().getSpooler(sessionUri);
            if (spooler == null) {
                getLog().warn(String.format("Cannot find spooler for sessionUri (%s).", sessionUri));
                return Optional.empty();
            }
            return Optional.of(spooler);
        } catch (final EFErrorException e) {
            getLog().warn(String.format("Cannot recover session id %s due to the following error: %s ", sessionId, e.getMessage()));
            return Optional.empty();
        }
    }

    /**
     * Marks the recovered spooler Running and stores the remote id and state, linking it to the
     * remote session for later lookups and metadata updates.
     */
    private static Map<String, String> createRecoveredSessionMetadata(final Session session) {
        final Map<String, String> metadata = new HashMap<>();
        metadata.put("INTERACTIVE_SESSION_STATUS", "Running");
        metadata.put("INTERACTIVE_SESSION_USE_CUSTOM_UPDATE_CREDENTIALS", "false");
        metadata.put("INTERACTIVE_SESSION_DELEGATESESSIONID", session.id());
        metadata.put("INTERACTIVE_SESSION_DELEGATE_PUBLIC_STATE", session.state());
        metadata.put("INTERACTIVE_SESSION_USE_CUSTOM_LOG_READER", "true");
        metadata.put("INTERACTIVE_SESSION_USE_CUSTOM_SCREENSHOT_RETRIEVAL", "true");
        metadata.put("INTERACTIVE_SESSION_USE_CUSTOM_CONNECT_FILE", "false");
        metadata.put("INTERACTIVE_SESSION_SHAREABLE", "true");
        metadata.put("INTERACTIVE_SESSION_DCV2SM_AUTH", "auto");

        return metadata;
    }


    /**
     * Passes a throwaway map, so the removal inside the three-argument version has no effect for
     * callers that do not track orphans.
     */
    private void updateSessionMetadata(final SessionDescriptor sessionDescriptor, final Map<String, Session> sessionMap) {
        updateSessionMetadata(sessionDescriptor, sessionMap, new HashMap<>());
    }

    /**
     * Has three outcomes. With no delegate id, the state becomes DELETED. With an id absent from
     * sessionMap, the state becomes UNKNOWN. With a match, the remote fields are copied and the id
     * is removed from notMatchingSessionMap.
     */
    private void updateSessionMetadata(final SessionDescriptor sessionDescriptor, final Map<String, Session> sessionMap,
            final Map<String, Session> notMatchingSessionMap) {

        final String delegateSessionId = sessionDescriptor.getDelegateSessionId();
        if (delegateSessionId == null) {
            getLog().warn(String.format("No remote Session associated to spooler %s. " +
                    "Forcing remote state to DELETED", sessionDescriptor.getSpoolerUri()));
            sessionDescriptor.setDelegateSessionState(Session.Status.DELETED.getName());
        } else {
            final Session session = sessionMap.get(delegateSessionId);
            if (session != null) {
                // Claims the remote session for this spooler so getAllDelegateSessions does not
                // treat it as an orphan.
                notMatchingSessionMap.remove(delegateSessionId);
                getLog().debug(String.format("Interactive Session (%s): Updating spooler metadata for DCVSM Session (%s)",
                        sessionDescriptor.getSpoolerUri(), delegateSessionId));
                sessionDescriptor.setSessionName(session.name());
                sessionDescriptor.setSessionOwner(session.owner());
                sessionDescriptor.setSessionType(session.type());
                // The stored state carries substate and reason when present; see
                // composeDelegateSessionState.
                sessionDescriptor.setDelegateSessionState(composeDelegateSessionState(session.state(), session.subState(), session.stateReason()));
                sessionDescriptor.setActiveConnections(Long.toString(session.numOfConnections()));
                sessionDescriptor.setStorageRoot(session.storageRoot());
                sessionDescriptor.setLastDisconnectionTime(session.lastDisconnectionTime());

                final Server remoteServer = session.server();
                // Without a server, host, port, IP, web path and tag-derived fields are not
                // written.
                if (remoteServer != null) {
                    sessionDescriptor.setExecutionHost(remoteServer.hostname());
                    sessionDescriptor.setExecutionPort(remoteServer.port());
                    sessionDescriptor.setWebUrlPath(remoteServer.webUrlPath());
                    sessionDescriptor.setExecutionIp(remoteServer.ip());

                    // The OS is set from "server:Host.Os.Family" even when that tag is missing,
                    // which writes null. The EC2 tags below are each copied only when their key is
                    // present.
                    if (session.server().tags() != null) {
                        sessionDescriptor.setOS((String) session.server().tags().get("server:Host.Os.Family"));
                        // A public hostname replaces the execution host set from
                        // remoteServer.hostname() above.
                        if (session.server().tags().containsKey("AWS_EC2_PUBLIC_HOSTNAME")) {
                            sessionDescriptor.setEC2PublicHostname((String) session.server().tags().get("AWS_EC2_PUBLIC_HOSTNAME"));
                            // Overriding the execution host address with the EC2 public DNS name
                            sessionDescriptor.setExecutionHost((String) session.server().tags().get("AWS_EC2_PUBLIC_HOSTNAME"));
                        }
                        if (session.server().tags().containsKey("AWS_EC2_PUBLIC_IPV4")) {
                            sessionDescriptor.setEC2PublicIPV4(((String) session.server().tags().get("AWS_EC2_PUBLIC_IPV4")));
                        }
                        if (session.server().tags().containsKey("AWS_EC2_INSTANCE_ID")) {
                            sessionDescriptor.setEC2InstanceId(((String) session.server().tags().get("AWS_EC2_INSTANCE_ID")));
                        }
                        if (session.server().tags().containsKey("AWS_EC2_INSTANCE_TYPE")) {
                            sessionDescriptor.setEC2InstanceType(((String) session.server().tags().get("AWS_EC2_INSTANCE_TYPE")));
                        }
                    }
                }
            } else {
                getLog().warn(String.format("No remote Session found for spooler %s and remoteSessionId (%s). " +
                        "Forcing remote state to UNKNOWN", sessionDescriptor.getSpoolerUri(), delegateSessionId));
                sessionDescriptor.setDelegateSessionState(Session.Status.UNKNOWN.getName());
            }
        }
    }

    /**
     * Produces one entry per remote session. HashMap iteration gives the list no defined order.
     */
    private DelegateSessionListType convertSessions(final Map<String, Session> sessionMap) {
        final DelegateSessionListType delegateSessionList = newDelegateSessionListType();
        for (final Map.Entry<String, Session> entry : sessionMap.entrySet()) {
            final DelegateSessionType delegateSession = convertSession(entry.getValue());
            getLog().debug(String.format("Adding converted DCVSM session: %s to delegate session list. Status: %s",
                    delegateSession.getId(), delegateSession.getStatus().getEf()));

            delegateSessionList.getDelegateSession().add(delegateSession);
        }
        return delegateSessionList;
    }

    /**
     * Id, type "dcvsm" and status are always set. Name and owner are set only when non-null, and
     * creation-time and session-type properties are added only when their values exist.
     */
    private DelegateSessionType convertSession(final Session session) {
        getLog().debug(String.format("Converting DCVSM Session: %s to Delegate Session", session.id()));
        final DelegateSessionType delegateSession = new DelegateSessionType();

        delegateSession.setId(session.id());
        delegateSession.setType("dcvsm");
        delegateSession.setStatus(convertSessionStatus(session.state()));

        if (session.name() != null) {
            delegateSession.setName(session.name());
        }

        if (session.owner() != null) {
            delegateSession.setOwner(session.owner());
        }

        if (session.creationTime() != null) {
            final PropertyType creationTimeProperty = new PropertyType();
            creationTimeProperty.setId("creation-time");
            creationTimeProperty.setValue(session.creationTime());
            delegateSession.getProperty().add(creationTimeProperty);
        }

        if (session.type() != null) {
            final PropertyType sessionTypeProperty = new PropertyType();
            sessionTypeProperty.setId("session-type");
            sessionTypeProperty.setValue(session.type());
            delegateSession.getProperty().add(sessionTypeProperty);
        }

        return delegateSession;
    }

    /**
     * The delegate field keeps the raw remote text, while ef and value get the EF name from the
     * table. A status that lookupStatus resolves to READY gives ef and value "Running".
     */
    private StatusType convertSessionStatus(final String status) {
        final Session.Status remoteStatus = Session.lookupStatus(status, getLog());
        final String efSessionStatus = delegateSessionStatusMap.get(remoteStatus).name();

        final StatusType delegateSessionStatus = new StatusType();
        delegateSessionStatus.setDelegate(status);
        delegateSessionStatus.setEf(efSessionStatus);
        delegateSessionStatus.setValue(efSessionStatus);
        getLog().debug(String.format("DCVSM Session status (%s) converted to EF Session status (%s)", status, efSessionStatus));
        return delegateSessionStatus;
    }

    /**
     * Every list returned by this adapter is typed "dcvsm".
     */
    private DelegateSessionListType newDelegateSessionListType() {
        final DelegateSessionListType result = new DelegateSessionListType();
        result.setType("dcvsm");
        return result;
    }

    /**
     * Appends the substate and reason only when non-empty: ("READY", "S", "R") gives "READY / S -
     * Reason: R", and ("READY", null, "") gives "READY".
     */
    private String composeDelegateSessionState(final String state, final String subState, final String reason) {
        final StringBuilder sb = new StringBuilder(state);
        if (subState != null && !subState.isEmpty()) {
            sb.append(String.format(" / %s", subState));
        }
        if (reason != null && !reason.isEmpty()) {
            sb.append(String.format(" - Reason: %s", reason));
        }
        return sb.toString();
    }

    private Log getLog() {
        return raldanor().getLog("dcvsm");
    }
}
