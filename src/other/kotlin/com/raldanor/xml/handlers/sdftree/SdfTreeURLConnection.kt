/*
 * Serves an in-memory XML description of a folder for a URL: getInputStream builds an
 * SdfTreeDescriptor from the URL, writes an ef:folder element with its attributes and name, and
 * adds one XInclude per child. The finished document is turned into bytes and returned as a
 * stream.
 */
package com.raldanor.xml.handlers.sdftree

import com.raldanor.xml.XMLUtils
import com.raldanor.xml.document
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.URL
import java.net.URLConnection
import org.w3c.dom.Document

class SdfTreeURLConnection(
  url: URL
) : URLConnection(url) {
  /**
   * Nothing is opened here; all work happens in getInputStream, so callers need not call connect
   * first.
   */
  override fun connect() {
  }

  override fun getContentType(): String {
    return "text/xml"
  }

  override fun getInputStream(): InputStream {
    val descriptor = url.descriptor()

    val document = xmlUtils().document {
      root("http://www.raldanor.com/2000/RaldaNor", "ef:folder") {
        attribute("id", descriptor.id)
        attribute("hidden", descriptor.hidden)
        // Null or blank values such as "  " leave the class attribute out.
        if (!descriptor.cssClass.isNullOrBlank()) {
          attribute("class", descriptor.cssClass)
        }

        element("http://www.raldanor.com/2000/RaldaNor", "ef:name") {
          text(descriptor.name)
        }

        descriptor.children.forEach { child ->
          element("http://www.w3.org/2001/XInclude", "xi:include") {
            attribute("href", "${if (child.isFile) "file" else "sdftree"}://${child.absolutePath}")
            element("http://www.w3.org/2001/XInclude", "xi:fallback") {
              text("Unable to load automatically included ${if (child.isFile) "file" else "folder"}")
            }
          }
        }
      }
    }

    // The whole document is built and held in memory on each call.
    return toByteArray(document)
  }

  private fun toByteArray(document: Document): ByteArrayInputStream {
    return ByteArrayInputStream(xmlUtils().toByteArray(document, false))
  }

  private fun xmlUtils(): XMLUtils = XMLUtils

  fun URL.descriptor(): SdfTreeDescriptor {
    return SdfTreeDescriptor(this)
  }
}
