/*
 * Creates an ACL from each acl element's id attribute and registers it with the ACLDocument on the
 * digester stack before returning it.
 */
package com.raldanor.acl;

import org.apache.commons.digester.AbstractObjectCreationFactory;
import org.xml.sax.Attributes;

/**
 * A Jakarta commons-digester factory for the XML element &lt;acl/&gt;
 * 
 * 
 */
class ACLFactory extends AbstractObjectCreationFactory
{

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.commons.digester.AbstractObjectCreationFactory#createObject(org.xml.sax.Attributes)
     */
    public Object createObject(Attributes attributes) throws Exception
    {
        ACL acl = new ACL(attributes.getValue("id"));
        // Relies on the ACLDocument pushed by createDigester being on top of the stack.
        ACLDocument aclDocument = (ACLDocument) this.digester.peek();
        aclDocument.add(acl);
        return acl;
    }
}
