/*
 * Static authorization gates for spoolers, services and privileged settings, each asking the
 * shared AuthorizationManager whether a username may read, write or execute under a given
 * ApplyACLInfo. The check methods return quietly on success and throw
 * UnauthorizedOperationException otherwise. The filter methods never throw and instead return the
 * subset of metadata the user may see. Spooler checks try ownership and guest tests first and fall
 * back to an ACL only when those fail. Service checks rely on the ACL carried by the service and
 * by each metadata entry.
 */
package com.raldanor.acl;

import com.raldanor.common.User;
import com.raldanor.common.service.MetadataInfo;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class AuthorizationChecks {

    private AuthorizationChecks() {}

    /**
     * The manager is located again on every call rather than cached, so whichever instance
     * Utils.locate currently returns is the one consulted.
     */
    private static AuthorizationManager authorizationManager() {
        return Utils.locate(AuthorizationManager.class);
    }

    /**
     * This ACL is shared by the spooler read check, the spooler metadata check,
     * isAllowedToReadAllSpoolers and the spooler filter, so editing its rule list changes every
     * one of those read paths at once.
     */
    static final ApplyACLInfo SPOOLER_READ_ALLOW_ACL =
            new ApplyACLInfo("admin-only, view-all-spoolers, manage-all-spoolers", "simple", "allow");

    static final ApplyACLInfo SERVICE_RUN_OS_ACTION_AS_USER_ALLOW_ACL =
            new ApplyACLInfo("admin-only, run-os-action-as-user", "simple", "allow");

    static final ApplyACLInfo SERVICE_RUN_AS_USER_ALLOW_ACL =
            new ApplyACLInfo("admin-only, run-as-user", "simple", "allow");

    static final ApplyACLInfo SPOOLER_WRITE_ALLOW_ACL =
            new ApplyACLInfo("admin-only, manage-all-spoolers", "simple", "allow");

    static final ApplyACLInfo PRIVILEGED_CONFIGURATION_READ_ALLOW_ACL =
            new ApplyACLInfo("admin-only, read-privileged-configuration", "simple", "allow");

    public static void checkReadAuthorizationOnSpooler(final User currentUser, final Spooler spooler) throws
            UnauthorizedOperationException {
        checkUserNull(currentUser);
        // Owners and listed guests pass without any ACL lookup; everyone else needs
        // SPOOLER_READ_ALLOW_ACL to allow read.
        if (spooler.belongsTo(currentUser) || spooler.hasGuest(currentUser.getUsername())) {
            return;
        }
        if (!authorizationManager().check(SPOOLER_READ_ALLOW_ACL, currentUser.getUsername(), "read")){
            throw new UnauthorizedOperationException(String.format(
                    "User (%s) attempted to perform an unauthorized operation", currentUser));
        }
    }

    public static boolean isAllowedToReadAllSpoolers(String username) {
        return authorizationManager().check(SPOOLER_READ_ALLOW_ACL, username, "read");
    }

    /**
     * Every check calls this first, so currentUser.getUsername() never runs on null; the filter
     * methods test for null themselves and return an empty list instead of throwing.
     */
    private static void checkUserNull(User currentUser)
            throws UnauthorizedOperationException {
        if (currentUser == null) {
            throw new UnauthorizedOperationException("Cannot check " +
                    "authorization to perform the requested " +
                    "operation since it is not possible to retrieve " +
                    "the current user");
        }
    }

    public static void checkWriteAuthorizationOnSpooler(final User currentUser, final Spooler spooler) throws
            UnauthorizedOperationException {
        checkUserNull(currentUser);
        // Unlike the read check, guests get no shortcut here; a non-owner needs
        // SPOOLER_WRITE_ALLOW_ACL, whose rule list leaves out view-all-spoolers.
        if (spooler.belongsTo(currentUser)) {
            return;
        }
        if (!authorizationManager().check(SPOOLER_WRITE_ALLOW_ACL, currentUser.getUsername(),"write")){
            throw new UnauthorizedOperationException(String.format(
                    "User (%s) attempted to perform an unauthorized operation", currentUser));
        }
    }

    public static void checkReadAuthorizationOnSpoolerMetadata(final User currentUser,
                                                               final Spooler spooler,
                                                               final String metadataKey) throws
            UnauthorizedOperationException {

        checkUserNull(currentUser);

        if (spooler.belongsTo(currentUser)) {
            return;
        }
        // A guest passes only if the named entry is visible to them. When getMetadata yields null,
        // canReadMetadata returns true, so the request succeeds without the ACL being consulted.
        if (canReadMetadata(currentUser, spooler, spooler.getMetadata(metadataKey))) {
            return;
        }
        if (!authorizationManager().check(SPOOLER_READ_ALLOW_ACL, currentUser.getUsername(),"read")){
            throw new UnauthorizedOperationException(String.format(
                    "User (%s) attempted to perform an unauthorized operation", currentUser));
        }
    }

    /**
     * A null entry counts as readable. Otherwise the user must be a guest of the spooler, and the
     * entry must report itself visible to that guest object. Ownership and the ACL are not tested
     * here, so callers check those first.
     */
    private static boolean canReadMetadata(User currentUser, Spooler spooler, Spooler.Metadata metadata) {
        if (metadata == null) {
            return true;
        }
        else if (spooler.hasGuest(currentUser.getUsername()) && metadata.isVisibleTo(spooler.getGuest(currentUser.getUsername()))) {
            return true;
        }
        return false;
    }

    public static void checkRunAsUserAuthorization(final User user) throws UnauthorizedOperationException {
        checkUserNull(user);
        // This uses the run-os-action-as-user rule, which differs from the run-as-user rule in
        // checkExecuteAsUserAuthorization, although both ask for execute.
        if (authorizationManager().check(SERVICE_RUN_OS_ACTION_AS_USER_ALLOW_ACL, user.getUsername(),"execute")) {
            return;
        }
        throw new UnauthorizedOperationException(String.format(
                "User (%s) attempted to perform an unauthorized operation", user));
    }

    public static void checkExecuteAuthorizationOnService(final User user, final ServiceInfo serviceInfo) throws UnauthorizedOperationException {
        checkUserNull(user);
        // The ACL comes from the service itself, so each service decides who may execute it.
        if (authorizationManager().check(serviceInfo.applyACLInfo(), user.getUsername(), "execute")) {
            return;
        }
        throw new UnauthorizedOperationException(String.format(
                "User (%s) not unauthorized to execute service (%s)", user, serviceInfo.getServiceId()));
    }

    public static void checkExecuteAsUserAuthorization(final User user) throws UnauthorizedOperationException {
        checkUserNull(user);
        if (authorizationManager().check(SERVICE_RUN_AS_USER_ALLOW_ACL, user.getUsername(),"execute")) {
            return;
        }
        throw new UnauthorizedOperationException(String.format(
                "User (%s) attempted to perform an unauthorized operation", user));
    }

    public static void checkReadAuthorizationOnServiceMetadata(final User user, final ServiceInfo serviceInfo, final String metadataKey) throws UnauthorizedOperationException {
        checkUserNull(user);
        // Two gates must both pass: read under the service's ACL, then read under the entry's own
        // ACL. A key whose metadata comes back null needs only the first gate.
        if (authorizationManager().check(serviceInfo.applyACLInfo(), user.getUsername(),"read")) {
            MetadataInfo metadataInfo = serviceInfo.getMetadata(metadataKey);
            if ((metadataInfo == null) || authorizationManager().check(metadataInfo.applyACLInfo(), user.getUsername(),"read")) {
                return;
            }
        }
        throw new UnauthorizedOperationException(String.format(
                "User (%s) attempted to perform an unauthorized operation", user));
    }

    /**
     * Unlike the other constants, this one passes deny as its third argument, and
     * checkAdminAuthorization lets the caller choose the action string.
     */
    static final ApplyACLInfo ADMIN_ONLY_ACL =
            new ApplyACLInfo("admin-only", "simple", "deny");

    public static void checkAdminAuthorization(final User user, final String action) throws UnauthorizedOperationException {
        checkUserNull(user);
        if (authorizationManager().check(ADMIN_ONLY_ACL, user.getUsername(), action)) {
            return;
        }
        throw new UnauthorizedOperationException(String.format("User (%s) attempted to perform an unauthorized operation", user));
    }


    public static void checkReadPrivilegedConfiguration(final User currentUser)
            throws UnauthorizedOperationException {

        checkUserNull(currentUser);
        if (authorizationManager().check(PRIVILEGED_CONFIGURATION_READ_ALLOW_ACL, currentUser.getUsername(),"read")) {
            return;
        }
        throw new UnauthorizedOperationException(String.format("User (%s) is not authorized to read RaldaNor privileged configuration settings", currentUser));
    }

    public static Collection<Spooler.Metadata> filterReadableSpoolerMetadata(final User currentUser,
                                                                     final Spooler spooler,
                                                                     final Log log) {
        // Conditions are tried in order (null user, owner, read-all ACL, guest), and the first
        // match decides; a user matching none of them gets an empty list.
        if (currentUser == null) {
            log.debug("User is null, returning empty list");
            return Collections.emptyList();
        }

        else if (spooler.belongsTo(currentUser)) {
            log.debug("User owns spoolers, returning all metadata");
            return spooler.getAllMetadata();
        }

        else if (authorizationManager().check(SPOOLER_READ_ALLOW_ACL, currentUser.getUsername(),"read")) {
            log.debug("User can read all spoolers, returning all metadata");
            return spooler.getAllMetadata();
        }

        else if (spooler.hasGuest(currentUser.getUsername())) {
            // The copy into a LinkedList lets removeIf drop unreadable entries without touching
            // the collection the spooler returned.
            List<Spooler.Metadata> filteredMetadata = new LinkedList<>(spooler.getAllMetadata());
            filteredMetadata.removeIf(metadata -> !canReadMetadata(currentUser, spooler, metadata));
            log.debug("User is a guest, returning accessible metadata");
            return filteredMetadata;
        }

        return Collections.emptyList();
    }

    public static Collection<MetadataInfo> filterReadableServiceMetadata(final User user,
                                                                         final ServiceInfo serviceInfo,
                                                                         final Log log) {
        if (user == null) {
            log.debug("User is null, returning empty list");
            return Collections.emptyList();
        }

        else if (!authorizationManager().check(serviceInfo.applyACLInfo(), user.getUsername(),"read")) {
            log.debug("User CANNOT read metadata, returning empty list");
            return Collections.emptyList();
        }

        // Entries keep the iterator's order, and each is kept only if its own ACL allows read, so
        // passing the service gate does not expose every entry.
        List<MetadataInfo> filteredMetadata = new LinkedList<>();
        Iterator<MetadataInfo> iterator = serviceInfo.metadata();
        while (iterator.hasNext()) {
            MetadataInfo metadataInfo = iterator.next();
            if (authorizationManager().check(metadataInfo.applyACLInfo(), user.getUsername(), "read")) {
                filteredMetadata.add(metadataInfo);
            }
        }

        log.debug(String.format("User %s can read metadata\n%s", user.getUsername(), filteredMetadata));
        return filteredMetadata;
    }

    public static boolean checkAuthorization(final String username, final String acl, final String action){
        return checkAuthorization(username, acl, action, authorizationManager());
    }

    public static boolean checkAuthorization(final String username, final String acl, final String action, final AuthorizationManager authorizationManager){
        // A one-off ApplyACLInfo is built from the acl string with simple and deny, the same shape
        // as ADMIN_ONLY_ACL; this overload lets a caller pass its own manager instead of the
        // located one.
        final ApplyACLInfo applyACLInfo = new ApplyACLInfo(acl, "simple", "deny");
        return authorizationManager.check(applyACLInfo, username, action);
    }
}
