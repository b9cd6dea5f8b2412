package com.raldanor.acl;

import java.net.URI;

/** Provides partial implementation for ACL Actor loaders */
abstract class AbstractACLActorLoader implements ACLActorLoader {

    /** The ACL */
    private final ACLDocument aclDocument;

    /** The URI of the actor list */
    private final URI uri;
    
    /**
     * Constructor.
     * @param aclDocument parent ACL document
     * @param uri the URI to be loaded
     */
    AbstractACLActorLoader(final ACLDocument aclDocument, final URI uri)
    {
        // Both values are kept exactly as passed; no null check is made here, so the getters can
        // return null.
        this.aclDocument = aclDocument;
        this.uri = uri;
    }

    /**
     * Gets the ACL.
     * 
     * @return the ACL.
     */
    ACLDocument getACLDocument()
    {
        return aclDocument;
    }

    /** {@inheritDoc} */
    @Override
    public URI getUri() {
        return uri;
    }
}
