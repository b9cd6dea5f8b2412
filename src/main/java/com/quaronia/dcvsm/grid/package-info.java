/**
 * Places every element of these bindings in the GRID namespace as qualified names, bound to the
 * grid prefix.
 */
@XmlSchema(xmlns = {@XmlNs(prefix = "", namespaceURI = ""),
        @XmlNs(prefix = "grid", namespaceURI = "http://www.raldanor.com/2000/GRID")}, namespace = "http://www.raldanor.com/2000/GRID", elementFormDefault = XmlNsForm.QUALIFIED)
package com.quaronia.dcvsm.grid;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
