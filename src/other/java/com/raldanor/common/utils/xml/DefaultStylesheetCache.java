package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.CompositeSource;
import com.raldanor.common.utils.sources.SourceCreateException;
import com.raldanor.common.utils.sources.SourceFactory;
import com.raldanor.timing.Traced;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

/**
 * A cached, thread safe way of getting Transformer objects for XSLTs. The
 * target XSLT source is the only required input.
 * <p>
 * In situations where it is detected that the target has been modified since
 * the last request, the compiled stylesheet is updated. The uriResolver is
 * wrapped to record dependency information.
 */
public final class DefaultStylesheetCache implements StylesheetCache
{

    private final DefaultErrorLogger errorLogger = new DefaultErrorLogger();

    private final SAXTransformerFactory transformerFactory;

    private final SourceFactory sourceFactory;

    /**
     * This maps a stylesheet systemID (key, a string) to a Stylesheet object
     * (the value). New stylesheets are created on demand and stored here, and
     * this is the cache lookup index.
     */
    private final Map<String, Stylesheet> stylesheets = new ConcurrentHashMap<>();

    /**
     * Holds the sheet that this thread is compiling. The resolver wrapper is called back on the
     * same thread during newTemplates and uses it to know which sheet an import or include belongs
     * to.
     */
    private final ThreadLocal<Stylesheet> currentSheet = new ThreadLocal<>();

    /**
     * Each systemID used in a stylesheet has it's own "lock" object in this
     * ConcurrentHashMap. Accessing a lock during stylesheet processing
     * prevents re-compilation of the same stylesheet by more than one thread,
     * while still allowing other XSLT processing to continue.
     */
    private final ConcurrentHashMap<String, Object> lockMap = new ConcurrentHashMap<>();

    /**
     * Constructor.
     *
     * @param transformerFactory The transformerFactory used by this.
     */
    DefaultStylesheetCache(final SAXTransformerFactory transformerFactory,
            final SourceFactory sourceFactory, final URIResolver uriResolver)
    {
        this.transformerFactory = transformerFactory;
        // Every URI the factory resolves goes through the wrapper. This replaces the resolver on
        // the factory that was passed in.
        transformerFactory.setURIResolver(new ResolverWrapper(uriResolver));
        this.sourceFactory = sourceFactory;
    }

    private Log getLog()
    {
        return LogFactory.getLog(this.getClass());
    }

    @Override
    @Traced
    public Transformer getTransformer(final Source source)
            throws TransformerException
    {
        final Transformer transformer;
        if (source == null)
        {
            // With no stylesheet, the factory returns an identity transformer that copies input to
            // output.
            transformer = this.transformerFactory.newTransformer();
        }
        else
        {
            final Stylesheet sheet = this.loadStylesheet(source);
            try
            {
                // Templates are shared from the cache. A fresh Transformer is made per call
                // because Transformer instances are not thread safe.
                transformer = sheet.templates.newTransformer();
            }
            catch (final TransformerConfigurationException tce)
            {
                throw new TransformerException(tce.getMessage(), tce);
            }
        }

        transformer.setErrorListener(this.errorLogger);
        return transformer;
    }

    @Override
    @Traced
    public TransformerHandler getTransformerHandler(final Source source)
            throws TransformerException
    {
        final TransformerHandler transformerHandler;

        if (source == null)
        {
            transformerHandler = this.transformerFactory.newTransformerHandler();
        }
        else
        {
            final Stylesheet sheet = this.loadStylesheet(source);
            try
            {
                transformerHandler = this.transformerFactory.newTransformerHandler(sheet.templates);
            }
            catch (final TransformerConfigurationException tce)
            {
                throw new TransformerException(tce.getMessage(), tce);
            }
        }

        // The handler's transformer gets the same error listener as those returned by
        // getTransformer.
        transformerHandler.getTransformer().setErrorListener(this.errorLogger);
        return transformerHandler;
    }

    @Traced(message = "Loading stylesheet {$0.getSystemId()}")
    private Stylesheet loadStylesheet(final Source source)
            throws TransformerException
    {
        // ensure that each unique systemID can only do this once at a time.
        synchronized (this.getStylesheetLock(source))
        {
            final String systemID = source.getSystemId();
            this.getLog().debug("checking SystemID: " + systemID);

            // look in the stylesheets cache
            Stylesheet sheet = this.stylesheets.get(systemID);

            // return cached version
            if (sheet != null && !sheet.hasChanged())
            {
                this.getLog().debug("cache hit for SystemID: " + systemID);
            }
            // cache miss, or out of date; compile stylesheet so it can be cached
            else
            {
                this.getLog().debug("Stylesheet wasn't valid for SystemID: " + systemID);

                try
                {
                    // The sheet's own source is recorded first, so a change to the main file as
                    // well as to any import triggers recompilation.
                    sheet = new Stylesheet(this.sourceFactory.create(systemID));
                    // Must be set before newTemplates, which calls back into the resolver wrapper
                    // to record imports and includes. It is removed in finally so that a failed
                    // compile leaves no sheet attached to this thread.
                    this.currentSheet.set(sheet);
                    try
                    {
                        sheet.setTemplates(this.transformerFactory.newTemplates(source));
                    }
                    finally
                    {
                        this.currentSheet.remove();
                    }
                    this.getLog().debug("registered Stylesheet: " + sheet);
                    // The sheet is put only after its templates are set, so no reader of the map
                    // gets a sheet without templates.
                    this.stylesheets.put(systemID, sheet);
                }
                catch (final Exception e)
                {
                    // failed to compile stylesheet, don't cache this stylesheet
                    this.stylesheets.remove(systemID);

                    throw new TransformerException(
                        "Creating Templates Object\n" + "Error message: " + e.getMessage(), e);
                }
            }
            return sheet;
        }
    }

    private Object getStylesheetLock(final Source source)
    {
        // There is one lock object per system ID, created atomically. Entries are never removed,
        // so the map grows with each distinct ID. ConcurrentHashMap rejects null keys, so a source
        // without a system ID fails here with NullPointerException.
        return this.lockMap.computeIfAbsent(source.getSystemId(), k -> new Object());

    }

    private void addDependencyToCurrentSheet(final String systemID)
            throws TransformerException
    {
        final Stylesheet sheet = this.currentSheet.get();
        // This is null outside a compile on this thread, for example for documents resolved while
        // transforming, so those are not recorded.
        if (sheet != null)
        {
            try
            {
                if (this.getLog().isDebugEnabled())
                {
                    this.getLog()
                            .debug(String.format("sheet: %s depends on SystemID: %s", sheet, systemID));
                }
                sheet.addDependsOn(this.sourceFactory.create(systemID));
            }
            catch (final SourceCreateException sce)
            {
                // Failing here aborts the resolve, and with it the compile in progress.
                throw new TransformerException("Error loading dependency: " + systemID, sce);
            }
        }
    }

    private class ResolverWrapper implements URIResolver
    {

        private final URIResolver resolver;

        public ResolverWrapper(final URIResolver resolver)
        {
            this.resolver = resolver;
        }

        @Override
        public Source resolve(final String href, final String base)
                throws TransformerException
        {
            final Source source = this.resolver.resolve(href, base);

            // A null result leaves resolution to the processor's default, and no dependency is
            // recorded for it.
            if (source != null)
            {
                addDependencyToCurrentSheet(source.getSystemId());
            }

            return source;
        }

    }

    /**
     * Compiled templates together with the sources they depend on; the
     * sources tell whether the stylesheet has changed.
     */
    static final class Stylesheet
    {

        private final CompositeSource sources = new CompositeSource();

        /**
         * Written before the sheet is put into the ConcurrentHashMap, which makes it visible to
         * threads that later read the sheet from the map.
         */
        private Templates templates;

        private Stylesheet(final com.raldanor.common.utils.sources.Source source)
        {
            this.addDependsOn(source);
        }

        private void addDependsOn(
                final com.raldanor.common.utils.sources.Source source)
        {
            this.sources.add(source);
        }

        private void setTemplates(final Templates templates)
        {
            this.templates = templates;
        }

        public boolean hasChanged()
        {
            // True when any recorded source reports a modification. This covers the main
            // stylesheet and every import resolved during compilation.
            return this.sources.wasModified();
        }

        @Override
        public String toString()
        {
            return "Stylesheet[" + this.sources + "]";
        }
    }

}
