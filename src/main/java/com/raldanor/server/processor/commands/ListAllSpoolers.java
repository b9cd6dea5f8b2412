/*
 * Replaces each ef:list-all-spoolers tag with an ef:list-spoolers element describing the spoolers
 * the user may read. getOutputElement copies the tag's attributes onto the new element. The
 * spooler query runs only when the source tag has expanded set to false; otherwise the output
 * stays empty. The query adds a hidden-spooler filter to the tag's query attribute, results are
 * kept only if the user has read authorization, and each is appended as a SpoolerData node. Tags
 * are left as they are when the environment has no user.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.service.InvalidQueryException;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.processor.AbstractCommand;
import com.raldanor.server.processor.commands.listspoolers.SpoolerData;
import com.raldanor.server.processor.commands.listspoolers.SpoolerDataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A command that process <ef:list-all-spoolers> tags.
 */
public class ListAllSpoolers extends AbstractCommand {

    private static final String EF_LIST_ALL_SPOOLERS = "ef:list-all-spoolers";

    private static final String QUERY = "query";
    private static final String TYPE = "type";

    @Override
    public Document execute(final Document document, Map<String, Object> environment) {

        // This NodeList only supplies the count for the debug line; the actual processing fetches
        // the tags again through getTags.
        NodeList listSpoolers = document.getElementsByTagName(EF_LIST_ALL_SPOOLERS);

        if (getLog().isDebugEnabled()) {
            getLog().debug("found (" + listSpoolers.getLength() + ") " + EF_LIST_ALL_SPOOLERS + " tags");
        }

        final User user = getUser(environment);

        if (user != null) {

            if (getLog().isDebugEnabled()) {
                getLog().debug("found user(" + user.getUsername() + ")");
            }

            final SpoolerRepository repository = (SpoolerRepository) environment
                    .get("repository");

            newProcessing(document, repository, user);
        } else {
            getLog().warn("user is NULL!");
        }

        // Serializing the whole document only for debug output; any serialization error is
        // swallowed so logging cannot fail the command.
        if (getLog().isDebugEnabled()) {
            try {
                getLog().debug(XMLUtils.nodeToString(document));
            } catch (Exception ex) {
                // ignored
            }
        }

        return document;
    }

    /**
     * Takes every ef:list-all-spoolers tag found in the document, in document order.
     * Each tag is replaced by a new ef:list-spoolers element built by getOutputElement.
     */
    private void newProcessing(final Document document,
            final SpoolerRepository repository,
            final User user) {

        for (Element listSpoolersElement : getTags(document, EF_LIST_ALL_SPOOLERS)) {

            Element outputElement = getOutputElement(listSpoolersElement);
            // The attribute defaults to true, so a tag without expanded is not queried. Only a tag
            // whose expanded value parses as false gets its spoolers filled in, and they go into
            // the new element, not the source tag.
            if (!XMLUtils.getAttributeAsBoolean(listSpoolersElement, "expanded", true, getLog())) {
                expand(document, repository, user, outputElement);
            }

            //if the new (outputElement) is different from the incoming (listSpoolersElement),
            //then the easiest way (for the moment) is to replace the element.
            if (outputElement != listSpoolersElement) {
                // getOutputElement always creates a fresh element, so this branch runs for every
                // tag, and any children of the original tag are dropped.
                XMLUtils.replaceNodeWithNode(listSpoolersElement, outputElement);
            }

        }
    }

    /**
     * The message calls the node empty whatever it contains; it is logged at debug level only,
     * before expansion.
     */
    private void logNode(Node node) {
        if (getLog().isDebugEnabled()) {
            try {
                getLog().debug("found empty ef:list-all-spoolers: " + XMLUtils.nodeToString(node));
            } catch (Exception ex) {
                // ignored
            }
        }
    }

    private void expand(final Document document,
            final SpoolerRepository repository,
            final User user,
            Element listSpoolersElement) {

        logNode(listSpoolersElement);
        SpoolerDataSet spoolerSet = new SpoolerDataSet();

        processListSpoolers(listSpoolersElement, spoolerSet, user, repository);

        if (getLog().isDebugEnabled()) {
            getLog().debug("spooler set contents (" + spoolerSet + ")");
        }

        addSpoolersToListSpoolers(document, listSpoolersElement, spoolerSet);
    }

    /**
     * Each SpoolerData becomes an element appended after any existing children, in the order the
     * set iterates.
     */
    private void addSpoolersToListSpoolers(Document doc, Element listSpoolers, SpoolerDataSet spoolerSet) {
        // Write out SpoolerData
        for (SpoolerData sd : spoolerSet) {
            Element element = sd.toNode(doc);
            if (getLog().isDebugEnabled()) {
                getLog().debug("Adding spooler (" + sd.getUri() + ") to resulting " + EF_LIST_ALL_SPOOLERS);
            }
            listSpoolers.appendChild(element);
        }
    }

    private void processListSpoolers(Element listSpoolersElement, SpoolerDataSet spoolerSet, User user, SpoolerRepository repository) {

        // pattern and locale are passed unchanged to every SpoolerData built below; missing
        // attributes come back from getAttribute as empty strings.
        String pattern = listSpoolersElement.getAttribute("pattern");
        String locale = listSpoolersElement.getAttribute("locale");

        String query = listSpoolersElement.getAttribute(QUERY);
        String type = listSpoolersElement.getAttribute(TYPE);

        // With no query attribute the final query becomes metadata.EF_SPOOLER_HIDDEN != "true" and
        // ( metadata.EF_SPOOLER_TYPE == "data" ).
        if (Utils.isVoid(query)) {
            query = "metadata.EF_SPOOLER_TYPE == \"data\"";
        }
        // Forcing an invocation of "and" function to remove hidden spoolers.
        query = "metadata.EF_SPOOLER_HIDDEN != \"true\" and ( " + query + " )";

        List<Spooler> spoolers;
        try {
            spoolers = querySpoolers(repository, user, query, type);
        } catch (InvalidQueryException e) {
            // A bad query yields an empty list, so the tag is still replaced, just with no spooler
            // children.
            spoolers = Collections.emptyList();
            getLog().error("Invalid query", e);
        }
        assert spoolers != null;

        if (getLog().isDebugEnabled()) {
            getLog().debug("found (" + spoolers.size() + ") spoolers for user (" + user.getUsername() + ")");
        }
        for (Spooler spooler : spoolers) {
            SpoolerData sd = new SpoolerData(spooler, false, pattern, locale);
            if (getLog().isDebugEnabled()) {
                getLog().debug("created spooler(" + sd.getUri() + ") with (" + sd.getItems() + ") files");
            }
            spoolerSet.add(sd);
        }
    }

    /**
     * The type attribute selects which repository overload runs. Results are filtered again
     * through isHidden, on top of the query filter, and each remaining spooler must pass the read
     * check. Unauthorized spoolers are skipped with only a debug log. The returned list cannot be
     * modified.
     */
    List<Spooler> querySpoolers(SpoolerRepository repository, User user, String query, String type) throws InvalidQueryException {
        final List<Spooler> result = new ArrayList<Spooler>();
        List<Spooler> spoolers;
        if (Utils.isVoid(type)) {
            spoolers = repository.querySpoolers(query);
        } else {
            spoolers = repository.querySpoolers(query, type);
        }
        for ( Spooler spooler : spoolers ) {
            try {
                if ( !spooler.isHidden() ) {
                    AuthorizationChecks.checkReadAuthorizationOnSpooler(user, spooler);
                    result.add(spooler);
                }
            } catch (UnauthorizedOperationException e) {
                getLog().debug("User (" + user + ") is not authorized to read spooler (" + spooler.getURI() + ")");
            }
        }
        return Collections.unmodifiableList(result);
    }

    Element getOutputElement(Element listSpoolersElement) {
        final Document doc = listSpoolersElement.getOwnerDocument();
        // The new element is created namespace-aware with the qualified name ef:list-spoolers in
        // the owner document of the source tag.
        final Element element = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:list-spoolers");
        final NamedNodeMap attributes = listSpoolersElement.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            final Attr attribute = (Attr) attributes.item(i);
            // Each attribute is imported into the same document and set on the new element, so
            // query, type, pattern and locale carry over. The expanded and version values set
            // below overwrite any copied ones, so the output always says expanded="true".
            element.setAttributeNode((Attr) doc.importNode(attribute, true));
        }
        element.setAttribute("expanded", String.valueOf(true));
        element.setAttribute("version", "2");
        return element;
    }

}
