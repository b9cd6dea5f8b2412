package com.raldanor.server.processor.commands;

import com.raldanor.common.User;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.processor.AbstractCommand;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Sets the "alias" attribute of the "directory" elements of ef:rfb tags to the
 * spooler name when the spooler is owned by the user, and removes the
 * directories whose spooler belongs to someone else.
 */
public class RFBCommand extends AbstractCommand {

    private static final String EF_RFB = "ef:rfb";

    private static final String SPOOLER = "spooler";

    private static final String PATH = "path";
    private static final String DIR = "directory";
    private static final String NAME = "name";
    private static final String ALIAS = "alias";

    @Override
    public boolean requireClientSession() {
        return false;
    }

    /**
     * Without a user the result is returned as is, with no directory changed or removed.
     */
    public Document execute(Document result,
            Map<String, Object> parameters) {

        final User user = getUser(parameters);
        if (user == null) {
            if (getLog().isWarnEnabled()) {
                getLog().warn("user is NULL!");
            }

            return result;
        }

        getLog().debug(new StringBuilder().append("found user (")
                .append(user.getUsername()).append(")").toString());

        List<Element> rfbTags = getTags(result, EF_RFB);

        for (Element rfb : rfbTags) {
            // Each ef:rfb is expected to contain a spooler element; only the first one, searched
            // among all descendants, is used.
            Element spooler = (Element) rfb.getElementsByTagName(SPOOLER)
                    .item(0);

            final String path = spooler.getAttribute(PATH);
            if (getLog().isDebugEnabled()) {
                getLog().debug(new StringBuilder().append("spooler path (")
                        .append(path).append(")").toString());
            }

            // A void path leaves every directory under this spooler untouched.
            if (!Utils.isVoid(path)) {
                final NodeList dirNodes = spooler.getElementsByTagName(DIR);
                if (dirNodes != null) {
                    final SpoolerRepository repository =
                            (SpoolerRepository) parameters
                                    .get("repository");

                    // The NodeList from getElementsByTagName is live, so removing a directory
                    // shifts the items after it; walking from the end keeps the indexes not yet
                    // visited valid.
                    for (int i = dirNodes.getLength() - 1; i >= 0; i--) {
                        Element dirNode = (Element) dirNodes.item(i);
                        final String dirName = dirNode.getAttribute(NAME);

                        final String rfbURI = "spooler://" +
                                path + "/"
                                + dirName;

                        final Spooler rfbSpooler = repository.getSpooler(rfbURI);
                        if (rfbSpooler != null) {
                            if (getLog().isDebugEnabled()) {
                                getLog().debug(new StringBuilder().append("found spooler (")
                                        .append(rfbSpooler)
                                        .append(") for uri (").append(rfbURI)
                                        .append(")").toString());
                            }

                            // Ownership, not a write check, decides the outcome: an owned
                            // directory gets the spooler's name as alias, replacing any alias
                            // already present.
                            if (rfbSpooler.belongsTo(user)) {
                                // use the spooler name as alias
                                if (getLog().isDebugEnabled()) {
                                    getLog().debug(
                                            new StringBuilder()
                                                    .append("Expanding RFB"
                                                            + " spooler name (")
                                                    .append(rfbSpooler
                                                            .getName())
                                                    .append(")").toString());
                                }

                                dirNode.setAttribute(ALIAS,
                                        rfbSpooler.getName());
                            } else {
                                // A directory whose spooler is owned by another user is dropped
                                // from the listing.
                                final Node parent = dirNode.getParentNode();
                                if (parent != null) {
                                    parent.removeChild(dirNode);
                                }
                            }
                        } else {
                            if (getLog().isDebugEnabled()) {
                                getLog().debug(new StringBuilder()
                                        .append("no spooler found for uri (")
                                        .append(rfbURI).append(")").toString());
                            }

                            // check if alias already exists
                            if (!dirNode.hasAttribute(ALIAS)) {
                                // An alias already set in the document wins over the directory
                                // name.
                                dirNode.setAttribute(ALIAS, dirName);
                            }
                        }

                    }
                }
            }
        }

        return result;
    }
}
