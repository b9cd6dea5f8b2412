package com.raldanor.acl;

import org.apache.commons.digester.AbstractObjectCreationFactory;
import org.xml.sax.Attributes;

/**
 * <p>
 * Title: MemberFactory
 * </p>
 * <p>
 * Description: Factory for building {@link ACLMember} objects
 * </p>
 * 
 */
class MemberFactory extends AbstractObjectCreationFactory {

    /**
     * This method simply builds an {@link ACLMember} object with the
     * given type.
     * 
     * @param attributes
     * @return
     * @throws java.lang.Exception
     */
    public Object createObject(Attributes attributes) throws Exception {
        // The type attribute is passed as given, so a missing attribute gives null.
        return new ACLMember(attributes.getValue("type"));
    }
}
