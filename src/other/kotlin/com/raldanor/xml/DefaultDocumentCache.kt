/*
 * Caches DOM documents by system id and reloads an entry that reports a change. A present entry is
 * refreshed first, and only when computeIfPresent yields null does computeIfAbsent load it. Each
 * call therefore runs the loader at most once.
 */
package com.raldanor.xml

import java.util.concurrent.ConcurrentHashMap
import mu.KotlinLogging
import org.w3c.dom.Document

private val log = KotlinLogging.logger {}

class DefaultDocumentCache(private val loader: DocumentLoader<*>) : DocumentCache {

  private val cache = ConcurrentHashMap<String, DocumentEntry>()

  // Reloads a cached entry when it has changed, otherwise loads it on first access
  @Throws(DocumentCreateException::class)
  override fun getDocument(systemId: String): Document = (cache.computeIfPresent(systemId) { _, current ->
    if (current.hasChanged()) loader.loadDocument(systemId) else current
  } ?: cache.computeIfAbsent(systemId) {
    loader.loadDocument(it)
  }).document()

  interface DocumentEntry {
    fun hasChanged(): Boolean
    fun document(): Document
  }

  interface DocumentLoader<DE : DocumentEntry> {

    @Throws(DocumentCreateException::class)
    fun loadDocument(systemId: String): DE

  }

}
