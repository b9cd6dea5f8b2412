/*
 * Interface for loading ACL actors, all or by id, and reporting a URI.
 */
package com.raldanor.acl;

import java.net.URI;
import java.util.Collection;

public interface ACLActorLoader {

    Collection<ACLActor> load();

    Collection<ACLActor> load(Collection<String> actorsId);
    
    URI getUri();
}
