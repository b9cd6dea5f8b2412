/*
 * Exposes session and server operations of a remote session manager through generated swagger API
 * clients obtained from an SMDelegateClient, and returns every outcome as an Ok or Error
 * OperationResult instead of throwing. Each session operation first checks its arguments with
 * EfUtils.isVoid, then sends a one-element batch request and turns the first successful entry into
 * a local model, or joins the reasons of the unsuccessful entries into one error message. Session
 * and server listings follow the response's next token through private helpers that add each page
 * to a caller-owned accumulator. Caught exceptions are logged on the "dcvsm" log and wrapped in an
 * EFErrorException.
 */
package com.quaronia.dcvsm.client.impl;

import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.quaronia.dcvsm.client.SMClient;
import com.quaronia.dcvsm.client.SMDelegateClient;
import com.quaronia.dcvsm.client.model.Screenshot;
import com.quaronia.dcvsm.client.model.Server;
import com.quaronia.dcvsm.client.model.Session;
import com.quaronia.dcvsm.client.model.SessionConnectionData;
import com.quaronia.dcvsm.result.Error;
import com.quaronia.dcvsm.result.Ok;
import com.quaronia.dcvsm.result.OperationResult;

import io.swagger.client.ApiException;
import io.swagger.client.api.GetSessionConnectionDataApi;
import io.swagger.client.api.ServersApi;
import io.swagger.client.api.SessionPermissionsApi;
import io.swagger.client.api.SessionsApi;
import io.swagger.client.model.CreateSessionRequestData;
import io.swagger.client.model.CreateSessionsResponse;
import io.swagger.client.model.DeleteSessionRequestData;
import io.swagger.client.model.DeleteSessionSuccessfulResponse;
import io.swagger.client.model.DeleteSessionsResponse;
import io.swagger.client.model.DescribeServersRequestData;
import io.swagger.client.model.DescribeServersResponse;
import io.swagger.client.model.DescribeSessionsRequestData;
import io.swagger.client.model.DescribeSessionsResponse;
import io.swagger.client.model.GetSessionConnectionDataResponse;
import io.swagger.client.model.GetSessionScreenshotRequestData;
import io.swagger.client.model.GetSessionScreenshotSuccessfulResponse;
import io.swagger.client.model.GetSessionScreenshotsResponse;
import io.swagger.client.model.SessionScreenshot;
import io.swagger.client.model.UpdateSessionPermissionsRequestData;
import io.swagger.client.model.UpdateSessionPermissionsResponse;
import io.swagger.client.model.UpdateSessionPermissionsSuccessfulResponse;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Keeps only final references between calls; each method asks the delegate for a fresh API
 * instance and builds its own result collections, so calls share no per-request state.
 */
public class DefaultSMClient implements SMClient {

	/**
	 * Supplies the endpoint used in log messages, the protocol version, and the sessions,
	 * connection, permissions and servers API instances.
	 */
	private final SMDelegateClient delegateClient;
	/**
	 * Added under the normal error text, after a newline, in createSession and connectSession when
	 * an ApiException's message is exactly "Bad Request".
	 */
	private final String BAD_REQUEST_WARNING = "If you are not using the latest version of DCVSM please check the parameters used to create the session";
	/**
	 * Used only to reach the logger; the same environment is passed in at construction and never
	 * replaced.
	 */
	private final ScriptletEnvironment raldanor;
	public DefaultSMClient(final ScriptletEnvironment raldanor, final SMDelegateClient delegateClient) {
		this.raldanor = raldanor;
		this.delegateClient = delegateClient;
	}

	/**
	 * Asks the environment for the "dcvsm" log on every call instead of keeping a logger field.
	 */
	protected final Log getLog()
    {
        return raldanor.getLog("dcvsm");
    }

	@Override
	public String getProtocolVersion() {
		// Answers from the delegate without any request; getSessionScreenshot also uses it to
		// build its 404 message.
		return delegateClient.getProtocolVersion();
	}

	@Override
	public OperationResult<Map<String, Session>, Exception> listSessions() {
		this.getLog().debug(String.format("DCV SM: attempting to retrieve the session list form SessionManager at %s", delegateClient.getEndpoint()));
		Map<String, Session> sessionMap = new HashMap<>();
		try {
			SessionsApi apiInstance = delegateClient.getSessionApi();
			String nextToken = null;
			// The first call sends a null token and null ids, which asks for the first page of all
			// sessions; a later response's token, for example "t1", is sent back on the next call.
			nextToken = appendNextSessionResultPage(sessionMap, apiInstance, null, nextToken);
			while(nextToken != null) {
				nextToken = appendNextSessionResultPage(sessionMap, apiInstance, null, nextToken);
			}
		} catch (Exception e) {
			final String errorMessage = "DCV SM error: Exception caught while calling SessionsApi#describeSessions";
			this.getLog().warn(errorMessage, e);
			return new Error<>(new EFErrorException("DCV SM error", errorMessage));
		}
		return new Ok<>(sessionMap);
	}

	@Override
	public OperationResult<Map<String, Session>, Exception> getSessionInfo(String sessionId) {
		Map<String, Session> sessionMap = new HashMap<>();

		// Rejected before any network call, as an InvalidParameterException rather than an
		// EFErrorException.
		if(EfUtils.isVoid(sessionId)) {
			final String errorMessage = String.format("DCV SM error: Session id cannot be void (%s)", sessionId);
			this.getLog().warn(errorMessage);
			return new Error<>(new InvalidParameterException(errorMessage));
		}

		this.getLog().debug(String.format("DCV SM: attempting to retrieve the session list form SessionManager at %s", delegateClient.getEndpoint()));
		try {
			SessionsApi apiInstance = delegateClient.getSessionApi();
			List<String> sessionIds = new ArrayList<>();
			sessionIds.add(sessionId);
			// Filters the describe request to the single requested id instead of listing
			// everything.
			appendNextSessionResultPage(sessionMap, apiInstance, sessionIds, null);
		} catch (Exception e) {
			final String errorMessage = String.format(
					"DCV SM error: Exception caught while calling SessionsApi#describeSessions for session: %s", sessionId);
			this.getLog().warn(errorMessage, e);
			return new Error<>(new EFErrorException("DCV SM error", errorMessage));
		}
		return new Ok<>(sessionMap);
	}

	/**
	 * Builds one describe request from the token and optional id filter, converts each remote
	 * session with Session.From, and returns the response's next token; a null return is what ends
	 * the loop in listSessions. ApiException goes to the caller, which turns it into an Error.
	 */
	private String appendNextSessionResultPage(final Map<String, Session> sessionMap, final SessionsApi apiInstance,
			List<String> sessionIds, final String nextPageToken) throws ApiException {
		DescribeSessionsRequestData requestData = new DescribeSessionsRequestData();
		requestData.setNextToken(nextPageToken);
		// With null ids the filter stays unset, so the request covers all sessions.
		if (sessionIds != null) {
			requestData.setSessionIds(sessionIds);
		}

		DescribeSessionsResponse result = apiInstance.describeSessions(requestData);
		String nextToken = result.getNextToken();
		final List<io.swagger.client.model.Session> remoteSessions = result.getSessions();
		this.getLog().debug(String.format("DCV SM: found %d remote sessions at %s", remoteSessions.size(), delegateClient.getEndpoint()));
		for(final io.swagger.client.model.Session swaggerSession : remoteSessions) {
			sessionMap.put(swaggerSession.getId(), Session.From(swaggerSession));
		}
		return nextToken;
	}

	@Override
	public OperationResult<Session, Exception> createSession(final Session session, final String requirements,
			final String autorunFile, final List<String> autorunFileArguments, final Boolean enqueue,
			final Boolean disableRetryOnFailure, final String storageRoot, final Boolean dcvGlEnabled,
			final Long maxConcurrentClients, final String initFile) {

		// The null check comes first so the short-circuit stops before session.name() could throw
		// on a null session.
		if (null == session || EfUtils.isVoid(session.name()) || EfUtils.isVoid(session.owner())
				|| EfUtils.isVoid(session.type())) {
			final String errorMessage = String.format(
					"DCV SM error: malformed request session {name, owner and type} cannot be void (%s)", session);
			this.getLog().warn(errorMessage);
			return new Error<>(
					new InvalidParameterException(errorMessage));
		} else {
			this.getLog().debug(String.format("DCV SM: attempting to create a (%s) remote session named %s and owned by %s",
					session.type(), session.name(), session.owner()));
			// Shared by both catch blocks so every failure of the remote call carries the same
			// base message.
			final String createSessionErrorMessage = "DCV SM error: Exception caught while calling SessionsApi#CreateSession. Please ask your administrator to verify the DCV Session Manager and DCV Server configuration.";
			try {
				SessionsApi apiInstance = delegateClient.getSessionApi();
				CreateSessionRequestData requestData = new CreateSessionRequestData();
				requestData.name(session.name());
				requestData.owner(session.owner());
				requestData.type(session.type());
				requestData.requirements(requirements);
				requestData.setAutorunFile(autorunFile);
				requestData.setAutorunFileArguments(autorunFileArguments);
				requestData.setEnqueueRequest(enqueue);
				requestData.setDisableRetryOnFailure(disableRetryOnFailure);
				requestData.setStorageRoot(storageRoot);
				// For any other type the two virtual-only values are left out of the request, and
				// the branch below only logs warnings about them.
				if (Session.Type.VIRTUAL.is(session.type())) {
					this.getLog().debug(String.format("Virtual session found, setting dcvGlEnabled to %b and initFile to %s",
							dcvGlEnabled, initFile));
					requestData.setDcvGlEnabled(dcvGlEnabled);
					requestData.setInitFile(initFile);
				} else {
					// Boolean.TRUE.equals keeps a null flag from being unboxed, so null and false
					// both skip the warning.
					if (Boolean.TRUE.equals(dcvGlEnabled)) {
						this.getLog().warn("dcvGlEnabled is supported for Linux virtual sessions only, ignoring");
					}
					// A null or empty init file is dropped without a warning; only a non-empty one
					// on a non-virtual session is reported.
					if (initFile != null && !initFile.isEmpty()) {
						this.getLog().warn("initFile is supported for Linux virtual sessions only, ignoring");
					}
				}
				// Sent for every session type, null included.
				requestData.setMaxConcurrentClients(maxConcurrentClients);
				this.getLog().debug(String.format("Creating new session with data: %s", requestData));
				List<CreateSessionRequestData> sessions = new ArrayList<>();
				sessions.add(requestData);
				// The API takes a batch, so the single request is wrapped in a list and the
				// response splits into successful and unsuccessful lists.
				CreateSessionsResponse result = apiInstance.createSessions(sessions);
				final List<io.swagger.client.model.Session> remotelyCreatedSessions = result.getSuccessfulList();
				// Because only one request was sent, the first successful entry is the session
				// that was asked for.
				if (!remotelyCreatedSessions.isEmpty()) {
					final io.swagger.client.model.Session swaggerSession = result.getSuccessfulList().get(0);
					final Session remoteSession = Session.From(swaggerSession);
					this.getLog().debug(String.format("DCV SM: Successfully created a remote session %s", remoteSession));
					return new Ok<>(remoteSession);
				}
				// Each failure becomes a line such as "Session desk1: failure reason: <reason>",
				// using the requested name; an empty unsuccessful list yields an empty message.
				final String message = result.getUnsuccessfulList().stream()
						.map(failure -> String.format("Session %s: failure reason: %s",
								failure.getCreateSessionRequestData().getName(), failure.getFailureReason()))
						.collect(Collectors.joining("\n"));
				this.getLog().warn(message);
				return new Error(new EFErrorException("DCV SM error", message));

			} catch (ApiException e) {
				String errorMessage = createSessionErrorMessage;
				// Matches the exception message exactly, so only that text adds
				// BAD_REQUEST_WARNING on a second line.
				if ("Bad Request".equals(e.getMessage())) {
					errorMessage = String.format("%s\n%s", errorMessage, BAD_REQUEST_WARNING);
				}
				this.getLog().warn(errorMessage, e);
				return new Error(new EFErrorException("DCV SM error", errorMessage));
			} catch (Exception e) {
				// Any non-API failure, such as an error from the delegate or from converting the
				// response, gets the base message without the extra warning.
				this.getLog().warn(createSessionErrorMessage, e);
				return new Error(new EFErrorException("DCV SM error", createSessionErrorMessage));
			}
		}
	}


	@Override
	public OperationResult<String, Exception> closeSession(final String sessionId,
			final String sessionOwner) {
		// Both id and owner go into the delete request, so both must be present before anything is
		// sent.
		if (EfUtils.isVoid(sessionId) || EfUtils.isVoid(sessionOwner)) {
			final String errorMessage = String.format(
					"DCV SM error: malformed request sessionId (%s) and sessionOwner (%s) cannot be void", sessionId,
					sessionOwner);
			this.getLog().warn(errorMessage);
			return new Error<>(new InvalidParameterException(errorMessage));
		} else {
			this.getLog().debug(String.format("DCV SM: attempting to close remote session %s owned by %s", sessionId, sessionOwner));
			try {
				SessionsApi apiInstance = delegateClient.getSessionApi();
				DeleteSessionRequestData requestData = new DeleteSessionRequestData();
				requestData.sessionId(sessionId);
				requestData.owner(sessionOwner);
				List<DeleteSessionRequestData> sessions = new ArrayList<>();
				sessions.add(requestData);
				// One-element batch; the first successful entry belongs to the only session
				// requested.
				DeleteSessionsResponse result = apiInstance.deleteSessions(sessions);
				final List<DeleteSessionSuccessfulResponse> remotelyClosedSessions = result.getSuccessfulList();
				if (!remotelyClosedSessions.isEmpty()) {
					final DeleteSessionSuccessfulResponse successfulDelete = remotelyClosedSessions.get(0);
					this.getLog().debug(
							String.format("DCV SM: Successfully closed remote session %s", successfulDelete.getSessionId()));
					return new Ok<>(successfulDelete.getSessionId());
				}

				// Failures are listed by the session id the manager returns for each one, joined
				// with newlines.
				final String message = result.getUnsuccessfulList().stream()
						.map(failure -> String.format("SessionId %s: failure reason: %s",
								failure.getSessionId(), failure.getFailureReason()))
						.collect(Collectors.joining("\n"));
				this.getLog().warn(message);
				return new Error(new EFErrorException("DCV SM error", message));
			} catch (Exception e) {
				final String errorMessage = "DCV SM error: Exception caught while calling SessionsApi#CloseSession";
				this.getLog().warn(errorMessage, e);
				return new Error(new EFErrorException("DCV SM error", errorMessage));
			}
		}
	}


	@Override
	public OperationResult<SessionConnectionData, Exception> connectSession(String sessionId, String userId) {
		if (EfUtils.isVoid(sessionId) || EfUtils.isVoid(userId)) {
			final String errorMessage =
					String.format("DCV SM error: malformed request sessionId (%s) and userId (%s) cannot be void", sessionId, userId);
			this.getLog().warn(errorMessage);
			return new Error<>(new InvalidParameterException(errorMessage));
		}
		this.getLog().debug(String.format("DCV SM: attempting request connection data for remote session %s and for user %s", sessionId, userId));
		try {
			GetSessionConnectionDataApi apiInstance = delegateClient.getConnectionApi();
			GetSessionConnectionDataResponse response = apiInstance.getSessionConnectionData(sessionId, userId);
			this.getLog()
					.debug(String.format("DCV SM: Successfully retrieved connection data for remote session %s and user : %s", sessionId, userId));
			SessionConnectionData scd = new SessionConnectionData();
			scd.session(Session.From(response.getSession()));
			scd.connectionToken(response.getConnectionToken());
			scd.userId(userId);
			return new Ok<>(scd);
		} catch (ApiException e) {
			// Logs the HTTP status code, response body and headers at error level before the
			// warning, so the server's reply is kept even though the returned message omits it.
			this.getLog().error(String.format("ApiException - code: %d, body: %s, headers: %s", e.getCode(), e.getResponseBody(), e.getResponseHeaders()));
			String errorMessage = String.format("Exception caught while calling SessionsApi#getSessionConnectionData for remote session %s and user : %s", sessionId, userId);
			// Same exact-text check as in createSession; the BAD_REQUEST_WARNING is added only on
			// the ApiException path.
			if ("Bad Request".equals(e.getMessage())) {
				errorMessage = String.format("%s\n%s", errorMessage, BAD_REQUEST_WARNING);
			}
			this.getLog().warn(errorMessage,e);
			return new Error(new EFErrorException("DCV SM error", errorMessage));
		} catch (Exception e) {
			final String errorMessage = String.format("Exception caught while calling SessionsApi#getSessionConnectionData for remote session %s and user : %s", sessionId, userId);
			this.getLog().warn(errorMessage, e);
			return new Error(new EFErrorException("DCV SM error", errorMessage));
		}
	}

	@Override
	public OperationResult<String, Exception> updateSessionPermissions(final String sessionId,
			final String sessionOwner, final String permissionFileb64) {
		// All three values are checked, and the error message includes each value as received.
		if (EfUtils.isVoid(sessionId) || EfUtils.isVoid(sessionOwner) || EfUtils.isVoid(permissionFileb64)) {
			final String errorMessage = String.format(
					"DCV SM error: malformed request sessionId (%s), sessionOwner (%s) and permissionFileb64 (%s) cannot be void", sessionId,
					sessionOwner, permissionFileb64);
			this.getLog().warn(errorMessage);
			return new Error<>(new InvalidParameterException(errorMessage));
		}

		this.getLog().debug(String.format("DCV SM: attempting to update permissions on remote session %s owned by %s", sessionId, sessionOwner));
		try {
			SessionPermissionsApi apiInstance = delegateClient.getSessionPermissionApi();
			UpdateSessionPermissionsRequestData request = new UpdateSessionPermissionsRequestData();
			request.setSessionId(sessionId);
			request.setOwner(sessionOwner);
			request.setPermissionsFile(permissionFileb64);

			List<UpdateSessionPermissionsRequestData> requests = new ArrayList<>();
			requests.add(request);
			UpdateSessionPermissionsResponse response = apiInstance.updateSessionPermissions(requests);
			final List<UpdateSessionPermissionsSuccessfulResponse> updatedSessions = response.getSuccessfulList();
			if (!updatedSessions.isEmpty()) {
				final UpdateSessionPermissionsSuccessfulResponse successfulUpdate = updatedSessions.get(0);
				this.getLog().debug(String.format("DCV SM: Successfully updated permissions on remote session %s", successfulUpdate.getSessionId()));
				return new Ok<>(successfulUpdate.getSessionId());
			}

			// Built the same way as closeSession, one line per failure using the id the manager
			// reports.
			final String message = response.getUnsuccessfulList().stream()
					.map(failure -> String.format("SessionId %s: failure reason: %s",
							failure.getSessionId(), failure.getFailureReason()))
					.collect(Collectors.joining("\n"));
			this.getLog().warn(message);
			return new Error(new EFErrorException("DCV SM error", message));
		} catch (Exception e) {
			final String errorMessage = "DCV SM error: Exception caught while calling SessionsApi#UpdateSessionPermissions";
			this.getLog().warn(errorMessage, e);
			return new Error(new EFErrorException("DCV SM error", errorMessage));
		}
	}

	@Override
	public OperationResult<Screenshot, Exception> getSessionScreenshot(String sessionId) {
		if (EfUtils.isVoid(sessionId)) {
			final String message = String.format("DCV SM error: malformed request sessionId (%s) cannot be void ", sessionId);
			this.getLog().warn(message);
			return new Error<>(new InvalidParameterException(message));
		}
		this.getLog().debug(String.format("DCV SM: attempting request screenshot for remote session %s", sessionId));
		try {
			SessionsApi apiInstance = delegateClient.getSessionApi();
			GetSessionScreenshotRequestData request = new GetSessionScreenshotRequestData();
			request.setSessionId(sessionId);
			List<GetSessionScreenshotRequestData> requests = new ArrayList<>();
			requests.add(request);
			GetSessionScreenshotsResponse response = apiInstance.getSessionScreenshots(requests);
			List<GetSessionScreenshotSuccessfulResponse> successfulList = response.getSuccessfulList();
			if(!successfulList.isEmpty()) {
				GetSessionScreenshotSuccessfulResponse successfulResponse = successfulList.get(0);

				SessionScreenshot sessionScreenshot = successfulResponse.getSessionScreenshot();
				this.getLog().debug(String.format("DCV SM: Successfully retrieved screenshot for remote session %s", sessionId));
				// Only the first image is used; the data string is passed through unchanged
				// together with its format.
				String base64Image = sessionScreenshot.getImages().get(0).getData();
				String format = sessionScreenshot.getImages().get(0).getFormat();
				return new Ok<>(new Screenshot(base64Image, format));
			} else {
				final String message = response.getUnsuccessfulList().stream()
						.map(failure -> String.format("SessionId %s: failure reason: %s", sessionId, failure.getFailureReason()))
						.collect(Collectors.joining("\n"));
				this.getLog().warn(message);
				return new Error(new EFErrorException("DCV SM error", message));
			}
		} catch (ApiException e) {
			String secondaryMessage = null;
			String errorMessage = "DCV SM error: Exception caught while calling SessionsApi#GetSessionScreenshot";
			// A 404 gets a message naming the delegate's protocol version, and the code is also
			// passed as the secondary message, for example "404".
			if (e.getCode() == 404) {
				String protocolVersion = getProtocolVersion();
				errorMessage = String.format(
						"DCV SM error: If you are not using DCV SM 2021.0+, please be aware that getSessionScreenshot is not supported. " +
								"Protocol version: %s",
						protocolVersion);
				secondaryMessage = String.format("%d", e.getCode());
			}
			this.getLog().warn(errorMessage,e);
			return new Error<>(new EFErrorException("DCV SM error", errorMessage, secondaryMessage));
		}
	}

	@Override
	public OperationResult<List<Server>, Exception> describeServers(List<String> serverIds) {
		this.getLog().debug("DCV SM: attempting describing servers");
		List<Server> servers = new ArrayList<>();
		try {
			ServersApi apiInstance = delegateClient.getServersApi();
			String nextToken = null;
			// The first request has a null token; the loop repeats while the response keeps
			// returning one.
			nextToken = appendNextServerResultPage(servers, apiInstance, serverIds, nextToken);
			while(nextToken != null) {
				nextToken = appendNextServerResultPage(servers, apiInstance, serverIds, nextToken);
			}
		} catch (ApiException e) {
			final String errorMessage = "DCV SM error: Exception caught while calling ServersApi#DescribeServers";
			this.getLog().warn(errorMessage, e);
			return new Error<>(new EFErrorException("DCV SM error", errorMessage));
		}
		return new Ok(servers);
	}

	/**
	 * Copies each id into the request, converts every returned server with Server.from and
	 * normalises it before adding, so the list keeps the order of the pages and of the servers
	 * within them.
	 */
	private String appendNextServerResultPage(final List<Server> servers, final ServersApi apiInstance,
			List<String> serverIds, final String nextPageToken) throws ApiException {
		DescribeServersRequestData describeServersRequestData = new DescribeServersRequestData();
		describeServersRequestData.setNextToken(nextPageToken);
		if (serverIds != null) {
			for(String serverId : serverIds) {
				describeServersRequestData.addServerIdsItem(serverId);
			}
		}
		DescribeServersResponse result = apiInstance.describeServers(describeServersRequestData);
		String nextToken = result.getNextToken();
		final List<io.swagger.client.model.Server> remoteServers = result.getServers();
		this.getLog().debug(String.format("DCV SM: found %d remote servers at %s", remoteServers.size(), delegateClient.getEndpoint()));
		for(final io.swagger.client.model.Server remoteServer : remoteServers) {
			final Server server = Server.from(remoteServer);
			// Defaults are filled in before the server reaches the list, so callers of
			// describeServers do not have to check these fields for null or negative values.
			setDefaults(server);
			servers.add(server);
		}
		return nextToken;
	}

	// Replaces missing or negative values reported by the server with neutral defaults
	private void setDefaults(Server server) {
		// A missing cpu block stays null; only the one-minute load average inside an existing
		// block is replaced, for example -1.0 becomes 0.0.
		if (server.cpu() != null) {
			Float load = server.cpu().loadAverageOneMinute();
			if (load == null || load < 0) {
				server.cpu().loadAverageOneMinute(0.0f);
			}
		}
		// Each byte count is handled on its own, so a negative total with a valid used value
		// changes only the total.
		if (server.swapTotalBytes() == null || server.swapTotalBytes() < 0L) {
			server.swapTotalBytes(0L);
		}
		if (server.swapUsedBytes() == null || server.swapUsedBytes() < 0L) {
			server.swapUsedBytes(0L);
		}
		if (server.memoryTotalBytes() == null || server.memoryTotalBytes() < 0L) {
			server.memoryTotalBytes(0L);
		}
		if (server.memoryUsedBytes() == null || server.memoryUsedBytes() < 0L) {
			server.memoryUsedBytes(0L);
		}
		// Collections.emptyMap is immutable, so code that later tries to put tags into this map
		// gets an UnsupportedOperationException.
		if (server.tags() == null) {
			server.tags(Collections.emptyMap());
		}
		// A missing state becomes UNKNOWN so code reading the state sees an enum value instead of
		// null.
		if (server.state() == null) {
			server.state(Server.ServerStateEnum.UNKNOWN);
		}
	}
}
