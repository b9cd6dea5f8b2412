package com.raldanor.server.processor.commands;

import com.raldanor.common.User;
import com.raldanor.common.service.InvalidQueryException;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.processor.AbstractCommand;
import com.raldanor.server.processor.commands.listspoolers.SpoolerData;
import com.raldanor.server.processor.commands.listspoolers.SpoolerDataSet;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Expands ef:list-spoolers tags into ef:spooler children for the current user. Depending on the
 * version attribute, each tag is expanded on its own or all tags are merged into a single one.
 */
public class ListSpoolers extends AbstractCommand {
    //------------------------------------------------------------------------
    // XML
    //------------------------------------------------------------------------
    /**
     * Whether hidden files should be counted
     * {@value COUNT_HIDDEN_FILES}
     */
    private static final String COUNT_HIDDEN_FILES = "countHiddenFiles";

    /**
     * ef:list-spoolers XML tag
     * {@value EF_LIST_SPOOLERS}
     */
    private static final String EF_LIST_SPOOLERS = "ef:list-spoolers";

    /**
     * ef:list-spoolers/ef:spooler XML tag
     * {@value EF_SPOOLER}
     */
    private static final String EF_SPOOLER = "ef:spooler";

    /**
     * ef:list-spoolers' USER attribute
     * {@value USER}
     */
    private static final String USER = "user";

    /**
     * items attribute name, {@value ITEMS}
     */
    private static final String ITEMS = "items";

    /**
     * creation time attribute name, {@value CREATION_TIME}
     */
    private static final String CREATION_TIME = "creation-time";

    /**
     * last-modified attribute name, {@value LAST_MODIFIED}
     */
    private static final String LAST_MODIFIED = "last-modified";

    /**
     * query attribute, {@value QUERY}
     */
    private static final String QUERY = "query";

    /**
     * type attribute, {@value TYPE}
     */
    private static final String TYPE = "type";

    /**
     * Tag version
     * {@value VERSION}
     */
    public static final String VERSION = "version";

    @Override
    public Document execute(final Document document,
            final Map<String, Object> environment) {
        // retrieve the ef:list-spoolers elements
        final NodeList listSpoolersList = document
                .getElementsByTagName(EF_LIST_SPOOLERS);
        if (getLog().isDebugEnabled()) {
            getLog().debug("found (" + listSpoolersList.getLength() + ") "
                    + EF_LIST_SPOOLERS + " tags");
        }
        // With no user the tags are left untouched and the document is returned as it came.
        final User user = this.getUser(environment);
        if (user != null) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("found user(" + user.getUsername() + ")");
            }

            final SpoolerRepository repository = (SpoolerRepository) environment
                    .get("repository");

            // One tag with a version above 1 sends every tag in the document down the per-element
            // path. Otherwise all tags, including those already marked expanded, go through the
            // merging path.
            if (isNewVersion(listSpoolersList) ) {
                newProcessing(document, repository, listSpoolersList, user);
            } else {
                classicProcessing(document, repository, listSpoolersList, user);
            }

        } else {
            getLog().warn("user is NULL!");
        }
        if (getLog().isDebugEnabled()) {
            // Serialization errors are swallowed so that debug logging can never make the command
            // fail.
            try {
                final String xml = XMLUtils.nodeToString(document);
                getLog().debug(xml);
            } catch (final Exception e) {
                // too bad
            }
        }

        return document;
    }

    /**
     * New version: each ef:list-spoolers node refers to a single share and can
     * be expanded by itself
     *
     * @param document
     *            document to process
     * @param repository
     *            the spooler repository
     * @param listSpoolers
     *            spooler node list
     * @param user
     *            the user
     */
    private void newProcessing(final Document document,
            final SpoolerRepository repository, final NodeList listSpoolers,
            final User user) {
        final int length = listSpoolers.getLength();
        for (int i = 0; i < length; ++i) {
            final Element listSpoolersElement = (Element) listSpoolers.item(i);
            if (needsExpansionInNewVersion(listSpoolersElement)) {
                expand(document, repository, user, listSpoolersElement);
            }
        }
    }

    /**
     * Expand
     *
     * @param document
     *            document to process
     * @param repository
     *            the spooler repository
     * @param user
     *            the user
     * @param listSpoolersElement
     *            current element
     */
    private void expand(final Document document,
            final SpoolerRepository repository, final User user,
            final Element listSpoolersElement) {
        logNode(listSpoolersElement);

        // This will hold all the user shares that need to be expanded as
        // ef:spooler child of the ef:list-spoolers node.
        final SpoolerDataSet spoolerSet = new SpoolerDataSet();

        // start doing the hard work
        processListSpoolers(listSpoolersElement, spoolerSet, user, repository);

        if (getLog().isDebugEnabled()) {
            getLog().debug("spooler set contents (" + spoolerSet + ")");
        }

        // The user and expanded attributes are set even when the query failed or matched nothing,
        // so a later pass skips this element.
        listSpoolersElement.setAttribute(USER, user.getUsername());
        // mark the node as expanded so it is not processed again
        listSpoolersElement.setAttribute("expanded",
                String.valueOf(true));

        addSpoolersToListSpoolers(document, listSpoolersElement, spoolerSet);
    }

    /**
     * @param el
     *            the ef:list-spoolers element
     * @return true if the node still has to be expanded
     */
    private boolean needsExpansionInNewVersion(final Element el) {
        return !XMLUtils.getAttributeAsBoolean(el, "expanded", true,
                getLog());
    }

    /**
     * Log node about to be expanded if logging enabled
     *
     * @param node
     *            node to log
     */
    private void logNode(final Node node) {
        if (getLog().isDebugEnabled()) {
            try {
                final String xml = XMLUtils.nodeToString(node);
                getLog().debug("found empty ef:list-spoolers: " + xml);
            } catch (final Exception e) {
                // too bad
            }
        }
    }

    /**
     * This will be used in the usual old way
     *
     * @param document
     *            document to process
     * @param repository
     *            the spooler repo
     * @param listSpoolersList
     *            list of ef:list-spoolers nodes
     * @param user
     *            the user
     */
    private void classicProcessing(final Document document,
            final SpoolerRepository repository,
            final NodeList listSpoolersList, final User user) {
        // we create a new element that will be inserted as a replacement for
        // the last ef:list-spoolers element found, while the others are
        // removed, so that the document contains a single ef:list-spoolers
        // element later on.
        final Element listSpoolers = document.createElementNS(
                "http://www.raldanor.com/2000/RaldaNor", EF_LIST_SPOOLERS);

        final int length = listSpoolersList.getLength();
        final SpoolerDataSet spoolerSet = new SpoolerDataSet();

        // added records that the new element has taken the place of the first tag visited.
        // alreadyProcessed limits the repository query to one unexpanded tag, the last in document
        // order. Earlier unexpanded tags are dropped and contribute no spoolers.
        boolean added = false;
        boolean alreadyProcessed = false;
        // getElementsByTagName returns a live list, and each visited tag is replaced or removed.
        // Walking from the end keeps valid the indices of the tags not yet visited.
        for (int i = length - 1; i >= 0; --i) {
            final Element listSpoolersElement = (Element) listSpoolersList
                    .item(i);
            getLog().debug(
                    "processing ef:list-spoolers element at position ("
                            + (i + 1) + "/" + length + ")");

            // Expanded tags always contribute their listed spoolers, whatever their position.
            if (XMLUtils.getAttributeAsBoolean(listSpoolersElement,
                    "expanded", false, getLog())) {
                // we are expecting ef:spooler elements to be already present in
                // the node
                processListSpoolersExpanded(listSpoolersElement, spoolerSet,
                        repository);
            } else {
                if (!alreadyProcessed) {
                    // only process unprocessed ef:list-spoolers nodes
                    processListSpoolers(listSpoolersElement, spoolerSet, user,
                            repository);
                    // The merged element gets a user attribute only when an unexpanded tag was
                    // queried.
                    listSpoolers.setAttribute(USER, user.getUsername());
                    alreadyProcessed = true;
                }
            }

            // This element can be removed/taken out of the document
            final Node parent = listSpoolersElement.getParentNode();
            if (!added) {
                parent.replaceChild(listSpoolers, listSpoolersElement);
                added = true;
            } else {
                parent.removeChild(listSpoolersElement);
            }
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug("spooler set (" + spoolerSet + ")");
        }
        // With no tags the new element was never inserted. The spoolers then go to a detached node
        // and the document is unchanged.
        addSpoolersToListSpoolersOld(document, listSpoolers, spoolerSet);
    }

    /**
     * Checks if list-spoolers version is newer than 1
     *
     * @param listSpoolers
     *            nodes list
     * @return true if it is newer than 1
     */
    private boolean isNewVersion(final NodeList listSpoolers) {
        boolean outcome = false;
        final int length = listSpoolers.getLength();
        for (int i = 0; i< length; ++i) {
            if (XMLUtils.getAttributeAsInt((Element)listSpoolers.item(i), VERSION, 1, getLog()) > 1) {
                outcome = true;
                break;
            }
        }
        return outcome;
    }

    /**
     * Adds spoolers to list spoolers
     *
     * @param document
     *            document to process
     * @param listSpoolers
     *            xml node
     * @param spoolerSet
     *            set of spooler data
     */
    private void addSpoolersToListSpoolersOld(final Document document,
            final Element listSpoolers, final SpoolerDataSet spoolerSet) {
        for (SpoolerData sd : spoolerSet) {
            // Only this path drops empty spoolers.
            if (sd.getItems() > 0) { // skip spoolers with nothing to display
                final Element element = createSpoolerElementOld(document, sd);
                if (getLog().isDebugEnabled()) {
                    getLog().debug(
                            "Adding spooler (" + sd.getUri() + ") to resulting "
                                    + EF_LIST_SPOOLERS);
                }
                listSpoolers.appendChild(element);
            }
        }
    }

    /**
     * Adds spoolers to list spoolers
     *
     * @param doc
     *            document to process
     * @param listSpoolers
     *            xml node
     * @param spoolerSet
     *            set of spooler data
     */
    private void addSpoolersToListSpoolers(final Document doc,
            final Element listSpoolers, final SpoolerDataSet spoolerSet) {
        // Unlike the merging path, spoolers with zero items are kept here.
        for (SpoolerData sd : spoolerSet) {
            final Element element = sd.toNode(doc);
            if (getLog().isDebugEnabled()) {
                getLog().debug(
                        "Adding spooler (" + sd.getUri() + ") to resulting "
                                + EF_LIST_SPOOLERS);
            }
            listSpoolers.appendChild(element);
        }
    }

    private Element createSpoolerElementOld(final Document doc, final SpoolerData sd) {
        final Element element = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_SPOOLER);
        element.setAttribute("uri", sd.getUri());
        // encoded URI should be used when a spooler URI is referenced
        // in a request/portlet parameter
        try {
            // URLEncoder applies form encoding, so "/a b" becomes "%2Fa+b". UTF-8 is always
            // available in Java, so the catch is not expected to run. If it did, enc-uri would be
            // left unset.
            element.setAttribute("enc-uri", URLEncoder.encode(sd.getUri(), "UTF-8"));
        } catch (final UnsupportedEncodingException e) {
            getLog().warn("UTF-8 encoding not supported.");
        }
        // items
        element.setAttribute(ITEMS, Integer.toString(sd.getItems()));
        element.setAttribute("name", sd.getName());

        DateFormat df = getTimeFormatter(sd.getPattern(), sd.getLocale());

        Date date = sd.getCreationTime();
        element.setAttribute(CREATION_TIME, df.format(date));
        // The -long attributes hold milliseconds since the epoch and are unaffected by pattern and
        // locale.
        element.setAttribute("creation-time-long",
                Long.toString(date.getTime()));

        // last-modified and its -long twin are written only for data spoolers.
        if (sd.isData()) {
            date = sd.getModificationTime();
            element.setAttribute(LAST_MODIFIED, df.format(date));
            element.setAttribute("last-modified-long",
                    Long.toString(date.getTime()));
        }

        // The life-time attributes are written only for spoolers that expire.
        if (!sd.livesForever()) {
            date = sd.getExpirationTime();
            element.setAttribute("life-time", df.format(date));
            element.setAttribute("life-time-long",
                    Long.toString(date.getTime()));
        }
        return element;
    }

    /**
     * This looks for pre-defined ef:spooler elements inside an expanded
     * ef:list-spoolers element
     *
     * @param listSpoolersElement
     *            xml node
     * @param spoolerSet
     *            set of spooler data
     * @param repository
     *            repository of spoolers
     */
    private void processListSpoolersExpanded(
            final Element listSpoolersElement, final SpoolerDataSet spoolerSet,
            final SpoolerRepository repository) {
        // Retrieves the ef:spooler elements
        final NodeList spoolers = listSpoolersElement
                .getElementsByTagName(EF_SPOOLER);
        final int len = spoolers.getLength();
        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    "expanded " + EF_LIST_SPOOLERS + " contains (" + len
                            + ") " + EF_SPOOLER + " tags");
        }
        // getAttribute yields an empty string for a missing pattern or locale, and that value is
        // passed on unchanged.
        String pattern = listSpoolersElement
                .getAttribute("pattern");
        String locale = listSpoolersElement
                .getAttribute("locale");
        // The ef:spooler list is live and each entry is removed after reading, so the loop runs
        // from the end. Entries with no URI or no matching spooler are removed as well, and are
        // only logged.
        for (int i = len - 1; i >= 0; --i) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("expanding ef:spooler nr (" + (i + 1) + ")");
            }
            final Element spoolerElement = (Element) spoolers.item(i);
            final String uri = spoolerElement.getAttribute("uri");
            if (!Utils.isVoid(uri)) {
                final Spooler spooler = repository.getSpooler(uri);
                if (spooler != null) {
                    if (getLog().isDebugEnabled()) {
                        getLog().debug(
                                "found spooler (" + spooler.getURI()
                                        + ") for expanded " + EF_LIST_SPOOLERS);
                    }
                    int items = parseItems(spoolerElement, spooler);

                    if (getLog().isDebugEnabled()) {
                        getLog().debug(
                                "expanded " + EF_LIST_SPOOLERS + "/"
                                        + EF_SPOOLER + " items (" + items + ")");
                    }
                    spoolerSet
                            .add(new SpoolerData(spooler, items, pattern, locale));
                } else if (getLog().isWarnEnabled()) {
                    getLog().warn(
                            "no spooler found for URI (" + uri + ")");
                }
            } else {
                getLog().warn("no URI attribute defined");
            }

            // This node can be removed from the document
            listSpoolersElement.removeChild(spoolerElement);
        }
    }

    /**
     * Parses node for number of items
     *
     * @param spoolerElement
     *            xml node of spooler
     * @param spooler
     *            actual spooler object
     * @return number of spooler items
     */
    private int parseItems(Element spoolerElement, final Spooler spooler){
        // The items attribute wins. The first ef:items descendant is read only when the attribute
        // is empty or absent. Negative counts become 0, and unparsable text leaves 0 with a
        // warning. For example "12" gives 12, "-3" gives 0, and " 12" gives 0 because parseInt
        // does not trim.
        int items = 0;
        String itemsStr = spoolerElement.getAttribute(ITEMS);
        if (Utils.isVoid(itemsStr)) {
            // items may also be given as an ef:items subelement
            final NodeList nodes = spoolerElement
                    .getElementsByTagName("ef:items");
            if (nodes.getLength() > 0) {
                itemsStr = nodes.item(0).getTextContent();
            }
        }
        if (!Utils.isVoid(itemsStr)) {
            try {
                items = Integer.parseInt(itemsStr);
                items = items > 0 ? items : 0;
            } catch (final NumberFormatException e) {
                getLog().warn(
                        "spooler (" + spooler.getURI()
                                + ") has an invalid " + ITEMS
                                + " attribute or subelement", e);
            }
        }
        return items;
    }

    /**
     * Processes the spooler path
     *
     * @param listSpoolersElement
     *            xml node
     * @param spoolerSet
     *            set of spooler data
     * @param user
     *            user whose spooler is displayed
     * @param repository
     *            repository of spoolers
     */
    private void processListSpoolers(final Element listSpoolersElement,
            final SpoolerDataSet spoolerSet, final User user,
            final SpoolerRepository repository) {
        final boolean countHiddenFiles = XMLUtils.getAttributeAsBoolean(listSpoolersElement,
                COUNT_HIDDEN_FILES, true, getLog());

        if (getLog().isDebugEnabled()) {
            getLog().debug("count hidden files? " + countHiddenFiles);
        }

        // some definitions
        final String pattern = listSpoolersElement
                .getAttribute("pattern");
        final String locale = listSpoolersElement
                .getAttribute("locale");
        String query = listSpoolersElement.getAttribute(QUERY);
        String type = listSpoolersElement.getAttribute(TYPE);
        // An empty query selects data spoolers only. The query is then wrapped in parentheses so
        // that an "or" inside it cannot bypass the hidden filter. For example, a == "x" or b ==
        // "y" becomes metadata.EF_SPOOLER_HIDDEN != "true" and ( a == "x" or b == "y" ).
        if (Utils.isVoid(query)) {
            query = "metadata.EF_SPOOLER_TYPE == \"data\"";
        }

        // hidden spoolers are always excluded
        query = "metadata.EF_SPOOLER_HIDDEN != \"true\" and ( "
                + query + " )";

        List<Spooler> spoolers;
        // An empty type uses the overload without a type. A rejected query is logged and yields no
        // spoolers. In the per-element path the element is still marked expanded afterwards.
        try {
            spoolers = Utils.isVoid(type) ? repository
                    .querySpoolers(user, query) : repository
                    .querySpoolers(user, query, type);
        } catch (final InvalidQueryException e) {
            spoolers = Collections.emptyList();
            getLog().error("Invalid query", e);
        }

        assert spoolers != null;
        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    "found (" + spoolers.size() + ") spoolers for user ("
                            + user.getUsername() + ")");
        }
        for (Spooler spooler : spoolers) {
            final SpoolerData sd = new SpoolerData(spooler, countHiddenFiles,
                    pattern, locale);
            if (getLog().isDebugEnabled()) {
                getLog().debug(
                        "created spooler(" + sd.getUri() + ") with ("
                                + sd.getItems() + ") files");
            }
            spoolerSet.add(sd);
        }
    }

    @Override
    public String toString() {
        return "ListSpoolers";
    }

    @Override
    public boolean requireClientSession() {
        return false;
    }
}
