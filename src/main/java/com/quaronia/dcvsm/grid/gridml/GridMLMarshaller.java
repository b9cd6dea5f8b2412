/*
 * Static helpers that serialise the GridML bindings to a string or a DOM Document. Every call
 * builds a new JAXBContext and a marshaller set for fragment and indented output. The element
 * variants build the context from the binding package, while jaxbContextToString builds it from
 * the value's own class.
 */
package com.quaronia.dcvsm.grid.gridml;

import com.ef.XMLUtils;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import lombok.SneakyThrows;

import org.w3c.dom.Document;

public final class GridMLMarshaller
{
    private static final String GRIDML_JAXB_PACKAGE = "com.quaronia.dcvsm.grid";

    private GridMLMarshaller()
    {
        // utility class
    }

    public static String jaxbElementToString(final JAXBElement<?> element) throws JAXBException
    {
        final JAXBContext jaxbContext = JAXBContext.newInstance(GRIDML_JAXB_PACKAGE);
        final StringWriter sw = new StringWriter();
        final Marshaller marshaller = createMarshaller(jaxbContext);
        marshaller.marshal(element, sw);
        return sw.toString();
    }

    /**
     * SneakyThrows lets a JAXBException escape without being declared; a null value fails at
     * getClass.
     */
    @SneakyThrows
    public static String jaxbContextToString(final Object value)
    {
        JAXBContext jaxbContext = JAXBContext.newInstance(value.getClass());
        StringWriter sw = new StringWriter();
        Marshaller marshaller = createMarshaller(jaxbContext);
        marshaller.marshal(value, sw);
        return sw.toString();
    }

    private static Marshaller createMarshaller(JAXBContext jaxbContext)
            throws JAXBException
    {
        final Marshaller marshaller = jaxbContext.createMarshaller();
        // Fragment mode leaves out the XML declaration, so the output can be embedded in other
        // XML.
        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        return marshaller;
    }

    public static Document jaxbElementToDocument(final JAXBElement<?> element) throws JAXBException
    {
        final JAXBContext jaxbContext = JAXBContext.newInstance(GRIDML_JAXB_PACKAGE);
        final Document doc = XMLUtils.emptyDocument();
        final Marshaller marshaller = createMarshaller(jaxbContext);
        // The element becomes the root of the empty document.
        marshaller.marshal(element, doc);
        return doc;
    }
}
