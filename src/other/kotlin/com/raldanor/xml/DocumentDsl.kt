/*
 * Builds a DOM tree inside the given document through nested lambdas. root creates the document
 * element, and each ElementDsl adds child elements, attributes or text to the element it wraps.
 */
package com.raldanor.xml

import org.w3c.dom.Document
import org.w3c.dom.Element

@DocumentTagMarker
class DocumentDsl(val document: Document) {

    /**
     * The init block fills the root before it is attached; a document that already has an element
     * child rejects a second root with a DOMException.
     */
    fun root(namespace: String? = null, name: String, init: ElementDsl.() -> Unit): ElementDsl {
        val root = ElementDsl(element(namespace, name))
        root.init()
        document.appendChild(root.element)
        return root
    }

    @DocumentTagMarker
    inner class ElementDsl(val element: Element) {

        fun element(namespace: String?, name: String, init: ElementDsl.() -> Unit): ElementDsl {
            // Qualified so the call reaches the outer class's element factory rather than this
            // three-argument overload.
            val element = ElementDsl(this@DocumentDsl.element(namespace, name))
            element.init()
            this.element.appendChild(element.element)
            return element
        }

        fun attribute(name: String, value: String) : Unit = element.setAttribute(name, value)

        fun text(text: String) : Unit { element.textContent = text }

    }

    /**
     * A null namespace creates an element with no namespace.
     */
    private fun element(namespace: String?, name: String): Element =
        namespace?.let { document.createElementNS(namespace, name) } ?: document.createElement(name)

}
