/*
 * Creates the actor object for each acl-actor element while the Digester parses an actor list.
 * When an actor is already on top of the stack, that actor is reused. Otherwise a new one is built
 * from the id, type and plugin attributes and added to the document.
 */
package com.raldanor.acl;

import org.apache.commons.digester.AbstractObjectCreationFactory;
import org.xml.sax.Attributes;

/** Builds actors */
class ActorFactory extends AbstractObjectCreationFactory {

    /**
     * Creates an actor for the given document. 
     * @param attributes the actor attributes.
     */
    public Object createObject(final Attributes attributes) throws Exception
    {
        final Object object = digester.peek(0);
        if (object instanceof ACLActor) {
            return object;
        }
        
        // Expects the parent ACLDocument on top of the stack; any other type there makes this cast
        // fail.
        final ACLDocument aclDocument = (ACLDocument)digester.peek();
        final ACLActor actor = new ACLActor(
            attributes.getValue("id"),
            attributes.getValue("type"),
            attributes.getValue("plugin"),
            aclDocument
        );
        aclDocument.add(actor);
        return actor;
    }
    
}
