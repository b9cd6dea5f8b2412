/*
 * Serializes an object with JAXB into an indented XML string with no XML declaration.
 */
package com.raldanor.plugin.hpc.service

import java.io.StringWriter
import javax.xml.bind.JAXBContext

/**
 *  Utility class to marshall objects into XML data
 */
object Utils {
    fun marshalToXml(value: Any): String {
        // A new JAXBContext is built on each call from value's runtime class.
        val context = JAXBContext.newInstance(value.javaClass)
        val sw = StringWriter()
        context.createMarshaller().also {
            it.setProperty("jaxb.fragment", true)
            it.setProperty("jaxb.formatted.output", true)
        }.marshal(value,sw)
        return sw.toString()
    }
}
