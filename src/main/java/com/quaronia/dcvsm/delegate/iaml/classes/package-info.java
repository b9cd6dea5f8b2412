/**
 * Binds this package's classes to one XML namespace, under the prefix ia, with element names
 * written namespace-qualified.
 */
@XmlSchema(namespace = "http://www.raldanor.com/2012/Interactive", xmlns = @XmlNs(prefix = "ia", namespaceURI = "http://www.raldanor.com/2012/Interactive"), elementFormDefault = XmlNsForm.QUALIFIED)
package com.quaronia.dcvsm.delegate.iaml.classes;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
