/*
 * Wraps an interactive session spooler so that DCV Session Manager values are read from and
 * written to its metadata under fixed keys from Utils. Every setter goes through set, which
 * ignores null values and, when the spooler refuses a write, only logs a warning in the plug-in's
 * log, so callers are never told of a failed write. The delegate session id is read from the
 * metadata on each call rather than held here.
 */
package com.quaronia.dcvsm;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.repository.SpoolerDetails;

/**
 * The DCV Session Manager view of an interactive session spooler: each setter writes one metadata
 * entry of the spooler; a null value leaves the entry as it is.
 */
public class SessionDescriptor {

    private final ScriptletEnvironment raldanor;
    private final SpoolerDetails spooler;

    public SessionDescriptor(final ScriptletEnvironment raldanor, final SpoolerDetails spooler) {
        this.raldanor = raldanor;
        this.spooler = spooler;
    }

    /**
     * The spooler URI identifies the session in the warnings written by set.
     */
    public String getSpoolerUri() {
        return spooler.getUri();
    }

    public String getDelegateSessionId() {
        // Reads the stored delegate session id; no setter in this class writes it.
        return spooler.getMetadata(Utils.INTERACTIVE_SESSION_DELEGATESESSIONID_METADATA);
    }

    public void setSessionName(final String name) {
        set(Utils.INTERACTIVE_SESSION_DELEGATE_PUBLIC_SESSION_NAME_METADATA, name);
    }

    public void setSessionOwner(final String owner) {
        set(Utils.INTERACTIVE_SESSION_DELEGATE_PUBLIC_SESSION_OWNER_METADATA, owner);
    }

    public void setSessionType(final String type) {
        set(Utils.INTERACTIVE_SESSION_DELEGATE_PUBLIC_SESSION_TYPE_METADATA, type);
    }

    public void setDelegateSessionState(final String state) {
        set(Utils.INTERACTIVE_SESSION_DELEGATE_PUBLIC_STATE_METADATA, state);
    }

    public void setActiveConnections(final String activeConnections) {
        set(Utils.INTERACTIVE_SESSION_DELEGATE_PUBLIC_ACTIVE_CONNECTIONS_METADATA, activeConnections);
    }

    public void setStorageRoot(final String storageRoot) {
        set(Utils.INTERACTIVE_SESSION_DELEGATE_PUBLIC_STORAGE_ROOT_METADATA, storageRoot);
    }

    public void setLastDisconnectionTime(final String lastDisconnectionTime) {
        set(Utils.INTERACTIVE_SESSION_DELEGATE_PUBLIC_LAST_DISCONNECTION_TIME_METADATA, lastDisconnectionTime);
    }

    public void setOS(final String os) {
        set(Utils.INTERACTIVE_SESSION_DELEGATE_PUBLIC_OS_METADATA, os);
    }

    public void setEC2PublicHostname(final String hostname) {
        set(Utils.INTERACTIVE_SESSION_DELEGATE_PUBLIC_EC2_PUBLIC_HOSTNAME_METADATA, hostname);
    }

    public void setEC2PublicIPV4(final String ip) {
        set(Utils.INTERACTIVE_SESSION_DELEGATE_PUBLIC_EC2_PUBLIC_IPV4_METADATA, ip);
    }

    public void setEC2InstanceId(final String instanceId) {
        set(Utils.INTERACTIVE_SESSION_DELEGATE_PUBLIC_EC2_INSTANCE_ID_METADATA, instanceId);
    }

    public void setEC2InstanceType(final String instanceType) {
        set(Utils.INTERACTIVE_SESSION_DELEGATE_PUBLIC_EC2_INSTANCE_TYPE_METADATA, instanceType);
    }

    /**
     * The execution host, IP, port and web URL path use keys outside the delegate-public group,
     * unlike the setters above.
     */
    public void setExecutionHost(final String host) {
        set(Utils.INTERACTIVE_SESSION_EXECUTION_HOST, host);
    }

    public void setExecutionIp(final String ip) {
        set(Utils.INTERACTIVE_SESSION_DCV2SM_EXECUTION_IP, ip);
    }

    public void setExecutionPort(final String port) {
        set(Utils.INTERACTIVE_SESSION_DCV2SM_EXECUTION_PORT, port);
    }

    public void setWebUrlPath(final String webUrlPath) {
        set(Utils.INTERACTIVE_SESSION_DCV2SM_WEBURLPATH, webUrlPath);
    }

    private void set(final String key, final String value) {
        // A null value is skipped, so a setter cannot clear an entry; a false result from
        // setMetadata is logged with the spooler URI and key, e.g. "Interactive session (uri):
        // unable to set metadata key", and the caller carries on.
        if (value != null && !spooler.setMetadata(key, value)) {
            raldanor.getLog(Utils.DCVSM_PLUGIN_NAME).warn(String.format("Interactive session (%s): unable to set metadata %s", getSpoolerUri(), key));
        }
    }
}
