/*
 * Compiles XSLT stylesheets into Templates cached by system id and returns a new Transformer or
 * TransformerHandler on each call, with the shared error logger attached. A sheet is recompiled
 * when its own source or any import or include it pulled in reports a modification. Those
 * dependencies are recorded by a wrapping URIResolver while newTemplates runs, through a
 * thread-local that loadStylesheet sets around the compile. Only loadStylesheet is synchronized;
 * creating transformers from the cached Templates happens outside the lock.
 */
package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.CompositeSource;
import com.raldanor.common.utils.sources.SourceCreateException;
import com.raldanor.common.utils.sources.SourceFactory;
import com.raldanor.timing.Traced;

import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

/**
 *  Caching Transformer.
 */
public final class DefaultStylesheetCache implements StylesheetCache 
{
    /**
     * Has no state of its own; it only logs and rethrows, so one instance serves every transformer
     * handed out.
     */
    private final DefaultErrorLogger errorLogger = new DefaultErrorLogger();
    private final SAXTransformerFactory transformerFactory;
    private final SourceFactory sourceFactory;
    /**
     * Keyed by the JAXP Source's system id; entries are added only after a successful compile.
     */
    private final Map<String, Stylesheet> stylesheets;
    private final ThreadLocal<Stylesheet> currentSheet;
  
    /**
     * 
     * @param transformerFactory factory used to create stylesheet objects
     * @param sourceFactory used to load Stylesheet sources and their imports/includes
     * @param uriResolver used to register stylesheet dependency
     */
    /*pp*/ DefaultStylesheetCache(SAXTransformerFactory transformerFactory,
            SourceFactory sourceFactory,
            URIResolver uriResolver) 
    {
        this.transformerFactory = transformerFactory;
        // The factory's resolver is replaced by the wrapper, so every import or include it
        // resolves while compiling is checked for a current sheet.
        this.transformerFactory.setURIResolver(new ResolverWrapper(uriResolver));
        this.sourceFactory = sourceFactory;
        this.stylesheets = new HashMap<String, Stylesheet>();
        this.currentSheet = new ThreadLocal<Stylesheet>();
    }
    
    private Log getLog() 
    {
        return LogFactory.getLog(getClass());
    }
    
    /**
     * @return a new transformer
     */
    @Override @Traced
    public Transformer getTransformer(Source source) throws TransformerException 
    {
        Transformer transformer = null;
        
        if (source == null) 
        {
            // Without a stylesheet, JAXP returns an identity transformer that copies input to
            // output.
            transformer = transformerFactory.newTransformer();
        } 
        else 
        {
            Stylesheet sheet = loadStylesheet(source);
            
            try
            {
                // The cached Templates is shared, and each caller gets its own Transformer from
                // it.
                transformer = sheet.templates.newTransformer();
            }
            catch(TransformerConfigurationException tce)
            {
                throw new TransformerException(tce.getMessage(), tce);
            }
        }
        // Errors during transformation are logged with location and, except for warnings,
        // rethrown.
        transformer.setErrorListener(errorLogger);
        
        return transformer;
    } 
    
    /**
     * @return a new transformer handler
     */
    @Override @Traced
    public TransformerHandler getTransformerHandler(Source source) throws TransformerException 
    {
        TransformerHandler transformerH = null;
        
        if (source == null) 
        {
            // Without a stylesheet, the handler performs an identity transform.
            transformerH = transformerFactory.newTransformerHandler();
        } 
        else 
        {
            Stylesheet sheet = loadStylesheet(source);
        
            try
            {
                transformerH = transformerFactory.newTransformerHandler(sheet.templates);
            }
            catch(TransformerConfigurationException tce)
            {
                throw new TransformerException(tce.getMessage(), tce);
            }
        }
        
        transformerH.getTransformer().setErrorListener(errorLogger);
        return transformerH;
    }
    
    /**
     * Synchronized so the lookup, staleness check and compile happen as one step; compiling one
     * sheet blocks every other load.
     */
    @Traced 
    private synchronized Stylesheet loadStylesheet(Source source) throws TransformerException 
    {
        String systemID;
        Stylesheet sheet;
        systemID = source.getSystemId();
        getLog().debug("checking SystemID (" + systemID + ")");
        sheet = stylesheets.get(systemID);
        // Stale when the sheet's own source or any recorded import or include was modified.
        if(sheet == null || sheet.hasChanged()) 
        {
        
            getLog().debug("Stylesheet wasn't valid for SystemID (" + systemID + ")");
            try
            {
                sheet = new Stylesheet(sourceFactory.create(systemID));
                currentSheet.set(sheet); //register me as current so that my dependencies can register themselves
                try
                {
                    sheet.setTemplates(transformerFactory.newTemplates(source));
                }
                finally
                {
                    // Cleared even if compiling fails, so later resolutions on this thread are not
                    // attached to a dropped sheet.
                    currentSheet.remove();
                }
                getLog().debug("registered Stylesheet (" + sheet + ")");
                stylesheets.put(systemID, sheet);
            }
            catch(Exception e)
            {
                //delete old state
                stylesheets.remove(systemID);
                // Any failure, including one from sourceFactory.create, is rethrown as a
                // TransformerException carrying the original message and cause.
                throw new TransformerException("Creating Templates Object\nError message: " + e.getMessage(), e);
            }
        } 
        else
        {
            getLog().debug("cache hit for SystemID (" + systemID + ")");
        }
        return sheet;
    }

    /**
     * Called by ResolverWrapper; resolutions outside a loadStylesheet compile on this thread are
     * not recorded. A source creation failure aborts the compile.
     */
    private void addDependencyToCurrentSheet(String systemID) throws TransformerException 
    {
        Stylesheet sheet;
        sheet = currentSheet.get();
        if(sheet != null) 
        {
            try
            {
                if(getLog().isDebugEnabled()) getLog().debug("sheet (" + sheet + ") depends on SystemID (" + systemID + ")");
                sheet.addDependsOn(sourceFactory.create(systemID));
            }
            catch(SourceCreateException sce)
            {
                throw new TransformerException("Error loading dependency (" + systemID + ")", sce);
            }
        }
    }

    /*pp*/ final static class Stylesheet
    {       
        /**
         * The first entry is the sheet's own source; each resolved import or include is added
         * after it.
         */
        private final CompositeSource sources = new CompositeSource();
        /**
         * Set only on a successful compile, before the sheet goes into the cache; the outer class
         * reads it directly.
         */
        private Templates templates;
      
        private Stylesheet(com.raldanor.common.utils.sources.Source source) 
        {
            addDependsOn(source);
        }
      
        protected void addDependsOn(com.raldanor.common.utils.sources.Source source) 
        {
            sources.add(source);
        }
      
        private void setTemplates(Templates templates) 
        {
            this.templates = templates;
        }
      
        public boolean hasChanged() 
        {
            return sources.wasModified();
        }
      
        @Override
        public String toString() 
        {
            return "Stylesheet(" + sources + ")";
        }
    
    }

    /**
     * Passes each call to the given resolver and records the system id of the Source it returned.
     * A null result is returned unrecorded, which per JAXP lets the processor use its default
     * resolution.
     */
    private class ResolverWrapper implements URIResolver 
    {
        
        private final URIResolver resolver;
        
        public ResolverWrapper(URIResolver resolver) 
        {
            this.resolver = resolver;
        }
        
        @Override
        public Source resolve(String href, String base) throws TransformerException 
        {
            Source src = resolver.resolve(href, base);
            if(src != null) addDependencyToCurrentSheet(src.getSystemId());
            return src;
        }
    }

}
