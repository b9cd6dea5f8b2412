package com.ef.interactive.remotes;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.raldanor.repository.SpoolerDetails;

import java.util.Map;
import java.util.Properties;

/**
 * A remote display protocol used by an interactive session. Subclasses should
 * override method(s) to customize it for a specific remote technology. The
 * default implementation can be used when only the textual information needed
 * to retrieve the remote is needed.
 */
public class Remote {
    private final ScriptletEnvironment raldanor;
    private final String id;

    private Remote() {
        raldanor = null;
        id = null;
    }

    protected Remote(String id, ScriptletEnvironment raldanor) {
        this.raldanor = raldanor;
        this.id = id;
    }

    /**
     * The id comes from the session's INTERACTIVE_SESSION_REMOTE metadata, so it matches the id
     * used when the session was created.
     */
    private Remote(SpoolerDetails session, ScriptletEnvironment raldanor) {
        this(session.getMetadata("INTERACTIVE_SESSION_REMOTE"),
                raldanor);
    }

    public String getId() {
        return id;
    }

    /**
     * Add parameters that may be used as arguments to the session submit params.
     */
    public void addSubmissionParamsTo(Map<String, String> params) {
        // Order matters: all three prefixes map to the same key, "interactive_remote_<id>_<name>",
        // and later puts overwrite earlier ones. So profile values override defaults, and
        // "remote_" values override both. The first two prefixes use the upper-cased id, while the
        // third uses the id exactly as given.
        addByPrefix(params, "INTERACTIVE_DEFAULT_" + id.toUpperCase() + "_");
        addByPrefix(params, "INTERACTIVE_PROFILE_" + id.toUpperCase() + "_");
        addByPrefix(params, "remote_" + id + "_");
    }

    /**
     * Add credential parameters that may be used as arguments to the session submit params.
     */
    public void addCredentialsParamsTo(Map<String, String> params) {}

    /**
     * Add parameters to the given set of params by matching the set of available
     * properties with the given prefix.
     */
    private void addByPrefix(Map<String, String> params, String prefix) {
        Properties env = raldanor.getEnvironment();
        for (String nameWithPrefix : env.stringPropertyNames()) {
            if (nameWithPrefix.startsWith(prefix)) {
                // Strips the prefix, lower-cases the rest and turns hyphens into underscores. With
                // prefix "INTERACTIVE_PROFILE_VNC_", the name "INTERACTIVE_PROFILE_VNC_MAX-FPS"
                // becomes "max_fps".
                String name = convertToSubmitSyntax(prefix, nameWithPrefix);
                String value = env.getProperty(nameWithPrefix);
                addParam(params, name, value);
            }
        }
    }

    private static String convertToSubmitSyntax(String prefix, String nameWithPrefix) {
        return nameWithPrefix //
                .substring(prefix.length()) //
                .toLowerCase() //
                .replaceAll("-", "_") //
                ;
    }

    final void addParam(Map<String, String> params, String name, String value) {
        // A null value adds nothing and does not remove an entry already in params. Empty strings
        // are still added.
        if (value != null) {
            params.put("interactive_remote_" + id + "_" + name, value);
        }
    }

    /**
     * Add metadata that are needed to provide integration points
     */
    public void addMetadataTo(SpoolerDetails session) {
        // Every remote marks the session shareable as INTERACTIVE_SESSION_SHAREABLE=true. The
        // credentials hook then lets subclasses add their own metadata.
        addGlobalMetadata(session, "shareable", String.valueOf(true));
        addCredentialsMetadataTo(session);
    }

    /**
     * Add credential metadata to provide integration points
     */
    public void addCredentialsMetadataTo(SpoolerDetails session) {}

    /**
     * Add remote related metadata
     */
    void addRemoteMetadata(SpoolerDetails session, String name, String value) {
        addRemoteMetadata(session, name, value, null);
    }

    /**
     * Add remote related metadata with restricted visibility
     */
    void addRemoteMetadata(SpoolerDetails session, String name, String value, String restrictVisibilityTo) {
        // A null value leaves any existing metadata with this name unchanged.
        if (value != null) {
            session.setMetadata(buildRemoteMetadataName(name), value, restrictVisibilityTo);
        }
    }

    /**
     * Remove remote related metadata
     */
    void removeRemoteMetadata(SpoolerDetails session, String name) {
        session.removeMetadata(buildRemoteMetadataName(name));
    }

    /**
     * Retrieve a remote-based metadata
     */
    String getRemoteMetadata(SpoolerDetails session, String name) {
        return session.getMetadata(buildRemoteMetadataName(name));
    }

    /**
     * Builds a remote-based metadata key name
     */
    String buildRemoteMetadataName(String name) {
        // The whole key is upper-cased, so the case of the name does not matter. For example, id
        // "dcv2" with name "auth_token" gives "INTERACTIVE_SESSION_DCV2_AUTH_TOKEN".
        return ("INTERACTIVE_SESSION_" + getId() + "_" + name).toUpperCase();
    }

    /**
     * Add global session metadata
     */
    void addGlobalMetadata(SpoolerDetails session, String name, String value) {
        if (value != null) {
            session.setMetadata(buildGlobalMetadataName(name), value);
        }
    }

    /**
     * Builds a global metadata key name
     */
    String buildGlobalMetadataName(String name) {
        // For example, "shareable" gives "INTERACTIVE_SESSION_SHAREABLE".
        return ("INTERACTIVE_SESSION_" + name).toUpperCase();
    }

    /**
     * Shortcut to retrieve a property from the
     * scriptlet environment.
     */
    final String getProperty(String name) {
        return raldanor.getEnvironment().getProperty(name);
    }

    /**
     * Shortcut to retrieve or default a property from the
     * scriptlet environment.
     */
    final String getProperty(String name, String defaultValue) {
        return raldanor.getEnvironment().getProperty(name, defaultValue);
    }

    /**
     * Factory method. This method is used to create Remote implementations
     * aware of the type of remote technology being used (as opposed to the
     * constructors of this class).
     */
    public static Remote getRemote(String remoteName, String os, ScriptletEnvironment scriptletEnvironment) {
        Remote remote;
        // A switch on a null String throws NullPointerException, so remoteName must not be null.
        switch (remoteName) {
        case "dcv2":
            // The os check ignores case. A null os or any value other than "windows" selects
            // DCV2Linux.
            if (os != null && os.equalsIgnoreCase("windows")) {
                remote = new DCV2Windows(scriptletEnvironment);
            } else {
                remote = new DCV2Linux(scriptletEnvironment);
            }
            break;
        default:
            remote = new Remote(remoteName, scriptletEnvironment);
        }
        return remote;
    }

    /**
     * Factory method. This method is used to create Remote implementations
     * aware of the type of remote technology being used (as opposed to the
     * constructors of this class).
     */
    public static Remote getRemote(SpoolerDetails session, ScriptletEnvironment scriptletEnvironment) {
        String os = session.getMetadata("INTERACTIVE_SESSION_OS");
        Remote remote;
        // If the session has no INTERACTIVE_SESSION_REMOTE metadata, the switch throws
        // NullPointerException.
        switch (session.getMetadata("INTERACTIVE_SESSION_REMOTE")) {
        case "dcv2":
            if (os != null && os.equalsIgnoreCase("windows")) {
                remote = new DCV2Windows(session, scriptletEnvironment);
            } else {
                remote = new DCV2Linux(session, scriptletEnvironment);
            }
            break;
        default:
            // Any remote other than "dcv2" gets the generic implementation, keeping the id stored
            // in the session.
            remote = new Remote(session, scriptletEnvironment);
        }
        return remote;
    }

    protected Log getLog() {
        return raldanor.getLog("interactive");
    }

    /**
     * Updates the current session credentials, if needed
     *
     * @return true when the credentials were updated, false otherwise
     */
    public boolean updateCredentials(SpoolerDetails session) {
        return false;
    }

    /**
     * Queries if this remote supports the update credentials feature
     *
     * @return true when it supports the update credentials feature, false otherwise
     */
    public boolean supportsUpdateCredentials() {
        return false;
    }

    @Override
    public String toString() {
        return String.format(
                "Remote ( id(%s) )",
                getId());
    }
}
