/*
 * Deletes the spoolers named by the uri attribute of each ef:destroy-spooler tag, using the
 * SpoolerRepository stored under "repository" in the environment. For each tag it checks the URI
 * is not void, looks the spooler up, checks the user's write authorization and then asks the
 * repository to delete it. A missing URI, an unknown spooler, denied access and a failed delete
 * are only logged, and the tags stay in the document. Without a user no tag is processed.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.processor.AbstractCommand;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A command that removes the spoolers marked with
 * <ef:destroy-spooler> tags.
 */
public class DestroySpooler extends AbstractCommand {

    private static final String EF_DESTROY_SPOOLER = "ef:destroy-spooler";

    /*
     * (non-Javadoc)
     *
     * @see
     * com.raldanor.server.processor.Command#execute(org.w3c.dom.Document,
     * java.util.Map)
     */
    @Override
    public Document execute(final Document document, Map<String, Object> environment) {
        final User user = getUser(environment);
        if (user != null) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("found user (" + user.getUsername() + ")");
            }
            final SpoolerRepository repository =
                (SpoolerRepository) environment.get("repository");
            for (Element destroySpooler : getTags(document, EF_DESTROY_SPOOLER)) {
                String spoolerURI = destroySpooler.getAttribute("uri");
                if (!Utils.isVoid(spoolerURI)) {
                    final Spooler spooler = repository.getSpooler(spoolerURI);
                    if (spooler != null) {
                        if (getLog().isDebugEnabled()) {
                            getLog().debug("found spooler (" + spooler + ") for uri (" + spoolerURI + ")");
                        }
                        try {
                            // Authorization is checked before any delete. A denied user gets a
                            // warning, and the tag keeps its original uri.
                            AuthorizationChecks.checkWriteAuthorizationOnSpooler(user, spooler);
                            if (getLog().isDebugEnabled()) {
                                getLog().debug("removing spooler");
                            }
                            // The tag element itself is passed so it can be rewritten when the
                            // delete succeeds.
                            destroySpooler(destroySpooler, repository, spooler);
                        } catch (UnauthorizedOperationException e) {
                            getLog().warn("user (" + user.getUsername()
                                    + ") is not authorized to destroy the spooler (" + spoolerURI + ")");
                        }
                    } else {
                        if (getLog().isWarnEnabled()) {
                            getLog().warn(
                                    "no spooler found for uri (" + spoolerURI + ")");
                        }
                    }
                } else {
                    if (getLog().isWarnEnabled()) {
                        getLog().warn("no URI specified");
                    }
                }
            }
        } else {
            if (getLog().isWarnEnabled()) {
                getLog().warn("user is NULL!");
            }
        }

        return document;
    }

    /**
     * Failures here are logged and swallowed, including ServiceExecuteException, so one spooler
     * that cannot be removed does not stop the remaining tags.
     */
    private void destroySpooler(Element destroySpooler, final SpoolerRepository repository, final Spooler spooler) {
        try {
            if (repository.delete(spooler)) {
                // The uri attribute is overwritten with the spooler's name only on success. A
                // delete that returns false or throws leaves the tag's original value in place.
                destroySpooler.setAttribute("uri", spooler.getName());
                if (getLog().isDebugEnabled()) {
                    getLog().debug("removed spooler (" + spooler.getURI() + ")");
                }
            } else {
                if (getLog().isInfoEnabled()) {
                    getLog().info("couldn't remove spooler (" + spooler.getURI() + ")");
                }
            }
        } catch (ServiceExecuteException see) {
            getLog().warn("removing spooler", see);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.raldanor.server.processor.Command#requireClientSession()
     */
    @Override
    public boolean requireClientSession() {
        // No client session is required, so this command can run where CallService, which returns
        // true, cannot.
        return false;
    }

}
