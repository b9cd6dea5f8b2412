/*
 * Applies XSLT stylesheets to a DOM node and writes the output to a JAXP Result, either with one
 * stylesheet or with a chain of them. The input comes from the given node, or from a DOMSource in
 * the params map; the stylesheets come from the "transformer.xsl" entry or from xml-stylesheet
 * processing instructions in the input. Each transformer or handler comes from a StylesheetCache
 * built on one shared SAXTransformerFactory and then gets output properties and parameters from
 * the params map, the HTTP request and system values. The "xslt.sax" property chooses, on each
 * call, between a DOM path that builds every intermediate result and a SAX path that chains
 * TransformerHandlers. The params map is also written to, since its "content-type" entry receives
 * the chosen media type.
 */
package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.SourceFactory;
import com.raldanor.server.utils.ServerUtils;
import com.raldanor.timing.Traced;

import java.security.CodeSource;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

import org.apache.xalan.transformer.TransformerImpl;
import org.apache.xml.utils.SystemIDResolver;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class JAXPTransformer implements DocTransformer
{
    /**
     * Target of the processing instructions that name stylesheets, matched ignoring case in
     * findStyleSheeetPI.
     */
    private static final String STYLESHEET_PI   = "xml-stylesheet";

    /**
     * Public and system identifiers of the XHTML 1.0 Transitional doctype, written only when the
     * requested method is "xhtml".
     */
    private static final String XHTML_PUBLIC    = "-//W3C//DTD XHTML 1.0 Transitional//EN";

    private static final String XHTML_SYSTEM    = "http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd";

    /**
     * Xalan's output property for the number of spaces per indent level; it is set to "2" for
     * xhtml output.
     */
    private static final String INDENT_KEY      = "{http://xml.apache.org/xalan}indent-amount";

    private final DefaultErrorLogger        errorLogger;
    private final DocParser                 parser;
    private final SAXTransformerFactory     transformerFactory;
    private final Transformer               identityTransformer;
    /**
     * Supplies both Transformer and TransformerHandler instances for a stylesheet Source; it is
     * built once in the constructor and shared by all calls.
     */
    private final StylesheetCache           stylesheetCache;

    /**
     * Builds the factory, registers the error logger on it before the cache is built from it, and
     * keeps the transformer the cache returns for a null source as the reference class for
     * isIdentityTrasformer.
     */
    public JAXPTransformer( final DocParser parser, final SourceFactory factory, final StylesheetCacheFactory stylesheetCacheFactory )
    throws TransformerException
    {
        this.errorLogger         = new DefaultErrorLogger();
        this.parser              = parser;
        this.transformerFactory  = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
        this.transformerFactory.setErrorListener( errorLogger );
        this.stylesheetCache    = stylesheetCacheFactory.build( transformerFactory, factory );
        this.identityTransformer = stylesheetCache.getTransformer( null );
    }

    private Log getLog()
    {
        return LogFactory.getLog( JAXPTransformer.class );
    }

    @Override
    @Traced
    public void transform( final Node node, final Map<String, Object> params, final Result result )
    throws Exception
    {
        if ( result == null )
            throw new IllegalArgumentException( "Cannot apply transformation with null result." );

        if ( xsltIsSax() )
        {
            getLog().debug( "Using SAX transform" );
            saxTransformImpl( node, params, result );
        }
        else
            domTransformImpl( node, params, result );
    }

    /**
     * Read again on every call, so changing the "xslt.sax" property switches between the SAX and
     * DOM paths without a new instance.
     */
    private boolean xsltIsSax()
    {
        return Utils.isTrue( Utils.getProperty( "xslt.sax", "false" ) );
    }

    @Override
    @Traced
    public final void multiTransform( final Node node, final Map<String, Object> params, final Result result )
    throws Exception
    {
        if ( result == null )
            throw new IllegalArgumentException("Cannot apply transformation with null result.");

        if ( xsltIsSax() )
        {
            getLog().debug( "Using SAX multi transform" );
            saxMultiTransformImpl( node, params, result );
        }
        else {
            getLog().debug( "Using DOM multi transform" );
            domMultiTransformImpl( node, params, result );
        }
    }

    /**
     * Runs the stylesheets in order, feeding each intermediate result in as the next input; only
     * the last stylesheet writes to the caller's result.
     */
    private void domMultiTransformImpl( final Node node, final Map<String, Object> params, final Result result )
    throws Exception
    {
        DOMSource xmlSource = getXmlSource( node, params );
        List<Source> xslSourceList = getXslSource( params, xmlSource, true );
        // The assertion holds because createXslSource adds a single null entry when no stylesheet
        // is found, so the list has at least one element.
        assert ( xslSourceList != null && !xslSourceList.isEmpty() );

        for ( int i = 0; i < xslSourceList.size() - 1; i++ )
        {
            Source xslSource = xslSourceList.get( i );
            getLog().debug( "Using xslSource (" + xslSource.getSystemId() + ")" );
            Transformer transformer = createTransformer( params, xslSource );
            // The intermediate result goes into a document fragment, not a Document, so
            // doTransform can append the input directly when the transformer is of the identity
            // class.
            DOMResult domResult = new DOMResult( parser.newDocument().createDocumentFragment() );
            doTransform( xmlSource, transformer, domResult );
            // The new source carries no system id, so only the first stylesheet sees the docBase
            // system id set by getXmlSource.
            xmlSource = new DOMSource( domResult.getNode() );
        }

        // Because setTransformerParameters runs for every stylesheet, the "content-type" left in
        // params comes from this last transformer, which is the one created last.
        Transformer transformer = createTransformer( params, xslSourceList.get( xslSourceList.size() - 1 ) );
        doTransform( xmlSource, transformer, result );
    }

    private Transformer createTransformer( final Map<String, Object> params, final Source xslSource )
    throws TransformerException
    {
        Transformer transformer = stylesheetCache.getTransformer( xslSource );
        setTransformerParameters( params, transformer );
        
        return transformer;
    }

    /**
     * Compares only the runtime class with the transformer the cache gave for a null source, so
     * any transformer of that class counts here.
     */
    private boolean isIdentityTrasformer( final Transformer transformer )
                                          throws TransformerException
    {
        if ( transformer.getClass() == identityTransformer.getClass() )
            return true;

        return false;
    }

    /**
     * Chains one TransformerHandler per stylesheet so that SAX events flow through all of them
     * without intermediate DOMs. With stylesheets A, B and C, A's result is B's handler, B's
     * result is C's handler, and C writes to the caller's result.
     */
    private void saxMultiTransformImpl( final Node node, final Map<String, Object> params, final Result result )
    throws Exception
    {
        DOMSource xmlSource = getXmlSource( node, params );
        List<Source> xslSourceList = getXslSource( params, xmlSource, true );
        assert ( xslSourceList != null && !xslSourceList.isEmpty() );

        LinkedList<TransformerHandler> handlerList = new LinkedList<TransformerHandler>();

        for ( Source xslSource : xslSourceList )
        {
            TransformerHandler handler = createTrasformerHandler( xslSource, params );
            // The first handler has no predecessor, so it is only added; every later handler
            // becomes the SAXResult of the one before it.
            if ( handlerList.isEmpty() == false )
                handlerList.getLast().setResult( new SAXResult( handler ) );
            handlerList.add( handler );
        }
        handlerList.getLast().setResult( result );
        // A plain factory transformer turns the DOM input into SAX events for the first handler of
        // the chain.
        doTransform( xmlSource, transformerFactory.newTransformer(), new SAXResult( handlerList.getFirst() ) );
    }

    private TransformerHandler createTrasformerHandler( final Source xslSource, final Map<String, Object> params )
                                                        throws TransformerException
    {
        TransformerHandler handler = stylesheetCache.getTransformerHandler( xslSource );
        setTransformerParameters( params, handler.getTransformer() );
        
        return handler;
    }

    /**
     * Media and method properties are set first, so that the extra output properties applied next
     * can override them; the XSLT parameters are added last.
     */
    private void setTransformerParameters( Map<String, Object> params, final Transformer transformer )
    {
        setMediaOutputProperties( params, transformer );
        setExtraOutputProperties( params, transformer );
        addExtraParameters( params, transformer );
    }

    /**
     * Uses only the first stylesheet source, even if the input names several stylesheets.
     */
    private void domTransformImpl( final Node node, final Map<String, Object> params, final Result result )
    throws Exception
    {
        DOMSource    xmlSource    = getXmlSource( node, params );
        Source       xslSource    =  getXslSource( params, xmlSource, false ).get( 0 );
        Transformer  transformer  =  createTransformer( params, xslSource );
        
        // The log line shows which transformer implementation was loaded and from where, along
        // with its output properties.
        getLog().debug( "Transformer class (" + transformer.getClass() + ") - codebase (" + getCodebase( transformer.getClass() ) + ") - output properties (" + transformer.getOutputProperties() + ")" );
        doTransform( xmlSource, transformer, result );
    }

    private void saxTransformImpl( final Node node, final Map<String, Object> params, final Result result )
    throws Exception
    {
        DOMSource           xmlSource  = getXmlSource( node, params );
        Source              xslSource  = getXslSource( params, xmlSource, false ).get( 0 );
        TransformerHandler  handler    = createTrasformerHandler( xslSource, params );

        // The handler needs its result before any SAX events reach it, so this must come before
        // doTransform.
        handler.setResult( result );
        
        getLog().debug( "Transformer class (" + handler.getClass() + ") - codebase (" + getCodebase( handler.getClass() ) + ") - output properties (" + handler.getTransformer().getOutputProperties() + ")" );
        // As in the multi path, a plain factory transformer turns the DOM input into SAX events
        // for the stylesheet's handler.
        doTransform( xmlSource, transformerFactory.newTransformer(), new SAXResult( handler ) );
    }

    @Traced
    private void doTransform( final DOMSource xmlSource, final Transformer transformer, final Result output )
    throws TransformerException
    {
        // For a DOM result holding a node, with an identity-class transformer, the input node is
        // deep-imported into the result node's document and appended, so the transformer is not
        // run at all. A Document result is left to the transformer: it has no owner document, and
        // it cannot take the text nodes around the element of a service output.
        if ( output instanceof DOMResult && ( (DOMResult) output ).getNode() != null && !( ( (DOMResult) output ).getNode() instanceof Document ) && isIdentityTrasformer( transformer ) )
        {
            DOMResult domOutput = (DOMResult) output;
            // A deep import copies the input subtree into the result's document, leaving the input
            // node unchanged.
            domOutput.getNode().appendChild( domOutput.getNode().getOwnerDocument().importNode( xmlSource.getNode(), true ) );
        }

        else
            transformer.transform( xmlSource, output );
    }

    private String getCodebase( final Class<?> c )
    {
        CodeSource source  =  c.getProtectionDomain().getCodeSource();
        // Classes loaded by the bootstrap loader usually have no CodeSource, and then "Unknown" is
        // returned.
        return ( ( source != null ) ? source.getLocation().toExternalForm() : "Unknown" );
    }

    private void addExtraParameters( Map<String, Object> params, final Transformer transformer )
    {
        HttpServletRequest  request   = (HttpServletRequest) params.get( "transformer.request" );
        Properties          xslParams = (Properties) params.get( "transformer.xsl.parameters" );

        addParameters( transformer, request, xslParams );
    }

    private void setExtraOutputProperties( Map<String, Object> params, final Transformer transformer )
    {
        // These properties are applied after the media and preferred properties, so for the same
        // key they win.
        Properties outProps = (Properties) params.get( "transformer.out.props" );

        if ( outProps != null )
            for ( String key : outProps.stringPropertyNames() )
                transformer.setOutputProperty( key, outProps.getProperty( key ) );
    }

    /**
     * Fills in output properties that the stylesheet and earlier calls left unset. With Xalan's
     * TransformerImpl, getOutputPropertyNoDefault reports only values that were set explicitly, so
     * a preferred value never replaces one from xsl:output. With any other Transformer, every
     * preferred property is applied unconditionally.
     */
    private void setPreferredProperties( final Transformer transformer, final Map<String, Object> params )
    {
        Properties preferredProps = (Properties) params.get( "transformer.preferred.out.props" );

        if ( null == preferredProps )
            preferredProps = new Properties();

        TransformerImpl impl = null;
        if ( transformer instanceof TransformerImpl )
            impl = (TransformerImpl) transformer;

        for ( String key : preferredProps.stringPropertyNames() )
            if ( impl == null || impl.getOutputPropertyNoDefault( key ) == null )
                transformer.setOutputProperty( key, preferredProps.getProperty( key ) );

        // On Xalan, a transformer whose method is still unset at this point is given "html".
        if ( impl != null && impl.getOutputPropertyNoDefault( OutputKeys.METHOD ) == null )
            transformer.setOutputProperty( OutputKeys.METHOD,
                                           "html" );
    }

    /**
     * A non-empty "method" param sets the method and its media type before the preferred
     * properties run, so those cannot replace the method. The resulting media type and encoding
     * are then passed on to params, to the request and to the response.
     */
    private void setMediaOutputProperties( final Map<String, Object> params, final Transformer transformer )
    {
        String method = (String) params.get( "method" );

        if ( !Utils.isVoid( method ) )
        {
            transformer.setOutputProperty( OutputKeys.METHOD,     method );
            transformer.setOutputProperty( OutputKeys.MEDIA_TYPE, XMLUtils.findMediaType( method ) );

            // For "xhtml" the method-based settings are extended with no XML declaration, 2-space
            // indentation and the XHTML Transitional doctype.
            if ( method.equalsIgnoreCase( "xhtml" ) )
            {
                transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" );
                transformer.setOutputProperty( OutputKeys.INDENT, "yes" );
                transformer.setOutputProperty( INDENT_KEY, "2" );
                transformer.setOutputProperty( OutputKeys.DOCTYPE_PUBLIC, XHTML_PUBLIC );
                transformer.setOutputProperty( OutputKeys.DOCTYPE_SYSTEM, XHTML_SYSTEM );
            }
        }

        setPreferredProperties( transformer, params );

        // Read after the preferred properties are applied, so the recorded type reflects the final
        // output settings and not just the "method" param.
        params.put( "content-type", transformer.getOutputProperty( OutputKeys.MEDIA_TYPE ) );
        getLog().debug( "XSL method (" + method + ") - media-type (" + transformer.getOutputProperty( OutputKeys.MEDIA_TYPE ) + ")" );

        // The request attribute is set only when an encoding is known; the response below gets the
        // encoding value whether or not it is null.
        if ( null != transformer.getOutputProperty( OutputKeys.ENCODING ) )
        {
            HttpServletRequest request = (HttpServletRequest) params.get( "transformer.request" );
            if ( request != null )
                request.setAttribute( "EF_CHARSET", transformer.getOutputProperty( OutputKeys.ENCODING ) );
        }

        HttpServletResponse response = (HttpServletResponse) params.get( "transformer.response" );
        if ( response != null )
        {
            response.setContentType( transformer.getOutputProperty( OutputKeys.MEDIA_TYPE ) );
            response.setCharacterEncoding( transformer.getOutputProperty( OutputKeys.ENCODING ) );
        }
    }

    /**
     * An explicit "transformer.xsl" source takes priority and always yields a one-element list;
     * otherwise the stylesheets come from the input document.
     */
    private List<Source> getXslSource( final Map<String, Object> params, final DOMSource xmlSource, final boolean isMulti )
    throws Exception
    {
        List<Source> listSource;
        Source xslSource = (Source) params.get("transformer.xsl");

        if ( xslSource != null )
        {
            getLog().debug("Using XSL Source defined in param \"transformer.xsl\"");
            listSource = new ArrayList<Source>();
            listSource.add(xslSource);
        }
        else
        {
            getLog().debug("Using XSL sources referred from file (" + xmlSource.getSystemId() + ")");
            listSource = createXslSource(xmlSource, isMulti);
        }

        return listSource;
    }

    /**
     * A DOMSource under "transformer.doc.in" replaces the node argument entirely. Otherwise the
     * node is wrapped with the request's base path as its system id, which is what relative
     * stylesheet hrefs resolve against.
     */
    private DOMSource getXmlSource( final Node node, final Map<String, Object> params )
    throws TransformerException
    {
        HttpServletRequest request    = (HttpServletRequest) params.get( "transformer.request" );
        DOMSource          xmlSource  = (DOMSource) params.get( "transformer.doc.in" );

        if ( xmlSource == null )
        {
            if ( request == null )
                throw new TransformerException( "Input Request is necessary if Document is missing" );

            String docBase = ServerUtils.getBasepath( request );

            if ( getLog().isDebugEnabled() )
                getLog().debug( "docBase (" + docBase + ")" );
            
            xmlSource = new DOMSource( node, docBase );
        }

        return xmlSource;
    }

    /**
     * In multi mode every stylesheet instruction is resolved by this class; in single mode the
     * factory's own lookup is used and its result, possibly null, is returned as the single entry.
     */
    private List<Source> createXslSource( final DOMSource source, final boolean isMulti )
    throws Exception
    {
        List<Source> listSource;

        if ( isMulti )
        {
            if ( getLog().isDebugEnabled() )
                getLog().debug( "finding style sheet by myself" );

            listSource = getAssociatedStylesheet( source );
            if ( listSource.isEmpty() )
            {
                // The null entry leads to the same cache call the constructor makes with a null
                // source.
                listSource.add( null );
                getLog().debug( "document (" + source.getSystemId() + ") does not have a style sheet, giving up" );
            }
        }
        else
        {
            if ( getLog().isDebugEnabled() )
                getLog().debug( "asking factory to find stylesheet" );
            listSource = new ArrayList<Source>();
            listSource.add( transformerFactory.getAssociatedStylesheet( source, null, null, null ) );
        }

        return listSource;
    }

    /**
     * Resolves each stylesheet href against the input's system id, using the factory's URIResolver
     * when one is set and otherwise an absolute-URI SAXSource. A resolver failure stops the loop
     * and is rethrown wrapped in a SAXException.
     */
    private List<Source> getAssociatedStylesheet( final DOMSource source )
    throws Exception
    {
        final List<Source> result        = new ArrayList<Source>();
        final List<XMLStylesheetProcessingInstructionWrapper> pis  = findStyleSheeetPI( source );

        // findStyleSheeetPI returns null rather than an empty list when nothing is found, so this
        // is the no-stylesheet case.
        if ( pis == null )
            return result;

        URIResolver r = transformerFactory.getURIResolver();

        for ( XMLStylesheetProcessingInstructionWrapper pi : pis )
            try
            {
                if ( r != null )
                    result.add( r.resolve( pi.getHref(), source.getSystemId() ) );
                else
                {
                    String href = SystemIDResolver.getAbsoluteURI( pi.getHref(), source.getSystemId() );
                    result.add( new SAXSource( new InputSource( href ) ) );
                }
            }
            catch ( TransformerException te )
            {
                throw new SAXException( te );
            }

        return result;
    }

    // Extract all Xml Processing Instructions that must be interpreted as stylesheet specifications
    private List<XMLStylesheetProcessingInstructionWrapper> findStyleSheeetPI( final DOMSource source )
    throws SAXException
    {
        List<XMLStylesheetProcessingInstructionWrapper> res = new ArrayList<XMLStylesheetProcessingInstructionWrapper>();
        // Only the direct children of the input node are scanned, so with a Document input only
        // its top-level instructions count.
        NodeList nodeList = source.getNode().getChildNodes();
        int length = nodeList.getLength();

        for ( int i = 0; i < length; i++ )
        {
            Node node = nodeList.item( i );
            if ( node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE )
            {
                ProcessingInstruction pi = (ProcessingInstruction) node;
                if ( pi.getTarget().equalsIgnoreCase( STYLESHEET_PI ) )
                    res.add( new XMLStylesheetProcessingInstructionWrapper( pi ) ); 
            }
        }

        if ( res.isEmpty() )
        {
            getLog().debug( "could not find associated stylesheets for (" + source.getSystemId() + ")" );
            return null;
        }

        // Stylesheet order follows the wrapper's natural ordering, which is document order. This is the
        // order in which the multi-transform applies them.
        Collections.sort( res );

        if ( getLog().isDebugEnabled() )
        {
            getLog().debug( "List of stylesheets in (" + source.getSystemId() + "):" );
            for ( XMLStylesheetProcessingInstructionWrapper x : res )
                getLog().debug( " - " + x );
        }

        return res;
    }

    /**
     * Values from the "transformer.xsl.parameters" entry; a key already collected from the request
     * is replaced here.
     */
    private void addCustomParameters( Map<String, String> params, final Properties xslParams )
    {
        if ( xslParams != null )
            for ( String key : xslParams.stringPropertyNames() )
                params.put( key, xslParams.getProperty( key ) );
    }

    /**
     * Put last, so these two names always carry the system values, even if the request or custom
     * parameters used them.
     */
    private void addSystemParameters( Map<String, String> map )
    {
        map.put( "_root_context", Utils.getRootContext() );
        map.put( "_ef_cache_timestamp", String.valueOf( Utils.getCacheTimestamp() ) );
    }

    /**
     * Later sources overwrite earlier ones for the same name: request parameters first, then
     * custom ones, then system ones. For example, a request parameter "_root_context=x" reaches
     * the stylesheet as Utils.getRootContext(), not "x".
     */
    private void addParameters( final Transformer transformer, final HttpServletRequest request, final Properties xslParams )
    {
        Map<String, String> map = getParameters( request );

        addCustomParameters( map, xslParams );
        addSystemParameters( map );

        for ( Map.Entry<String, String> entry : map.entrySet() )
            transformer.setParameter( entry.getKey(), entry.getValue() );
    }

    /* Collects the parameters of the input request whose names are valid XSLT parameter names */
    private Map<String, String> getParameters( final HttpServletRequest request )
    {
        Map<String, String> params = new HashMap<String, String>();

        if ( request != null )
        {
            Enumeration<String> parameters = request.getParameterNames();

            if ( parameters != null )
            {
                while ( parameters.hasMoreElements() )
                {
                    String name = parameters.nextElement();
                    if ( isValidXSLTParameterName( name ) )
                        params.put( name, request.getParameter( name ) );
                    else if ( getLog().isInfoEnabled() )
                        getLog().info( "name (" + name + ") is not valid" );
                }
            }
        }

        return params;
    }

    /**
     * Accepts names that start with a letter or underscore and then contain only letters, digits,
     * '-', '_' or '.'. For example, "_x" and "a.b-1" pass, while "1a" and "a b" fail.
     */
    private boolean isValidXSLTParameterName( String name )
    {
        char c;
        StringCharacterIterator iter = new StringCharacterIterator( name );

        /* first item can be only letter or _ */
        c = iter.first();
        if ( !Character.isLetter( c ) && c != '_' )
            return  false;

        /* next items can be letter, digit or - or _ or . */
        c = iter.next();
        while ( c != CharacterIterator.DONE )
        {
            if ( !Character.isLetterOrDigit( c ) && c != '-' && c != '_' && c != '.' )
                return false;
            c = iter.next();
        }

        return true;
    }
}
