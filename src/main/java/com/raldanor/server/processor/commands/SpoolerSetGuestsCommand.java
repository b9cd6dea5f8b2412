package com.raldanor.server.processor.commands;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.processor.AbstractCommand;
import com.raldanor.server.spoolers.SpoolerGuest;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A Command that updates the list of guests with
 * vissibility over a specific spooler.
 * A spooler will be looked up in the repository
 * using its {@code uri} attribute of the
 * {@code &lt;ef:spooler-set-guests&gt;}.
 * <p/>
 * The following tags must be present in the
 * tag:
 * <code><pre>
 * &lt;ef:spooler-set-guests uri="spooler.0">
 *  &lt;ef:guest guest-name="jane.doe@company.example"/>
 *  &lt;ef:guest guest-group="R&D"/>
 * &lt;/ef:spooler-set-guests>
 * </pre></code>
 * 
 * <h3>Tag:<code>&lt;ef:spooler-set-guests&gt;</code></h3>
 * This tag contains a list of guest users and/or groups.
 * This tag has an <code>uri</code> attribute which
 * can be used to set the spooler that this command will look up via the @{link SpoolerRepository}
 * .
 */
public class SpoolerSetGuestsCommand extends AbstractCommand {
    /**
     * The URI attribute holding the spooler's uri
     */
    private static final String ATTRIBUTE_URI = "uri";


    @Override
    public Document execute(final Document document,
                            final Map<String, Object> environment) {
        final User user = getUser(environment);
        // Without a user, the tags stay in the document and nothing is changed.
        if (user == null) {
            getLog().warn("User is null!");
        } else {
            getLog().debug("User (" + user.getUsername() + ")");
            final SpoolerRepository repository = (SpoolerRepository) environment
                .get("repository");
            // find all <ef:spooler-set-guests> tag(s)
            final List<Element> tags = getTags(document,
                getHandledTagName());
            // process all <ef:spooler-set-guests> tags
            for (final Element tag : tags) {
                final String uri = tag
                    .getAttribute(ATTRIBUTE_URI);
                if (!Utils.isVoid(uri)) {
                    final Spooler spooler = repository.getSpooler(uri);
                    if (spooler != null) {
                        try {
                            getLog().debug(String.format("Found spooler (%s) "
                                + "with uri (%s)", spooler, uri));
                            // check if the actor user has the right
                            // to change spooler's resources access
                            AuthorizationChecks.checkWriteAuthorizationOnSpooler(user, spooler);
                            // Now update the guests of the spooler
                            spooler.setGuests(parseGuests(tag));
                            // Update the spooler in the spooler
                            // repository
                            repository.update(spooler);
                        } catch (final UnauthorizedOperationException ex) {
                            getLog().warn(
                                String.format("user (%s) is not authorized to"
                                    + " modify guests on spooler (%s)",
                                    user.getUsername(), uri));
                        }
                    } else {
                        getLog().warn("No spooler found for uri ("
                            + uri + ")");
                    }
                } else {
                    getLog().warn("No spooler uri specified");
                }
                // The tag is removed on every path, including a missing uri, an unknown spooler
                // and a refused user.
                XMLUtils.removeNode(tag);
            }
        }
        return document;
    }

    /**
     * Returns the name of the tag handled by this command.
     * 
     * @return the name of the tag handled by this command
     */
    private String getHandledTagName() {
        return "ef:spooler-set-guests";
    }

    /**
     * Parse guests from the given tag.
     * 
     * @param tag
     *            the tag to parse
     * @return the guests
     */
    private Set<SpoolerGuest> parseGuests(final Element tag) {
        // Guests that are equal under SpoolerGuest equality are stored once.
        final Set<SpoolerGuest> guests = new HashSet<SpoolerGuest>();
        final org.w3c.dom.NodeList guestTagList = tag
            .getElementsByTagName("ef:guest");
        // process all <ef:guest> tags
        for (int i = 0; i < guestTagList.getLength(); i++) {
            guests.add(SpoolerGuest.newSpoolerGuest((Element) guestTagList.item(i)));
        }
        return guests;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.raldanor.server.processor.AbstractCommand#requireClientSession()
     */
    @Override
    public boolean requireClientSession() {
        // this command does require a client session
        return true;
    }

}
