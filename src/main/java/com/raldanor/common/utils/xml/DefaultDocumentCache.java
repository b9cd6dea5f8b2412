/*
 * Caches parsed DOM Documents keyed by system id and reparses one when any source it was built
 * from reports a modification. The constructor wraps the parser's EntityResolver2, so every entity
 * resolved while a document is being parsed is recorded as one of its sources. It finds the
 * document through a thread-local entry that loadDocument sets only around the parse. getDocument
 * and getDocumentClone share the instance monitor, so lookup, staleness check and reload happen as
 * one step.
 */
package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.CompositeSource;
import com.raldanor.common.utils.sources.Source;
import com.raldanor.common.utils.sources.SourceCreateException;
import com.raldanor.common.utils.sources.SourceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.EntityResolver2;

public class DefaultDocumentCache implements DocumentCache
{

    private final DocParser parser;
    private final SourceFactory sourceFactory;
    /**
     * Holds only successfully parsed entries; a stale entry is removed before reloading.
     */
    private final Map<String, DocumentEntry> documents;
    /**
     * Set only for the duration of parser.parse in loadDocument, so resolver callbacks on that
     * thread know which entry to attach dependencies to.
     */
    private final ThreadLocal<DocumentEntry> currentDoc;
    
    public DefaultDocumentCache(DocParser parser, SourceFactory sourceFactory) 
    { 
        this.parser = parser;
        this.sourceFactory = sourceFactory;
        this.documents = new HashMap<String, DocumentEntry>();
        this.currentDoc = new ThreadLocal<DocumentEntry>();
        // Dependency tracking is installed only when the parser already has a resolver; otherwise
        // only the main source of each document is watched for changes.
        EntityResolver2 origResolver = parser.getEntityResolver();
        if(origResolver != null) parser.setEntityResolver(new ResolverWrapper(origResolver));
    }

    private Log getLog()
    {
        return LogFactory.getLog(getClass());
    }

    /**
     * Thread Safe:
     * parser, sourceFactory, documents and currentDoc ivars are all final.
     */
    @Override
    public synchronized Document getDocumentClone(String systemID) throws DocumentCreateException
    {
        // A deep copy, so the caller may modify the result without changing the cached Document
        // that getDocument hands to others.
        return (Document)getDocument(systemID).cloneNode(true);
    }

    @Override
    public synchronized Document getDocument(String systemID) throws DocumentCreateException
    {
        DocumentEntry de;
        if(Utils.isVoid(systemID))
        {
            getLog().warn("void systemID");
            throw new DocumentCreateException("No systemID specified");
        }
        de = documents.get(systemID);
        // An entry is stale when any of its sources, the main one or any resolved entity, was
        // modified. Removing it first means a failed reload leaves no entry, so the next call
        // tries again.
        if(de == null || de.hasChanged())
        {
            documents.remove(systemID);
            de = loadDocument(systemID);
        } else if(getLog().isDebugEnabled()) getLog().debug("cache hit for ID (" + systemID + ")");
        return de.getDocument();
    }

    private DocumentEntry loadDocument(String systemID) throws DocumentCreateException
    {
        InputSource input;
        DocumentEntry de;
        Source source = getSource(systemID);
        // Opened outside the try, so a failure here needs no close; every later path closes it in
        // the finally block.
        InputStream inputStream = getInputStream(source);
        try
        {
            input = new InputSource(inputStream);
            input.setSystemId(systemID);
            // The entry starts with the main source as its first dependency and is made current
            // before parsing, so entities resolved during the parse are added to it.
            de = new DocumentEntry(source);
            currentDoc.set(de);
            try
            {
                de.setDocument(parser.parse(input));
            } finally
            {
                // Cleared even when parsing fails, so later resolutions on a reused thread are not
                // attached to this entry.
                currentDoc.remove();
            }
            getLog().debug("(re)created DOM for ID (" + systemID + ")");
            // Stored only after a successful parse; IO and SAX failures are rethrown as
            // DocumentCreateException and nothing is cached.
            documents.put(systemID, de);
        }
        catch(IOException ioe) { throw new DocumentCreateException("Error parsing Source (" + source + ")", ioe); }
        catch(SAXException sax) { throw new DocumentCreateException("Error parsing Source (" + source + ")", sax); }
        finally
        {
            try 
            {
                // A close failure is only logged, so it neither replaces a parse exception nor
                // discards a parsed entry.
                inputStream.close();
            }
            catch (IOException ioe) 
            { 
                getLog().warn("closing document stream", ioe); 
            }
        }
        return de;
    }

    private Source getSource(String systemID) throws DocumentCreateException
    {
        try
        {
            return sourceFactory.create(systemID);
        }
        catch(SourceCreateException sce)
        {
            throw new DocumentCreateException("Unable to load Document from '" + systemID + "'", sce);
        }
    }

    private InputStream getInputStream(Source source) throws DocumentCreateException
    {
        try
        {
            return source.getInputStream();
        }
        catch(IOException ioe) { throw new DocumentCreateException("Error opening Source (" + source + ")", ioe); }
    }

    /**
     * Called from ResolverWrapper during a parse; does nothing when no document is being loaded on
     * this thread. A source creation failure becomes a SAXException so it travels out through the
     * parser and ends in loadDocument's DocumentCreateException.
     */
    private void addDependencyToCurrentDoc(String systemID) throws SAXException
    {
        DocumentEntry de;
        de = currentDoc.get();
        if(de != null)
        {
            try
            {
                if(getLog().isDebugEnabled()) getLog().debug("document (" + de + ") depends on SystemID (" + systemID + ")");
                de.addDependsOn(sourceFactory.create(systemID));
            }
            catch(SourceCreateException sce)
            {
                throw new SAXException("Error loading dependency (" + systemID + ")", sce);
            }
        }
    }

    /**
     * Pairs a parsed Document with all sources it was built from; it has no locking of its own and
     * is only touched under the cache's monitor or on the parsing thread.
     */
    private static class DocumentEntry 
    {
        private Document itsDocument;
        private final CompositeSource itsSources = new CompositeSource();
        
        public DocumentEntry(Source source) 
        {
            addDependsOn(source);
        }
        
        @Override
        public String toString() 
        {
            return "Document(" + itsSources + ")";
        }
        
        public void addDependsOn(Source source) 
        {
            this.itsSources.add(source);
        }
        
        public void setDocument(Document document) 
        {
            this.itsDocument = document;
        }
        
        public Document getDocument() 
        {
            return this.itsDocument;
        }
        
        public boolean hasChanged() 
        {
            return this.itsSources.wasModified();
        }
    }

    /**
     * Delegates each call to the parser's resolver and records the system id of the InputSource it
     * returned, not the requested id. Null results are passed back unrecorded, and
     * getExternalSubset results are never recorded.
     */
    private class ResolverWrapper implements EntityResolver2
    {
        private final EntityResolver2 resolver;

        public ResolverWrapper(EntityResolver2 resolver)
        {
            this.resolver = resolver;
        }


        @Override
        public InputSource getExternalSubset(String name, String baseURI) throws SAXException, IOException
        {
            return resolver.getExternalSubset(name, baseURI);
        }


        @Override
        public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId) throws SAXException, IOException
        {
            InputSource src = resolver.resolveEntity(name, publicId, baseURI, systemId);
            if(src != null) addDependencyToCurrentDoc(src.getSystemId());
            return src;
        }


        @Override
        public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
        {
            InputSource src = resolver.resolveEntity(publicId, systemId);
            if(src != null) addDependencyToCurrentDoc(src.getSystemId());
            return src;
        }
    }
}
