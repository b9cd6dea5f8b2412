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
 * Bridges DCV Session Manager sessions to EF delegate session lists. Spooler metadata is kept in
 * step with the remote state, and remote sessions that have no spooler are optionally recovered.
 */
public class DCVSMIaMLAdapter extends AbstractScriptlet implements IaMLAdapter {

  /**
   * This predicate includes all the Spoolers with the appropriate metadata value which signals DCVSM as the interactive session delegate.
   */
  static final Predicate<SpoolerDetails> DCVSM_PREDICATE = sd -> "dcvsm".equals(sd.getMetadata("INTERACTIVE_SESSION_DELEGATE"));
  private final SMClientFactory smClientFactory;

  public DCVSMIaMLAdapter(final ScriptletEnvironment raldanor) {
    super(raldanor);
    smClientFactory = new SMClientFactory(raldanor);
  }

  /**
   * This lets a caller supply the client factory instead of building one from the environment.
   */
  DCVSMIaMLAdapter(final ScriptletEnvironment raldanor, final SMClientFactory smClientFactory) {
    super(raldanor);
    this.smClientFactory = smClientFactory;
  }

  /**
   * List of all DCVSM session statuses and their corresponding EF statuses
   */
  private static final Map<Session.Status, EfUtils.DelegateSessionStatus> delegateSessionStatusMap = new HashMap<>();
  static {
    delegateSessionStatusMap.put(Session.Status.CREATING, EfUtils.DelegateSessionStatus.Starting);
    delegateSessionStatusMap.put(Session.Status.READY, EfUtils.DelegateSessionStatus.Running);
    // DELETING still reports as Running on the EF side; only DELETED becomes Closed.
    delegateSessionStatusMap.put(Session.Status.DELETING, EfUtils.DelegateSessionStatus.Running);
    delegateSessionStatusMap.put(Session.Status.DELETED, EfUtils.DelegateSessionStatus.Closed);
    delegateSessionStatusMap.put(Session.Status.UNKNOWN, EfUtils.DelegateSessionStatus.Unknown);
  }

  /**
   * Lists all remote sessions of a cluster, refreshes the metadata of matching session spoolers,
   * then tries to recover READY sessions that have no spooler.
   */
  @Override
  public DelegateSessionListType getAllDelegateSessions(String clusterId) throws EFErrorException {
    //
    // Find all existing sessions in the EF session spoolers
    //
    final List<SpoolerDetails> spoolerList = querySessionSpoolerByCluster(raldanor(), clusterId);

    //
    // Find all remote DCVSM sessions
    //
    final Map<String, Session> sessionMap = getRemoteSessions(clusterId);
    // This copy starts with every remote session; each matched spooler removes its id, so what is
    // left are remote sessions with no spooler. The original sessionMap stays whole for
    // convertSessions.
    Map<String, Session> notMatchingSessionMap = new HashMap<>(sessionMap);

    //
    // Update each session spooler metadata using retrieved remote session
    //
    getLog().debug(String.format("Processing %d DCV Session Manager interactive sessions for cluster: %s", spoolerList.size(), clusterId));
    for (SpoolerDetails spooler : spoolerList) {

      final SessionDescriptor sessionDescriptor = new SessionDescriptor(raldanor(), spooler);

      //
      // Update session metadata
      //
      updateSessionMetadata(sessionDescriptor, sessionMap, notMatchingSessionMap);
    }

    /**
     * Sessions left in notMatchingSessionMap have no session spooler associated.
     * Those in READY state are recovered, when session recovery is enabled,
     * by creating a new session spooler for each of them in the expected cluster.
     */
    Map<String, Session> readySessionMap = notMatchingSessionMap.entrySet().stream()
        .filter(e -> Session.Status.READY.name().equals(e.getValue().state()))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

    if (!readySessionMap.isEmpty()) {
      // Recovery runs only when this property is true according to Utils.isTrue; otherwise orphans
      // are just logged.
      if (!Utils.isTrue(getProperty("DCVSM_SESSION_RECOVERY_ENABLED"))) {
        getLog().info(String.format("Found %d sessions in %s state without an associated session spooler, but session recovery is disabled. Skipping recovery.",
            readySessionMap.size(), Session.Status.READY.name()));
      } else {
        getLog().info(String.format("Found %d sessions in %s state without an associated session spooler. Trying to recover them.",
            readySessionMap.size(), Session.Status.READY.name()));

        // A failed recovery creates no spooler, so the same session stays unmatched and is
        // attempted again on the next call.
        readySessionMap.forEach((key, session) -> {
          Optional<SpoolerDetails> spooler = recoverSession(session, clusterId);

          if (spooler.isPresent()) {
            final SessionDescriptor sessionDescriptor = new SessionDescriptor(raldanor(), spooler.get());
            updateSessionMetadata(sessionDescriptor, sessionMap);
            getLog().info(String.format("Session id %s recovered successfully", session.id()));
          } else {
            getLog().warn(String.format("Unable to recover session id %s, will retry on the next list sessions execution", session.id()));
          }
        });
      }
    }

    // The result lists every remote session in the cluster, including orphans whether or not
    // recovery succeeded, not just those that have a spooler.
    return convertSessions(sessionMap);
  }

  /**
   * Refreshes the single spooler for one delegate session and returns that session's remote info.
   */
  @Override
  public DelegateSessionListType getDelegateSessionInfo(final String delegateSessionId, final String clusterId) throws IaMLException, EFErrorException {
    //
    // Find the existing session in the EF session spoolers
    //
    final List<SpoolerDetails> spoolerList = querySessionSpooler(raldanor(), delegateSessionId);

    //
    // Find the remote DCVSM session
    //
    final Map<String, Session> sessionMap = getRemoteSessionInfo(delegateSessionId, clusterId);

    //
    // Update the session spooler metadata using retrieved remote session
    //
    if (spoolerList.size() != 1) {
      // Exactly one spooler is required; zero or several both throw. The remote lookup above has
      // already run by this point.
      getLog().error(String.format("More than one spooler or none (%s) found with delegateSessionId: %s", spoolerList.size(), delegateSessionId));
      throw new IaMLException(String.format("Error getting session info for DCVSM session (%s)", delegateSessionId));
    }

    final SessionDescriptor sessionDescriptor = new SessionDescriptor(raldanor(), spoolerList.get(0));

    updateSessionMetadata(sessionDescriptor, sessionMap);
    return convertSessions(sessionMap);
  }

  /**
   * Returns all the remote sessions that belongs to a given cluster
   */
  private Map<String, Session> getRemoteSessions(String clusterId) throws EFErrorException {
    getLog().debug("Retrieving remote sessions list from DCV Session Manager");
    Map<String, Session> sessionMap = new HashMap<>();

    Optional<SMClient> client = smClientFactory.getClient(clusterId);
    // A missing client gives an empty map rather than an error. Every spooler then has its
    // delegate state set to UNKNOWN, and the returned list is empty.
    if (!client.isPresent()) {
      getLog().error(String.format("Failed to create DCV Session Manager client for cluster: %s", clusterId));
      return sessionMap;
    }

    OperationResult<Map<String, Session>, Exception> result = client.get().listSessions();
    return Utils.handleOperationResult(result, "List sessions");
  }

  /**
   * Returns the session information of an existing remote session
   */
  private Map<String, Session> getRemoteSessionInfo(final String delegateSessionId, String clusterId) throws EFErrorException {
    getLog().debug("Calling remote Session Manager!");
    Map<String, Session> sessionMap = new HashMap<>();

    Optional<SMClient> client = smClientFactory.getClient(clusterId);
    if (!client.isPresent()) {
      getLog().error(String.format("Failed to create DCV Session Manager client for cluster: %s", clusterId));
      return sessionMap;
    }

    OperationResult<Map<String, Session>, Exception> result = client.get().getSessionInfo(delegateSessionId);
    return Utils.handleOperationResult(result, "Get Session Info");
  }

  /**
   * Queries the spooler repository to find all spoolers that represents a DCVSM interactive session in a given cluster
   *
   * @param raldanor the scriptlet environment
   * @param cluster    the cluster id to query for
   * @return a list of spoolers that match with the given input cluster
   */
  private List<SpoolerDetails> querySessionSpoolerByCluster(final ScriptletEnvironment raldanor, String cluster) {
    // cluster must be non-null. Spoolers without cluster metadata never match.
    return queryAllSpoolers(raldanor, DCVSM_PREDICATE.and(sd -> cluster.equals(sd.getMetadata("INTERACTIVE_SESSION_CLUSTER"))));
  }

  /**
   * Queries the spooler repository to find all the spoolers that represents a DCVSM interactive session with a specific session id
   *
   * @param raldanor the scriptlet environment
   * @param delegateSessionId the delegate session id to query for
   * @return a list of spoolers that match with the given delegate session id
   */
  private List<SpoolerDetails> querySessionSpooler(final ScriptletEnvironment raldanor, String delegateSessionId) {
    // delegateSessionId must be non-null; it is compared against the spooler's delegate session id
    // metadata.
    return queryAllSpoolers(raldanor, DCVSM_PREDICATE.and(sd -> delegateSessionId.equals(sd.getMetadata("INTERACTIVE_SESSION_DELEGATESESSIONID"))));
  }

  /**
   * Returns list of session spoolers
   *
   * @param raldanor the scriptlet environment
   * @param predicate predicate to execute the spoolers query
   * @return a list of spoolers based on the predicate
   */
  private List<SpoolerDetails> queryAllSpoolers(final ScriptletEnvironment raldanor, final Predicate<SpoolerDetails> predicate) {
    // Every query here is also limited to spoolers of type "session".
    return raldanor.queryAllSpoolers(predicate.and(sd -> "session".equals(sd.getType())));
  }

  /*****************************************
   * Session Recovery methods
   *****************************************/

  /**
   * Recovers an orphan session by creating a new session spooler for it and setting its name and metadata.
   *
   * @param session the orphan session to attempt recover for
   * @param clusterId the cluster where the interactive session was running
   * @return an Optional instance of SpoolerDetails that represents the spooler of the recovered session if successful, otherwise it returns an empty Optional instance.
   */
  private Optional<SpoolerDetails> recoverSession(Session session, String clusterId) {
    Optional<SpoolerDetails> spooler = createSessionSpooler(session.id(), session.owner());
    spooler.ifPresent(s -> {
      // For example, a session named "desk1" gets the spooler name "[Recovered] desk1".
      s.setName(String.format("[Recovered] %s", session.name()));
      // The metadata sets delegate "dcvsm", the cluster and the delegate session id. That lets the
      // new spooler match querySessionSpoolerByCluster on later calls, so the session is no longer
      // seen as an orphan.
      s.setMetadata(createRecoveredSessionMetadata(session, clusterId));
    });

    return spooler;
  }

  private Optional<SpoolerDetails> createSessionSpooler(String sessionId, String owner) {
    ServiceParametersBuilder builder = ServiceParametersBuilder.newHashMap();
    builder.put("defaultScreenshot", Utils.getDefaultScreenshotPath(raldanor()));
    builder.put("grantServerWrite", "true");
    builder.put("_actionid", "submit");
    // The spooler is created as the remote session's owner.
    builder.asUser(owner);

    // Execute the create service
    ServiceDetails service = Utils.getInteractiveSessionService(raldanor(), "create.session");

    try {
      Element efSpooler = Utils.execute(raldanor(), service, "ef:spooler", builder);
      String sessionUri = efSpooler.getAttribute("uri");

      // A missing or empty uri attribute means no spooler can be fetched, so recovery reports
      // failure.
      if (EfUtils.isVoid(sessionUri)) {
        getLog().warn(String.format("Cannot recover session id %s since trying to create a new session spooler resulted in a null sessionUri.", sessionId));
        return Optional.empty();
      }

      return Optional.of(raldanor().getSpooler(sessionUri));
    } catch (EFErrorException e) {
      getLog().warn(String.format("Cannot recover session id %s due to the following error: %s ", sessionId, e.getMessage()));
      return Optional.empty();
    }
  }

  private static Map<String, String> createRecoveredSessionMetadata(Session session, String clusterId) {
    Map<String, String> metadata = new HashMap<>();
    metadata.put("INTERACTIVE_SESSION_TYPE", "Delegate");
    // Only READY sessions are recovered, and READY maps to Running, so the status is fixed here.
    metadata.put("INTERACTIVE_SESSION_STATUS", "Running");
    metadata.put("INTERACTIVE_SESSION_USE_CUSTOM_UPDATE_CREDENTIALS", "false");
    metadata.put("INTERACTIVE_SESSION_DELEGATE", "dcvsm");
    metadata.put("INTERACTIVE_SESSION_DELEGATESESSIONID", session.id());
    metadata.put("INTERACTIVE_SESSION_DELEGATE_PUBLIC_STATE", session.state());
    metadata.put("INTERACTIVE_SESSION_CLUSTER", clusterId);
    metadata.put("INTERACTIVE_SESSION_REMOTE", "dcv2sm");
    metadata.put("INTERACTIVE_SESSION_USE_CUSTOM_LOG_READER", "true");
    metadata.put("INTERACTIVE_SESSION_USE_CUSTOM_SCREENSHOT_RETRIEVAL", "true");
    metadata.put("INTERACTIVE_SESSION_USE_CUSTOM_CONNECT_FILE", "false");
    metadata.put("INTERACTIVE_SESSION_SHAREABLE", "true");
    metadata.put("INTERACTIVE_SESSION_DCV2SM_AUTH", "auto");
    return metadata;
  }

  /*******************************************************/

  /**
   * This method updates each session spooler metadata with the values retrieved in the Session object.
   */
  private void updateSessionMetadata(final SessionDescriptor sessionDescriptor, final Map<String, Session> sessionMap) {
    // The throwaway map makes the removal step a no-op for callers that don't track orphans.
    updateSessionMetadata(sessionDescriptor, sessionMap, new HashMap());
  }

  private void updateSessionMetadata(final SessionDescriptor sessionDescriptor, final Map<String, Session> sessionMap, Map<String, Session> notMatchingSessionMap) {
    Session session = sessionMap.get(sessionDescriptor.getDelegateSessionId());

    if (session != null) {
      // Removing the matched id is what marks a remote session as having a spooler. Anything never
      // removed is treated as an orphan and may be recovered.
      notMatchingSessionMap.remove(sessionDescriptor.getDelegateSessionId());

      getLog().debug(String.format("Interactive Session (%s): Updating spooler metadata for DCVSM Session (%s)", sessionDescriptor.getSpoolerUri(), sessionDescriptor.getDelegateSessionId()));

      sessionDescriptor.setSessionName(session.name());
      sessionDescriptor.setSessionOwner(session.owner());
      sessionDescriptor.setSessionType(session.type());
      // For example, state "READY", sub-state "x" and reason "y" give "READY / x - Reason: y"; an
      // empty or null sub-state or reason is left out.
      sessionDescriptor.setDelegateSessionState(composeDelegateSessionState(session.state(), session.subState(), session.stateReason()));
      sessionDescriptor.setActiveConnections(Long.toString(session.numOfConnections()));
      sessionDescriptor.setStorageRoot(session.storageRoot());
      sessionDescriptor.setLastDisconnectionTime(session.lastDisconnectionTime());

      Server remoteServer = session.server();
      // With no server, the host, port, URL path and IP keep whatever values the descriptor
      // already had.
      if (remoteServer != null) {
        sessionDescriptor.setExecutionHost(remoteServer.hostname());
        sessionDescriptor.setExecutionPort(remoteServer.port());
        sessionDescriptor.setWebUrlPath(remoteServer.webUrlPath());
        sessionDescriptor.setExecutionIp(remoteServer.ip());

        if (session.server().tags() != null) {
          // This is null when the tag is absent.
          sessionDescriptor.setOS(session.server().tags().get("server:Host.Os.Family"));

          // This runs after setExecutionHost above, so the EC2 public hostname replaces the server
          // hostname as execution host.
          if (session.server().tags().containsKey("AWS_EC2_PUBLIC_HOSTNAME")) {
            sessionDescriptor.setEC2PublicHostname(session.server().tags().get("AWS_EC2_PUBLIC_HOSTNAME"));
            sessionDescriptor.setExecutionHost(session.server().tags().get("AWS_EC2_PUBLIC_HOSTNAME"));
          }

          if (session.server().tags().containsKey("AWS_EC2_PUBLIC_IPV4")) {
            sessionDescriptor.setEC2PublicIPV4(session.server().tags().get("AWS_EC2_PUBLIC_IPV4"));
          }

          if (session.server().tags().containsKey("AWS_EC2_INSTANCE_ID")) {
            sessionDescriptor.setEC2InstanceId(session.server().tags().get("AWS_EC2_INSTANCE_ID"));
          }

          if (session.server().tags().containsKey("AWS_EC2_INSTANCE_TYPE")) {
            sessionDescriptor.setEC2InstanceType(session.server().tags().get("AWS_EC2_INSTANCE_TYPE"));
          }
        }
      }
    } else {
      getLog().warn(String.format("No remote Session found for spooler %s and remoteSessionId (%s). Forcing remote state to UNKNOWN", sessionDescriptor.getSpoolerUri(), sessionDescriptor.getDelegateSessionId()));
      // Only the delegate state changes; the spooler and its other metadata are kept.
      sessionDescriptor.setDelegateSessionState(Session.Status.UNKNOWN.getName());
    }
  }

  /**
   * Converts a sessionMap retrieved by listSessions or getSessionInfo into the return object expected by engine frame.
   */
  private DelegateSessionListType convertSessions(final Map<String, Session> sessionMap) {
    DelegateSessionListType delegateSessionList = newDelegateSessionListType();

    for (Map.Entry<String, Session> entry : sessionMap.entrySet()) {
      final DelegateSessionType delegateSession = convertSession(entry.getValue());
      getLog().debug(String.format("Adding converted DCVSM session: %s to delegate session list. Status: %s", delegateSession.getId(), delegateSession.getStatus().getEf()));
      delegateSessionList.getDelegateSession().add(delegateSession);
    }

    return delegateSessionList;
  }

  /**
   * Converts Session object into a DelegateSessionType object.
   * Metadata fields are only added to the result if they are present in the remote session.
   */
  private DelegateSessionType convertSession(final Session session) {
    getLog().debug(String.format("Converting DCVSM Session: %s to Delegate Session", session.id()));

    final DelegateSessionType delegateSession = new DelegateSessionType();

    delegateSession.setId(session.id());
    delegateSession.setType("dcvsm");
    // The status is converted before the optional fields so every entry carries a status even when
    // name, owner and times are null.
    delegateSession.setStatus(convertSessionStatus(session.state()));

    // Set metadata fields only if they are present in the remote session

    if (session.name() != null) {
      delegateSession.setName(session.name());
    }

    if (session.owner() != null) {
      delegateSession.setOwner(session.owner());
    }

    if (session.creationTime() != null) {
      PropertyType creationTimeProperty = new PropertyType();
      creationTimeProperty.setId("creation-time");
      creationTimeProperty.setValue(session.creationTime());
      delegateSession.getProperty().add(creationTimeProperty);
    }

    if (session.type() != null) {
      PropertyType sessionTypeProperty = new PropertyType();
      sessionTypeProperty.setId("session-type");
      sessionTypeProperty.setValue(session.type());
      delegateSession.getProperty().add(sessionTypeProperty);
    }

    return delegateSession;
  }

  private StatusType convertSessionStatus(String status) {
    Session.Status remoteStatus = Session.lookupStatus(status, getLog());
    // Every status lookupStatus can return needs an entry in delegateSessionStatusMap, otherwise
    // get returns null and name() throws.
    String efSessionStatus = delegateSessionStatusMap.get(remoteStatus).name();
    StatusType delegateSessionStatus = new StatusType();
    // delegate keeps the raw remote string, while ef and value both hold the mapped EF status
    // name.
    delegateSessionStatus.setDelegate(status);
    delegateSessionStatus.setEf(efSessionStatus);
    delegateSessionStatus.setValue(efSessionStatus);
    getLog().debug(String.format("DCVSM Session status (%s) converted to EF Session status (%s)", status, efSessionStatus));
    return delegateSessionStatus;
  }

  private DelegateSessionListType newDelegateSessionListType() {
    DelegateSessionListType result = new DelegateSessionListType();
    result.setType("dcvsm");
    return result;
  }

  /*************************************************
   * UTILITY METHODS
   *************************************************/

  private String composeDelegateSessionState(String state, String subState, String reason) {
    // state must be non-null, since the StringBuilder constructor throws on null.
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
    // All messages from this adapter go to the "dcvsm" log.
    return raldanor().getLog("dcvsm");
  }

}
