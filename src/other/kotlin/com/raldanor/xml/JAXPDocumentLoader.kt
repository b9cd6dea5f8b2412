/*
 * Parses the XML document named by a system id and keeps every file it pulled in, so a cache can
 * tell later whether the document is stale. loadDocument gets a Source from the SourceFactory,
 * opens its stream and parses it with a JAXPParser whose resolver is wrapped in a ResolverWrapper.
 * Each entity that gets resolved is passed to a CompositeSourceDependencyListener, which creates a
 * Source for it and adds it to the CompositeSource built around the main Source. The returned
 * SourceEntry pairs that composite with the Document.
 */
package com.raldanor.xml

import com.raldanor.source.CompositeSource
import com.raldanor.source.Source
import com.raldanor.source.SourceFactory
import com.raldanor.source.SourceFactory.SourceCreateException
import java.io.IOException
import java.io.InputStream
import org.w3c.dom.Document
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.ext.EntityResolver2

class JAXPDocumentLoader(private val resolver: EntityResolver2, private val sourceFactory: SourceFactory) :
    DefaultDocumentCache.DocumentLoader<JAXPDocumentLoader.SourceEntry> {

    /**
     * A new parser and wrapper are built for each load, so dependencies are reported only to that
     * document's own listener.
     */
    private fun parser(listener: DependencyListener): DocParser =
        JAXPParser(ResolverWrapper(resolver, listener))

    override fun loadDocument(systemId: String): SourceEntry {
        val source: Source = getSource(systemId)
        // use closes the stream whether parsing returns or throws, and the system id on the
        // InputSource is the base for resolving relative references.
        getInputStream(source).use { stream ->
            return parse(stream.createInputSource(systemId), source.createComposite())
        }
    }

    @Throws(DocumentCreateException::class)
    private fun parse(inputSource: InputSource, sources: CompositeSource): SourceEntry {
        // Parser failures surface here as DocumentCreateException, including the SAXException a
        // dependency listener throws when it cannot create a Source.
        val document: Document = try {
            parser(sources.dependencyListener()).parse(inputSource)
        } catch (ex: IOException) {
            throw DocumentCreateException("Error parsing Source ($sources)", ex)
        } catch (ex: SAXException) {
            throw DocumentCreateException("Error parsing Source ($sources)", ex)
        }


        return SourceEntry(sources, document)
    }

    fun CompositeSource.dependencyListener(): CompositeSourceDependencyListener =
        CompositeSourceDependencyListener(this, sourceFactory)

    @Throws(DocumentCreateException::class)
    private fun getSource(systemId: String): Source {
        // The factory can throw SourceCreateException or return null, and both end as
        // DocumentCreateException with the same message; the null case has no cause.
        return try {
            sourceFactory.create(systemId)
        } catch (sce: SourceCreateException) {
            throw DocumentCreateException("Unable to load Document from '$systemId'", sce)
        } ?: throw DocumentCreateException("Unable to load Document from '$systemId'")

    }

    @Throws(DocumentCreateException::class)
    private fun getInputStream(source: Source): InputStream {
        try {
            return source.inputStream()
        } catch (ex: IOException) {
            throw DocumentCreateException("Error opening Source ($source)", ex)
        }
    }

    fun Source.createComposite(): CompositeSource =
        CompositeSource(this)

    fun InputStream.createInputSource(systemId: String): InputSource =
        InputSource(this).also { it.systemId = systemId }


    class CompositeSourceDependencyListener(
        private val sources: CompositeSource,
        private val sourceFactory: SourceFactory
    ) : DependencyListener {
        /**
         * This runs inside the resolver callbacks during parsing, so a failure is thrown as
         * SAXException and aborts the parse.
         */
        override fun addDependency(systemId: String) {
            loaderLog.debug { "document ($sources) depends on SystemID ($systemId)" }
            val source = try {
                sourceFactory.create(systemId)
            } catch (ex: SourceCreateException) {
                throw SAXException("Error loading ($systemId)", ex)
            }
            sources.add(source)
        }
    }

    /**
     * hasChanged depends only on the Source given here, which loadDocument sets to the composite
     * of the main file and its dependencies.
     */
    data class SourceEntry(private val source: Source, private val document: Document) :
        DefaultDocumentCache.DocumentEntry {
        override fun hasChanged(): Boolean {
            return source.wasModified()
        }

        override fun document(): Document {
            return document
        }

        override fun toString(): String {
            return "Document($source)"
        }
    }

    /**
     * Wraps an EntityResolver2 and reports the system id of every resolved entity to a DependencyListener.
     */
    class ResolverWrapper(private val resolver: EntityResolver2, private val listener: DependencyListener) :
        EntityResolver2 {
        @Throws(SAXException::class, IOException::class)
        override fun getExternalSubset(name: String, baseURI: String?): InputSource? {
            return resolver.getExternalSubset(name, baseURI)
        }

        @Throws(SAXException::class, IOException::class)
        override fun resolveEntity(name: String?, publicId: String?, baseURI: String?, systemId: String): InputSource? {
            // Only entities that the wrapped resolver actually supplies are recorded, and a null
            // result records nothing.
            val source = resolver.resolveEntity(name, publicId, baseURI, systemId)
            if (source != null) {
                addDependency(source)
            }
            return source
        }

        @Throws(SAXException::class, IOException::class)
        override fun resolveEntity(publicId: String?, systemId: String): InputSource? {
            val source = resolver.resolveEntity(publicId, systemId)
            if (source != null) {
                addDependency(source)
            }
            return source
        }

        private fun addDependency(source: InputSource) {
            val systemId: String = source.systemId
            listener.addDependency(systemId)
        }
    }


    interface DependencyListener {
        @Throws(SAXException::class, IOException::class)
        fun addDependency(systemId: String)
    }


}
