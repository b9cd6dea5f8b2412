package com.raldanor.acl;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.Source;
import com.raldanor.common.utils.sources.SourceCreateException;
import com.raldanor.common.utils.sources.SourceFactory;
import com.raldanor.common.utils.xml.DocParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.ExtendedBaseRules;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Responsible of parsing the xml source files that constitute the ACL
 * databases.
 * 
 */
class ACLDocument
{
    private final Source source;
    private final String location;
    private final Map<String, ACL> acls = new HashMap<String, ACL>();
    private final Map<String, ACLActor> actors = new ConcurrentHashMap<String, ACLActor>();
    private final Map<String, ACLSelector> selectors = new HashMap<String, ACLSelector>();
    private final Map<URI, ACLActorLoader> actorLoaders = new HashMap<URI, ACLActorLoader>();

    /**
     * Returned for unknown selector types, so select yields an empty list instead of failing.
     */
    private static final ACLSelector VOID_SELECTOR = new ACLSelector()
    {
        @Override
        List<String> select(String pattern)
        {
            return Collections.emptyList();
        }
    };

    /**
     * Constructor.
     * 
     * @param xconf
     *            the source
     * @throws SourceCreateException
     *             if the source cannot be created
     * @throws SAXException
     *             if the source cannot be parsed
     * @throws IOException
     *             if the source cannot be read
     */
    ACLDocument(final File xconf) throws SourceCreateException, SAXException, IOException
    {
        // The absolute path is the same key ACLDatabase uses for this document.
        this.location = xconf.getAbsolutePath();
        this.source = Utils.locate(SourceFactory.class).create(location);
        // Parsing happens in the constructor and failures propagate, so an instance exists only
        // for a source that parsed at least once.
        init();
    }

    /**
     * Clears the internal state and loads selectors and database from the source.
     * 
     * @throws IOException
     *             if the source cannot be read
     * @throws SAXException
     *             if the source cannot be parsed
     */
    private void init() throws IOException, SAXException
    {
        // Reset comes first so a reload replaces the previous content instead of merging with it;
        // the source is read twice, once into a DOM for the selectors and once by the digester.
        reset();
        populateSelectors();
        populateDatabase();
    }

    /**
     * Parses and initialise ACL Database internal state.
     * 
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     * @throws SAXException
     *             is thrown by the underlying parser
     */
    private void populateDatabase() throws IOException, SAXException
    {
        final InputStream inputStream = source.getInputStream();
        try
        {
            final Digester digester = createDigester();
            // The digester's bottom object is this document, which ACLFactory relies on to
            // register each ACL.
            digester.parse(inputStream);
        }
        finally
        {
            // Closed in finally, so a parse failure does not leave this stream open.
            inputStream.close();
        }
    }

    /**
     * Creates the digester in charge of parsing the ACL DB file.
     * 
     * @return the new Digester instance
     */
    private Digester createDigester()
    {
        final Digester digester = new Digester();
        // ExtendedBaseRules is required for the "!"-prefixed and trailing "*" patterns used by
        // ACLRuleSet.
        digester.setRules(new ExtendedBaseRules());
        digester.setNamespaceAware(true);
        // Rules match only elements in the RaldaNor namespace.
        digester.setRuleNamespaceURI("http://www.raldanor.com/2000/RaldaNor");
        digester.setClassLoader(getClass().getClassLoader());
        digester.push(this);
        addRuleSets(digester);
        return digester;
    }

    /**
     * Adds the rule sets required to parse the ACL Database definition file.
     * 
     * @param digester
     *            the digester to use
     */
    private void addRuleSets(final Digester digester)
    {
        digester.addRuleSet(new ActorRuleSet(digester.getRuleNamespaceURI()));
        digester.addRuleSet(new ACLRuleSet(digester.getRuleNamespaceURI()));
    }

    /**
     * Populate selectors.
     * 
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     * @throws SAXException
     *             is thrown by the underlying XML parser
     */
    private void populateSelectors() throws IOException, SAXException
    {
        final InputSource inputSource = new InputSource(source.getInputStream());
        final Document document = Utils.locate(DocParser.class).parse(inputSource);
        addSelectors(document);
    }

    /**
     * Reset.
     */
    private void reset()
    {
        acls.clear();
        actors.clear();
        selectors.clear();
        actorLoaders.clear();
    }

    /**
     * Adds the selectors.
     * 
     * @param document
     *            the document
     */
    private void addSelectors(final Document document)
    {
        // simple selector
        selectors.put("simple", new SimpleACLSelector());

        // xpath selector
        try
        {
            // If this fails the warning is logged and no "xpath" entry exists, so findSelector
            // falls back to VOID_SELECTOR for that type.
            selectors.put("xpath", new XPathSelector(document));
        }
        catch (final Exception e)
        {
            if (getLog().isWarnEnabled())
            {
                getLog().warn("Probably not using Xalan", e); //$NON-NLS-1$
            }
        }

    }

    /**
     * Reloads the database if the source was modified.
     */
    void checkModification()
    {
        // Reload failures are logged, not thrown; the maps then get back the content they held
        // before the reload.
        if (source.wasModified())
        {
            if (getLog().isDebugEnabled())
            {
                getLog().debug("starting reload of authorization DB..."); //$NON-NLS-1$
            }
            final Map<String, ACL> oldAcls = new HashMap<String, ACL>(acls);
            final Map<String, ACLActor> oldActors = new HashMap<String, ACLActor>(actors);
            final Map<String, ACLSelector> oldSelectors = new HashMap<String, ACLSelector>(selectors);
            final Map<URI, ACLActorLoader> oldLoaders = new HashMap<URI, ACLActorLoader>(actorLoaders);
            try
            {
                init();
            }
            catch (final IOException ioe)
            {
                restore(oldAcls, oldActors, oldSelectors, oldLoaders);
                if (getLog().isWarnEnabled())
                {
                    getLog().warn("Unable to read XML database", ioe); //$NON-NLS-1$
                }
            }
            catch (final SAXException sax)
            {
                restore(oldAcls, oldActors, oldSelectors, oldLoaders);
                if (getLog().isWarnEnabled())
                {
                    getLog().warn("Unable to parse XML database", sax); //$NON-NLS-1$
                }
            }
            if (getLog().isDebugEnabled())
            {
                getLog().debug("sucessfully reloaded authorization DB..."); //$NON-NLS-1$
            }
        }
    }

    /**
     * Puts back the content held before a failed reload.
     */
    private void restore(Map<String, ACL> oldAcls, Map<String, ACLActor> oldActors,
            Map<String, ACLSelector> oldSelectors, Map<URI, ACLActorLoader> oldLoaders)
    {
        reset();
        acls.putAll(oldAcls);
        actors.putAll(oldActors);
        selectors.putAll(oldSelectors);
        actorLoaders.putAll(oldLoaders);
    }

    /**
     * @return the absolute path of the database
     */
    String getPath()
    {
        return location;
    }

    /**
     * Gets the actor with the given ID.
     * 
     * @param id
     *            the actor ID
     * @return the actor
     */
    ACLActor getActor(String id)
    {
        ACLActor actor = null;
        // A void ID, as Utils.isVoid judges it, returns null without checking the source for
        // changes.
        if (!Utils.isVoid(id))
        {
            // Checked on every lookup, so edits to the file take effect at the next access.
            checkModification();
            actor = actors.get(id);
        }
        return actor;
    }

    /**
     * Gets the actor loader with the given URI.
     * 
     * @param uri
     *            the URI
     * @return the actor loader
     */
    ACLActorLoader getActorLoader(URI uri)
    {
        // No modification check here, unlike getActor and getACL.
        return actorLoaders.get(uri);
    }

    /**
     * Gets the ACL with the given ID.
     * 
     * @param id
     *            the ACL ID
     * @return the ACL
     */
    ACL getACL(String id)
    {
        ACL acl = null;
        if (!Utils.isVoid(id))
        {
            checkModification();
            acl = acls.get(id);
        }
        return acl;
    }

    /**
     * Adds an actor.
     * 
     * @param actor
     *            the new actor to be added
     */
    void add(ACLActor actor)
    {
        if (actor != null)
        {
            // A later actor with the same ID replaces the earlier one in this document.
            actors.put(actor.id(), actor);
            if (getLog().isDebugEnabled())
            {
                getLog().debug("new actor (" + actor + ")"); //$NON-NLS-1$//$NON-NLS-2$
            }
        }
    }

    /**
     * Adds an actor loader.
     * 
     * @param actorLoader
     *            the actor loader to add
     */
    void add(ACLActorLoader actorLoader)
    {
        if (actorLoader != null)
        {
            // Keyed by URI; a second loader for the same URI replaces the first.
            actorLoaders.put(actorLoader.getUri(), actorLoader);
            if (getLog().isDebugEnabled())
            {
                getLog().debug("Adding ACLActorLoader for URI (" + actorLoader.getUri() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    /**
     * Adds a new ACL to the ACL Database.
     * 
     * @param acl
     *            the new ACL to be added
     */
    public void add(ACL acl)
    {
        if (acl != null)
        {
            if (getLog().isDebugEnabled())
            {
                getLog().debug("new ACL (" + acl + ")"); //$NON-NLS-1$//$NON-NLS-2$
            }
            // A later ACL with the same ID replaces the earlier one.
            acls.put(acl.id(), acl);
        }
    }

    /**
     * Executes the selection encoded by the given ApplyACLInfo. The result is a list of IDs; it may be empty.
     * 
     * @param applyACLInfo
     *            the ApplyACLInfo capable of selecting the required ACLs
     * @return a list of IDs; it may be empty
     */
    List<String> select(ApplyACLInfo applyACLInfo)
    {
        return findSelector(applyACLInfo).select(applyACLInfo.getPattern());
    }

    /**
     * Returns the selector matching the selector type of the given {@link ApplyACLInfo}.
     * 
     * @param applyACLInfo
     *            the {@link ApplyACLInfo}
     * 
     * @return the selector, or a selector that selects nothing if the type is unknown
     */
    private ACLSelector findSelector(ApplyACLInfo applyACLInfo)
    {
        checkModification();
        final String selectorType = applyACLInfo.getSelectorType();
        ACLSelector selector = selectors.get(selectorType);
        if (selector == null)
        {
            getLog().warn("Invalid ACL selector type (" + selectorType + ") in (" + applyACLInfo.getSource() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            selector = VOID_SELECTOR;
        }
        return selector;
    }

    /**
     * Appends the XML description of this document and its actors.
     * 
     * @param aclStatus
     *            the element to append to
     */
    void appendXmlTo(Element aclStatus)
    {
        final Document document = aclStatus.getOwnerDocument();
        final Element aclDocument = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:acl-document");
        aclDocument.setAttribute("location", location);
        aclStatus.appendChild(aclDocument);
        final Element aclActorList = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:acl-actor-list");
        aclDocument.appendChild(aclActorList);

        // Iterating a ConcurrentHashMap does not throw if actors are added or removed at the same
        // time.
        for (ACLActor actor : actors.values())
        {
            actor.appendXmlTo(aclActorList);
        }
    }

    /**
     * Removes the actor with the given ID.
     * 
     * @param id
     *            the actor ID
     */
    void removeActor(String id)
    {
        this.actors.remove(id);
    }

    /**
     * getter for logging.
     * 
     * @return the log
     */
    private final Log getLog()
    {
        return LogFactory.getLog(getClass());
    }
}
