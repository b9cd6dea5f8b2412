package com.raldanor.acl;

/** Provide actors given their identifier */
interface ActorProvider {

    /**
     * Gets the Actor with the given identifier.
     * 
     * @param actorID the actor identifier.
     * @return the ACL Actor.
     */
    ACLActor getActor(final String actorID);
    
}
