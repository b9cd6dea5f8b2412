package com.raldanor.acl;

import com.raldanor.common.User;
import com.raldanor.common.service.MetadataInfo;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.server.spoolers.SpoolerGuest;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A set of static helper methods checking for authorization on a set of predefined operations.
 * <p>
 * System wide checks that are meant to be used right before specific actions:
 * </p>
 * <ul>
 * <li>{@link #checkReadAuthorizationOnSpooler(User, Spooler)}</li>
 * <li>{@link #checkWriteAuthorizationOnSpooler(User, Spooler)}</li>
 * <li>{@link #checkReadAuthorizationOnSpoolerMetadata(User, Spooler, String)}</li>
 * <li>{@link #checkRunAsUserAuthorization(User)}</li>
 * <li>{@link #checkExecuteAsUserAuthorization(User)}</li>
 * <li>{@link #checkExecuteAuthorizationOnService(User, ServiceInfo)}</li>
 * <li>{@link #checkReadAuthorizationOnServiceMetadata(User, ServiceInfo, String)}</li>
 * <li>{@link #checkReadPrivilegedConfiguration(User)}</li>
 * <li>{@link #checkAdminAuthorization(User, String)}</li>
 * </ul>
 * <p>
 * Light-weight, no-throwing versions used for filtering out unauthorized query results:
 * </p>
 * <ul>
 * <li>{@link #filterReadableSpoolerMetadata(User, Spooler, Log)}</li>
 * <li>{@link #filterReadableServiceMetadata(User, ServiceInfo, Log)}</li>
 * </ul>
 */
public final class AuthorizationChecks {

    /**
     * Read on spoolers is granted through any of these three ACLs. manage-all-spoolers appears
     * here as well as in the write ACL, so anyone allowed to write every spooler may also read it.
     */
    static final ApplyACLInfo SPOOLER_READ_ALLOW_ACL = new ApplyACLInfo("admin-only, view-all-spoolers, manage-all-spoolers", "simple",
            "allow");

    /**
     * Used only by checkRunAsUserAuthorization with the "execute" action. It names
     * run-os-action-as-user, unlike SERVICE_RUN_AS_USER_ALLOW_ACL, which names run-as-user.
     */
    static final ApplyACLInfo SERVICE_RUN_OS_ACTION_AS_USER_ALLOW_ACL = new ApplyACLInfo("admin-only, run-os-action-as-user", "simple",
            "allow");

    static final ApplyACLInfo SERVICE_RUN_AS_USER_ALLOW_ACL = new ApplyACLInfo("admin-only, run-as-user", "simple", "allow");

    /**
     * Narrower than the read ACL: view-all-spoolers is left out, so through these checks it never
     * grants write access.
     */
    static final ApplyACLInfo SPOOLER_WRITE_ALLOW_ACL = new ApplyACLInfo("admin-only, manage-all-spoolers", "simple",
            "allow");

    static final ApplyACLInfo PRIVILEGED_CONFIGURATION_READ_ALLOW_ACL = new ApplyACLInfo("admin-only, read-privileged-configuration",
            "simple", "allow");

    /**
     * The only constant built with "deny" instead of "allow"; checkAuthorization builds its
     * per-call ACLs the same way.
     */
    static final ApplyACLInfo ADMIN_ONLY_ACL = new ApplyACLInfo("admin-only", "simple",
            "deny");

    /**
     * Static helpers only; the class is never instantiated.
     */
    private AuthorizationChecks() {
    }

    /**
     * The manager is looked up on every check rather than cached, so each call uses whatever
     * instance Utils.locate returns at that moment.
     */
    private static AuthorizationManager authorizationManager() {
        return Utils.locate(AuthorizationManager.class);
    }

    /**
     * Check that the current user is authorized to read the reserved spooler
     *
     * @param currentUser
     *            the current user to consider
     * @param spooler
     *            the spooler to consider
     *
     * @throws UnauthorizedOperationException
     *             if the current user is not authorized to read the reserved spooler
     */
    public static void checkReadAuthorizationOnSpooler(final User currentUser, final Spooler spooler) throws UnauthorizedOperationException {
        // Runs first so a missing user fails with an explicit message instead of a
        // NullPointerException. The spooler is not checked and must be non-null.
        checkUserNull(currentUser);

        // the owner of the spooler and its guests are always authorized to read it
        if (!spooler.belongsTo(currentUser) && !spooler.hasGuest(currentUser.getUsername())) {
            // find out if the user is authorized based on the SPOOLER_READ_ALLOW_ACL
            final boolean authorized = authorizationManager().check(SPOOLER_READ_ALLOW_ACL, currentUser.getUsername(), "read");
            // Reached only when the user is neither owner nor guest, so the ACL alone decides.
            if (!authorized) {
                throw new UnauthorizedOperationException(String.format("User (%s) attempted to perform an unauthorized operation", currentUser));
            }
        }
    }

    /**
     * Whether the user may read every spooler, through the spooler read ACL.
     */
    public static boolean isAllowedToReadAllSpoolers(final String username) {
        return authorizationManager().check(SPOOLER_READ_ALLOW_ACL, username, "read");
    }

    /**
     * Shared guard for every throwing check. The filter methods do their own null test and return
     * an empty collection instead.
     */
    private static void checkUserNull(final User currentUser) throws UnauthorizedOperationException {
        if (currentUser == null) {
            throw new UnauthorizedOperationException(
                    "Cannot check authorization to perform the requested operation since it is not possible to retrieve the current user");
        }
    }

    /**
     * Check that the current user is authorized to perform write operations on the reserved spooler
     *
     * @param currentUser
     *            the current user to consider
     * @param spooler
     *            the spooler to consider
     *
     * @throws UnauthorizedOperationException
     *             if the current user is not authorized to perform write operations on the reserved spooler
     */
    public static void checkWriteAuthorizationOnSpooler(final User currentUser, final Spooler spooler) throws UnauthorizedOperationException {
        checkUserNull(currentUser);

        // the owner of the spooler is always authorized to perform any operation
        if (spooler.belongsTo(currentUser)) {
            return;
        } else {
            // find out if the user is authorized based on the SPOOLER_WRITE_ALLOW_ACL
            final boolean authorized = authorizationManager().check(SPOOLER_WRITE_ALLOW_ACL, currentUser.getUsername(), "write");
            // Guests get no exemption here, unlike in the read check: every non-owner, guest or
            // not, needs the write ACL.
            if (!authorized) {
                throw new UnauthorizedOperationException(String.format("User (%s) attempted to perform an unauthorized operation", currentUser));
            }
        }
    }

    /**
     * Check that the current user is authorized to read the reserved spooler metadata
     *
     * @param currentUser
     *            the current user to consider
     * @param spooler
     *            the spooler to consider
     * @param metadataKey
     *            the spooler metadata to consider
     *
     * @throws UnauthorizedOperationException
     *             if the current user is not authorized to performed the specified action
     */
    public static void checkReadAuthorizationOnSpoolerMetadata(final User currentUser, final Spooler spooler, final String metadataKey)
            throws UnauthorizedOperationException {
        checkUserNull(currentUser);

        // the owner of the spooler is always authorized to perform any operation
        if (spooler.belongsTo(currentUser)) {
            return;
        } else {
            // the metadata must be visible to the current user
            final Spooler.Metadata metadata = spooler.getMetadata(metadataKey);

            // A key the spooler lacks counts as readable, so an unknown key passes without the
            // ACL. A guest passes only if the metadata is visible to it. Everyone else falls
            // through to the read ACL.
            if (!canReadMetadata(currentUser, spooler, metadata)) {
                // find out if the user is authorized based on the SPOOLER_READ_ALLOW_ACL
                final boolean authorized = authorizationManager().check(SPOOLER_READ_ALLOW_ACL, currentUser.getUsername(), "read");
                if (!authorized) {
                    throw new UnauthorizedOperationException(String.format("User (%s) attempted to perform an unauthorized operation", currentUser));
                }
            }
        }
    }

    /**
     * Covers only the guest case; callers must handle the owner before calling. Returns false for
     * any non-guest, leaving the decision to the caller's ACL check.
     */
    private static boolean canReadMetadata(final User currentUser, final Spooler spooler, final Spooler.Metadata metadata) {
        if (metadata == null) { // non existing metadata are considered readable
            return true;
        }

        if (spooler.hasGuest(currentUser.getUsername())) {
            final SpoolerGuest guest = spooler.getGuest(currentUser.getUsername());
            return metadata.isVisibleTo(guest);
        }

        return false;
    }

    /**
     * Checks that the user is authorized to run OS actions as another user.
     *
     * @param user
     *            the user to consider
     * @throws UnauthorizedOperationException
     *             if the current user is not authorized
     */
    public static void checkRunAsUserAuthorization(final User user) throws UnauthorizedOperationException {
        checkUserNull(user);

        // find out if the user is authorized based on the SERVICE_RUN_OS_ACTION_AS_USER_ALLOW_ACL
        final boolean authorized = authorizationManager().check(SERVICE_RUN_OS_ACTION_AS_USER_ALLOW_ACL, user.getUsername(), "execute");
        if (!authorized) {
            throw new UnauthorizedOperationException(String.format("User (%s) attempted to perform an unauthorized operation", user));
        }
    }

    /**
     * Checks that the user has authorization to execute the specified service, as defined by the ACL of the service.
     *
     * @param user
     *            the user to consider
     * @param serviceInfo
     *            the service info to consider
     * @throws UnauthorizedOperationException
     *             if the current user is not authorized to execute the specified service
     */
    public static void checkExecuteAuthorizationOnService(final User user, final ServiceInfo serviceInfo) throws UnauthorizedOperationException {
        checkUserNull(user);

        // find out if the user is authorized based on the ACL
        final boolean authorized = authorizationManager().check(serviceInfo.applyACLInfo(), user.getUsername(), "execute");
        // The ACL comes from the service itself, so the outcome depends entirely on that service's
        // own configuration rather than on a fixed constant.
        if (!authorized) {
            throw new UnauthorizedOperationException(String.format("User (%s) not unauthorized to execute service (%s)", user, serviceInfo.getServiceId()));
        }
    }

    /**
     * Checks that the user is authorized to execute services as another user.
     *
     * @param user
     *            the user to consider
     * @throws UnauthorizedOperationException
     *             if the current user is not authorized
     */
    public static void checkExecuteAsUserAuthorization(final User user) throws UnauthorizedOperationException {
        checkUserNull(user);

        // find out if the user is authorized based on the SERVICE_RUN_AS_USER_ALLOW_ACL
        final boolean authorized = authorizationManager().check(SERVICE_RUN_AS_USER_ALLOW_ACL, user.getUsername(), "execute");
        if (!authorized) {
            throw new UnauthorizedOperationException(String.format("User (%s) attempted to perform an unauthorized operation", user));
        }
    }

    /**
     * Checks read authorization on a specific service metadata.
     *
     * <p>
     * The read ACL of the service is checked first; then, if the metadata exists, its own read ACL is checked.
     * </p>
     *
     * @param user
     *            the user whose authorization should be checked
     * @param serviceInfo
     *            the service info to consider
     * @param metadataKey
     *            the metadata key to consider
     * @throws UnauthorizedOperationException
     *             if the current user is not authorized to perform the requested operation
     */
    @SuppressWarnings("unused")
    public static void checkReadAuthorizationOnServiceMetadata(final User user, final ServiceInfo serviceInfo, final String metadataKey)
            throws UnauthorizedOperationException {
        checkUserNull(user);

        // first look at the service read acl: if the user is not authorized to read the service, no warranties
        // regarding its metadata
        final boolean serviceReadAllowed = authorizationManager().check(serviceInfo.applyACLInfo(), user.getUsername(), "read");
        // Service read is checked before metadata read. A user denied the service is rejected even
        // for metadata whose own ACL would allow it.
        if (!serviceReadAllowed) {
            throw new UnauthorizedOperationException(String.format("User (%s) attempted to perform an unauthorized operation", user));
        }

        // now check independently for the metadata read acls
        final MetadataInfo info = serviceInfo.getMetadata(metadataKey);
        // A key with no metadata entry needs only service read access, so an unknown key never
        // throws past this point.
        if (info != null) {
            final boolean allowed = authorizationManager().check(info.applyACLInfo(), user.getUsername(), "read");
            if (!allowed) {
                throw new UnauthorizedOperationException(String.format("User (%s) attempted to perform an unauthorized operation", user));
            }
        }
    }

    /**
     * Check that the current user is authorized to perform some administrative action.
     *
     * @param user
     *            the user to consider
     * @param adminAction
     *            the administrative action being requested
     * @throws UnauthorizedOperationException
     *             if the current user is not authorized to perform the requested operation
     */
    public static void checkAdminAuthorization(final User user, final String adminAction) throws UnauthorizedOperationException {
        checkUserNull(user);

        // The caller's action name goes to the manager as given, with no default or null check.
        final boolean authorized = authorizationManager().check(ADMIN_ONLY_ACL, user.getUsername(), adminAction);
        if (!authorized) {
            throw new UnauthorizedOperationException(String.format("User (%s) attempted to perform an unauthorized operation", user));
        }
    }

    /**
     * Check that the current user is authorized to read RaldaNor's privileged settings.
     *
     * @param currentUser
     *            the current user to consider
     *
     * @throws UnauthorizedOperationException
     *             if the current user is not authorized to read the privileged configuration settings
     */
    public static void checkReadPrivilegedConfiguration(final User currentUser) throws UnauthorizedOperationException {
        checkUserNull(currentUser);

        // find out if the user is authorized based on the PRIVILEGED_CONFIGURATION_READ_ALLOW_ACL
        final boolean authorized = authorizationManager().check(PRIVILEGED_CONFIGURATION_READ_ALLOW_ACL, currentUser.getUsername(), "read");
        if (!authorized) {
            throw new UnauthorizedOperationException(
                    String.format("User (%s) is not authorized to read RaldaNor privileged configuration settings", currentUser));
        }
    }

    /**
     * Filter the metadata of a given spooler to only keep the ones visible to the specified user.
     *
     * <p>
     * Suitable for performing filtering out unreadable metadata upon query.
     * </p>
     *
     * @param currentUser
     *            the current user to consider
     *
     * @param spooler
     *            the spooler to consider
     *
     * @return the collection of readable metadata for the provided spooler. The owner of the spooler and the users allowed by the spooler
     *         read ACL receive all metadata; guests receive only the metadata visible to them.
     *         Never <code>null</code>, could be empty.
     *
     */
    @SuppressWarnings("unused")
    public static Collection<Spooler.Metadata> filterReadableSpoolerMetadata(final User currentUser, final Spooler spooler, final Log log) {
        // A null user yields an empty list instead of an exception, keeping the filters
        // non-throwing.
        if (currentUser == null) {
            return Collections.emptyList();
        }

        // the owner of the spooler can read all its metadata
        if (spooler.belongsTo(currentUser)) {
            // Owner first, then the read ACL, then guest filtering; the first match wins. An
            // owner, or a guest the ACL allows, gets all metadata unfiltered.
            return spooler.getAllMetadata();
        }

        // now check for the ACL based way
        final boolean authorized = authorizationManager().check(SPOOLER_READ_ALLOW_ACL, currentUser.getUsername(), "read");
        if (authorized) {
            return spooler.getAllMetadata();
        }

        // otherwise, filter out guest metadata
        if (spooler.hasGuest(currentUser.getUsername())) {
            // Copied into a new list so that removing unreadable entries through the iterator
            // leaves the spooler's own collection untouched.
            final List<Spooler.Metadata> readable = new LinkedList<Spooler.Metadata>(spooler.getAllMetadata());
            for (final Iterator<Spooler.Metadata> it = readable.iterator(); it.hasNext();) {
                final Spooler.Metadata metadata = it.next();
                // Entries come from the spooler itself, so the "missing metadata is readable"
                // branch applies here only to null elements in that collection.
                if (!canReadMetadata(currentUser, spooler, metadata)) {
                    it.remove();
                }
            }
            return readable;
        } else {
            // A user who is neither owner, ACL-allowed, nor guest sees nothing.
            return Collections.emptyList();
        }
    }

    /**
     * Filter the metadata of a given service to only keep the ones readable by the specified user.
     *
     * <p>
     * Suitable for performing filtering out unreadable metadata upon query.
     * </p>
     *
     * @param user
     *            the user to consider
     *
     * @param serviceInfo
     *            the service to consider
     *
     * @return the collection of readable metadata for the provided service. Empty if the user cannot read the service itself; otherwise
     *         only the metadata whose read ACL allows the user are kept.
     *         Never <code>null</code>, could be empty.
     */
    @SuppressWarnings("unused")
    public static Collection<MetadataInfo> filterReadableServiceMetadata(final User user, final ServiceInfo serviceInfo, final Log log) {
        if (user == null) {
            return Collections.emptyList();
        }

        // Same gate as checkReadAuthorizationOnServiceMetadata, but a denial yields an empty list
        // instead of an exception.
        final boolean serviceReadAllowed = authorizationManager().check(serviceInfo.applyACLInfo(), user.getUsername(), "read");
        if (!serviceReadAllowed) {
            return Collections.emptyList();
        }

        // read authorized: filter out unauthorized metadata selection
        final List<MetadataInfo> readable = new LinkedList<MetadataInfo>();
        // Kept entries follow the order of serviceInfo.metadata(). Each entry costs one manager
        // check, so cost grows with the number of metadata.
        for (final Iterator<MetadataInfo> it = serviceInfo.metadata(); it.hasNext();) {
            final MetadataInfo info = it.next();
            final boolean allowed = authorizationManager().check(info.applyACLInfo(), user.getUsername(), "read");
            if (allowed) {
                readable.add(info);
            }
        }

        return readable;
    }

    /**
     * Checks whether the user can perform an action according to the given ACL string, evaluated with the simple handler and a deny policy.
     *
     * @param username
     *            is the user login.
     * @param acl
     *            is the ACL string to check.
     * @param action
     *            is the action to be performed.
     * @return true if the user can perform the action.
     */
    public static boolean checkAuthorization(final String username, final String acl, final String action) {
        // comprise the ACL info.
        final ApplyACLInfo aclInfo = new ApplyACLInfo(acl, "simple", "deny");
        // A fresh ApplyACLInfo is built on every call, with the simple handler and deny policy.
        // Unlike the check methods, username is not null-checked here.
        return authorizationManager().check(aclInfo, username, action);
    }

    /**
     * Same as {@link #checkAuthorization(String, String, String)}, with the given authorization manager.
     */
    public static boolean checkAuthorization(final String username, final String acl, final String action, final AuthorizationManager authorizationManager) {
        final ApplyACLInfo applyACLInfo = new ApplyACLInfo(acl, "simple", "deny");
        return authorizationManager.check(applyACLInfo, username, action);
    }
}
