/*
 * Supplies DOM documents by system id; the clone variant returns a deep copy, so changes to it
 * leave the cached document untouched.
 */
package com.raldanor.xml

import org.w3c.dom.Document

interface DocumentCache {
  @Throws(DocumentCreateException::class)
  fun getDocument(systemID: String): Document

  @Throws(DocumentCreateException::class)
  fun getDocumentClone(systemID: String): Document = getDocument(systemID).cloneNode(true) as Document
}
