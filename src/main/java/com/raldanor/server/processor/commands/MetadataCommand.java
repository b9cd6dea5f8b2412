/*
 * Applies ef:metadata instructions found in a response document to spoolers. execute looks up each
 * tag's spooler by its key attribute in the SpoolerRepository passed under "repository" and checks
 * the user's write authorization. handleMetadataCommand then either treats the tag itself as one
 * metadata entry, when it has an attribute value, or lets handleOptions walk its ef:option
 * elements; each entry goes through handleSingleMetadata to be added or cleared. The repository is
 * updated only when at least one entry was handled. Each processed tag is removed from the
 * document, except tags without an action, which are skipped before the removal and stay.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.processor.AbstractCommand;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MetadataCommand extends AbstractCommand {

    /**
     * Tag name that execute collects through getHandledTagName; it is package-private, so other
     * classes in this package can refer to it.
     */
    static final String TAG_EF_METADATA = "ef:metadata";

    private static final String ATTRIBUTE_ACTION = "action";
    private static final String ATTRIBUTE_ATTRIBUTE = "attribute";

    private static final String ATTRIBUTE_KEY = "key";

    private static final String ATTRIBUTE_ID = "id";
    private static final String ATTRIBUTE_VISIBILITY = "restrict-visibility-to";

    private static final String ACTION_ADD = "add";
    private static final String ACTION_CLEAR = "clear";

    @Override
    public Document execute(Document document, Map<String, Object> parameters) {

        // Without a user nothing is processed, and every ef:metadata tag stays in the returned
        // document.
        final User user = getUser(parameters);
        if (user == null) {
            getLog().warn("User is null!");
            return document;
        }

        getLog().debug(new StringBuilder().append("User (").append(user.getUsername()).append(")")
                .toString());

        // This must hold a SpoolerRepository; it is first dereferenced only when a tag with both
        // an action and a key is reached.
        final SpoolerRepository repository =
                (SpoolerRepository) parameters.get("repository");

        List<Element> spoolerMetadata = getTags(document, getHandledTagName());
        for (Element metadata : spoolerMetadata) {

            String key = metadata.getAttribute(ATTRIBUTE_KEY);
            String metadataName = metadata.getAttribute(ATTRIBUTE_ATTRIBUTE);
            String action = metadata.getAttribute(ATTRIBUTE_ACTION);

            // The continue jumps past the removal at the end of the loop, so a tag without an
            // action survives in the output.
            if (Utils.isVoid(action)) {
                getLog().debug("Ignoring <ef:metadata> tag since it has not action attribute");
                continue;
            }

            // A missing key only logs a warning; the tag is still removed below.
            if (Utils.isVoid(key)) {
                getLog().warn(new StringBuilder()
                        .append("Metadata (")
                        .append(metadataName)
                        .append(") - No key specified").toString());
            } else {
                Spooler spooler = repository.getSpooler(key);
                if (spooler != null) {
                    try {
                        getLog().debug(new StringBuilder()
                                .append("Found spooler (")
                                .append(spooler)
                                .append(") for key (")
                                .append(key).append(")").toString());

                        // If this throws UnauthorizedOperationException, no metadata is changed
                        // and the loop goes on with the next tag.
                        AuthorizationChecks.checkWriteAuthorizationOnSpooler(user, spooler);

                        // A false result, such as from an unknown action or only void names, skips
                        // the repository write.
                        if (handleMetadataCommand(metadata, spooler, action)) {
                            repository.update(spooler);
                        }
                    } catch (UnauthorizedOperationException e) {
                        getLog().warn(new StringBuilder().append("user (")
                                .append(user.getUsername())
                                .append(")")
                                .append(" is not authorized to set metadata for spooler (")
                                .append(key).append("), metadata cannot be set").toString());
                    }
                } else {
                    getLog().warn(new StringBuilder()
                            .append("Metadata (")
                            .append(metadataName)
                            .append(") - No spooler found for @key (")
                            .append(key).append(")").toString());
                }
            }

            // cleanup document
            XMLUtils.removeNode(metadata);
        }

        return document;
    }

    private static String getHandledTagName() {
        return TAG_EF_METADATA;
    }

    /**
     * A non-void attribute value makes the tag itself one entry, with its text as the value;
     * otherwise the names come from the ids of nested ef:option elements. Returns whether anything
     * was added or removed.
     */
    private boolean handleMetadataCommand(Element metadata, Spooler spooler,
            String action) {
        boolean handled = false;

        String name = metadata.getAttribute(ATTRIBUTE_ATTRIBUTE);
        if (Utils.isVoid(name)) {

            handled = handleOptions(metadata, spooler, action);
        } else {

            handled = handleSingleMetadata(metadata, spooler, name, action);
        }

        return handled;
    }

    private boolean handleOptions(Element metadata, Spooler spooler,
            String action) {
        boolean handled = false;
        // getElementsByTagName matches all descendants in document order, not only direct
        // children. The |= always calls handleSingleMetadata, so every option is tried. For
        // example, ids "a", "" and "b" with action add set a and b, skip the void one, and return
        // true.
        NodeList optionsList = metadata.getElementsByTagName("ef:option");
        for (int i = 0; i < optionsList.getLength(); i++) {
            Element option = (Element) optionsList.item(i);
            String name = option.getAttribute(ATTRIBUTE_ID);
            handled |= handleSingleMetadata(option, spooler, name, action);
        }
        return handled;
    }

    private boolean handleSingleMetadata(Element metadata, Spooler spooler,
            String name, String action) {
        boolean handled = false;
        if (Utils.isVoid(name)) {
            getLog().debug("Empty name");
            return handled;
        }

        // The metadata must be added
        if (ACTION_ADD.equalsIgnoreCase(action)) {

            // getTextContent joins all descendant text, so nested markup contributes only its text
            // to the value.
            String value = metadata.getTextContent();
            // This is read from the same element that gives the value, so in the options case each
            // ef:option carries its own visibility restriction.
            String restrictVisibilityTo =
                    metadata.getAttribute(ATTRIBUTE_VISIBILITY);

            spooler.setMetadata(new Spooler.Metadata(name, value,
                    restrictVisibilityTo));

            getLog().debug(new StringBuilder()
                    .append("Setting metadata (").append(name)
                    .append(") value (").append(value).append(") to spooler (")
                    .append(spooler.getURI()).append(")").toString());

            handled = true;
        } else if (ACTION_CLEAR.equalsIgnoreCase(action)) {

            // Actions are matched ignoring case, so "CLEAR" also removes the entry.
            spooler.removeMetadata(name);

            getLog().debug(new StringBuilder()
                    .append("Removing metadata (").append(name)
                    .append(") from spooler (").append(spooler.getURI())
                    .append(")").toString());

            handled = true;
        } else {

            // An unknown action leaves handled false, so the spooler is not written back.
            getLog().warn(new StringBuilder()
                    .append("ef:metadata action (")
                    .append(action)
                    .append(") is unknown!")
                    .toString());
        }

        return handled;
    }

    @Override
    public boolean requireClientSession() {
        return false;
    }

}
