/*
 * Applies ef:reset-spooler instructions to the spoolers named by each tag's uri attribute. After a
 * write authorization check, resetSpooler runs setName, which takes the text of an ef:name child.
 * It then runs setExpirationTime, which takes an ef:expiration-time child or, failing that, a ttl
 * attribute. The repository is updated only if one of them changed the spooler. A tag is removed
 * from the document only when resetSpooler returns true; tags with no uri, an unknown spooler, a
 * refused user or a failed reset stay in place.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.DateFormatter;
import com.raldanor.common.utils.TTL;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.processor.AbstractCommand;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ResetSpooler extends AbstractCommand {

    private static final String EF_RESET_SPOOLER = "ef:reset-spooler";
    private static final String EF_RESET_SPOOLER_NAME = "ef:name";
    private static final String EF_RESET_SPOOLER_EXPIRATION_TIME =
            "ef:expiration-time";

    /**
     * Relative lifetime given on the reset tag itself, used only when no ef:expiration-time child
     * exists.
     */
    private static final String TTL_ATTR = "ttl";

    @Override
    public boolean requireClientSession() {
        return false;
    }

    public Document execute(Document result,
            Map<String, Object> parameters) {

        // Without a user the result is returned unchanged, and every reset tag remains.
        final User user = getUser(parameters);
        if (user == null) {
            if (getLog().isWarnEnabled()) {
                getLog().warn("user is NULL!");
            }

            return result;
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug(new StringBuilder().append("found user (")
                    .append(user.getUsername()).append(")").toString());
        }

        final SpoolerRepository repository =
                (SpoolerRepository) parameters.get("repository");

        final List<Element> resetTags = getTags(result, EF_RESET_SPOOLER);
        // Each tag is handled on its own; any problem is logged and the loop goes on with the next
        // tag.
        for (Element resetSpooler : resetTags) {

            final String backendURI = resetSpooler.getAttribute("uri");
            if (getLog().isDebugEnabled()) {
                getLog().debug(new StringBuilder().append(" found uri (")
                        .append(backendURI).append(")").toString());
            }

            if (!Utils.isVoid(backendURI)) {

                // The uri attribute serves directly as the repository key.
                final Spooler spooler = repository.getSpooler(backendURI);
                if (spooler != null) {
                    if (getLog().isDebugEnabled()) {
                        getLog().debug(new StringBuilder().append("found spooler(")
                                .append(spooler).append(") for uri (")
                                .append(backendURI).append(")")
                                .toString());
                    }

                    try {
                        // A thrown UnauthorizedOperationException skips the reset and leaves the
                        // tag in the document.
                        AuthorizationChecks
                                .checkWriteAuthorizationOnSpooler(user, spooler);

                        if (getLog().isDebugEnabled()) {
                            getLog().debug("resetting spooler");
                        }

                        // Removal is tied to success, so a tag whose reset failed stays visible in
                        // the result.
                        if (resetSpooler(spooler, repository, resetSpooler)) {
                            final Node parent = resetSpooler.getParentNode();
                            if (parent != null) {
                                parent.removeChild(resetSpooler);
                            }
                        }
                    } catch (UnauthorizedOperationException e) {
                        getLog().warn(new StringBuilder()
                                .append("user (")
                                .append(user.getUsername())
                                .append(")")
                                .append(" is not authorized to reset spooler (")
                                .append(backendURI).append("), spooler cannot be reset").toString());
                    }
                } else {
                    if (getLog().isWarnEnabled()) {
                        getLog().warn(new StringBuilder().append("no spooler found for uri (")
                                .append(backendURI).append(")")
                                .toString());
                    }
                }
            } else {
                if (getLog().isWarnEnabled()) {
                    getLog().warn("no URI specified");
                }
            }
        }

        return result;
    }

    /**
     * Returns true even when neither a child nor ttl is given, so an empty reset tag is removed
     * without an update. Any exception, such as a ParseException from an invalid date or a failure
     * in update, is logged and yields false.
     */
    private boolean resetSpooler(Spooler spooler,
            SpoolerRepository service, Element resetTag) {
        try {
            boolean modifiedName = setName(spooler, resetTag);
            boolean modifiedExpirationTime =
                    setExpirationTime(spooler, resetTag);

            // The flags are combined before the write, so update runs only once even when both the
            // name and the expiration changed.
            if (modifiedName || modifiedExpirationTime) {
                service.update(spooler);
            }

            return true;
        } catch (Exception e) {
            getLog().error("Resetting spooler ", e);
        }

        return false;
    }

    private boolean setExpirationTime(Spooler spooler, Element resetTag)
            throws ParseException {

        boolean modified = false;
        Element expirationTime =
                XMLUtils.getFirstChildElementByTagName(resetTag,
                        EF_RESET_SPOOLER_EXPIRATION_TIME);

        // The child element takes precedence: when ef:expiration-time exists, ttl is never read,
        // even if the child's text is void and nothing changes.
        if (expirationTime != null) {

            String expirationTimeStr = expirationTime.getTextContent();
            if (!Utils.isVoid(expirationTimeStr)) {

                // The comparison is case-sensitive; "forever" passes Long.MAX_VALUE to extendTTL
                // instead of setting a date.
                if ("forever".equals(expirationTimeStr)) {
                    spooler.extendTTL(Long.MAX_VALUE);
                } else {
                    // Any other text must parse as an RFC 3339 date; a ParseException propagates
                    // to resetSpooler, which then returns false.
                    spooler.setExpirationTime(DateFormatter.parseDateAsRFC3339(
                            expirationTimeStr).getTime());
                }

                modified = true;

                getLog().debug(new StringBuilder()
                        .append("updating spooler expiration-time (")
                        .append(expirationTimeStr).append(")")
                        .append(", new spooler life-time (")
                        .append(spooler.lifeTime()).append(")")
                        .toString());
            }
        } else if (resetTag.hasAttribute(TTL_ATTR)) {

            // hasAttribute only tests presence, so an empty ttl attribute still reaches
            // TTL.getTime.
            String ttlStr = resetTag.getAttribute(TTL_ATTR);
            spooler.extendTTL(TTL.getTime(ttlStr));
            modified = true;

            getLog().debug(new StringBuilder()
                    .append("updating spooler ttl (")
                    .append(ttlStr).append(")")
                    .append(", new spooler life-time (")
                    .append(spooler.lifeTime()).append(")")
                    .toString());
        }
        return modified;
    }

    /**
     * Only non-void ef:name text renames the spooler; a missing child or void text reports no
     * change.
     */
    private boolean setName(Spooler spooler, Element resetTag) {
        boolean modified = false;
        Element name =
                XMLUtils.getFirstChildElementByTagName(resetTag,
                        EF_RESET_SPOOLER_NAME);

        if (name != null) {
            final String nameStr = name.getTextContent();
            if (!Utils.isVoid(nameStr)) {

                spooler.setName(nameStr);
                modified = true;

                getLog().debug(new StringBuilder()
                        .append("changing spooler name to (")
                        .append(nameStr).append(")")
                        .toString());
            }
        }

        return modified;
    }

}
