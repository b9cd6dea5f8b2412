/*
 * Keeps a set of ACL documents that share one group source URI up to date when user group events
 * arrive. Loaders register documents through add, keyed by path, so adding the same path again
 * replaces the entry. On each event, handleEvent loads the changed groups once and adds or
 * replaces the resulting actors in every registered document. It also removes actors for event
 * groups that no longer load, and drops documents that no longer have a loader for this URI.
 */
package com.raldanor.acl;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.quaronia.usergroupmanager.UserGroupEvent;
import com.quaronia.usergroupmanager.UserGroupEventListener;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UgmACLActorEventListener implements UserGroupEventListener {
    /**
     * A concurrent map lets add and removeDocument change the map while handleEvent iterates its
     * values.
     */
    private final Map<String, ACLDocument> aclDocuments = new ConcurrentHashMap<String, ACLDocument>();
    private final URI uri;

    UgmACLActorEventListener(URI uri) {
        this.uri = uri;
    }

    void add(ACLDocument aclDocument) {
        this.aclDocuments.put(aclDocument.getPath(), aclDocument);
        if (getLog().isDebugEnabled()) {
            getLog().debug("Adding listener for URI (" + getUri() + ") to ACL document (" + aclDocument.getPath() + ")");
        }
    }

    @Override
    public void handleEvent(UserGroupEvent event) {

        List<String> acldocsToRemove = new ArrayList<String>();
        Collection<String> groups = event.getGroups();
        Collection<ACLActor> actorsToUpdate = null;
        Collection<String> actorsToRemove = null;

        for (ACLDocument aclDocument : this.aclDocuments.values()) {
            // A null loader means the document no longer reads actors from this URI, so its path
            // is queued and unregistered after the loop.
            ACLActorLoader actorLoader = aclDocument.getActorLoader(getUri());
            if (actorLoader != null) {

                if (actorsToUpdate == null) { // Loads the actors only for the first loop and saves them in a local variable
                    actorsToUpdate = actorLoader.load(groups);
                    // Computed together with the actors on the first match, so every document gets
                    // the same additions and removals for one event.
                    actorsToRemove = getActorsToRemove(event, actorsToUpdate);
                }
                if (getLog().isDebugEnabled() && actorsToUpdate.size() > 0) {
                    getLog().debug("Updating or adding Actors (" + actorsToUpdate + ") to ACL document (" + aclDocument.getPath() + ")");
                }

                for (ACLActor actor : actorsToUpdate) {
                    aclDocument.add(actor);
                }

                if (getLog().isDebugEnabled() && actorsToRemove.size() > 0) {
                    getLog().debug("Removing Actors (" + actorsToRemove + ") to ACL document (" + aclDocument.getPath() + ")");
                }

                for (String actor : actorsToRemove) {
                    aclDocument.removeActor(actor);
                }

            } else {
                acldocsToRemove.add(aclDocument.getPath());
            }
        }
        for (String acldocPath : acldocsToRemove) {
            removeDocument(acldocPath);
        }
    }

    /**
     * Starts from an id for every group named in the event and drops each id that a loaded actor
     * carries. What is left are groups the event mentioned but the loader no longer returns. For
     * groups a and b in namespace ns the ids are ns:a and ns:b; if the only loaded actor has id
     * ns:a, just ns:b is returned for removal.
     */
    private Collection<String> getActorsToRemove(UserGroupEvent event, Collection<ACLActor> updatedActors) {
        Set<String> actorsToRemove = getActorIds(event);
        for (ACLActor actor : updatedActors) {
            actorsToRemove.remove(actor.id());
        }
        return actorsToRemove;
    }

    /**
     * Ids are built with the loader's groupName2ActorId, so they take the namespace:group form.
     */
    private Set<String> getActorIds(UserGroupEvent event) {
        Set<String> actorIds = new HashSet<String>();
        for (String groupName : event.getGroups()) {
            actorIds.add(UgmACLActorLoader.groupName2ActorId(event.getNamespace(), groupName));
        }
        return actorIds;
    }

    private void removeDocument(String acldocPath) {
        this.aclDocuments.remove(acldocPath);
        if (getLog().isDebugEnabled()) {
            getLog().debug("Removing listener for URI (" + getUri() + ") from ACL document (" + acldocPath + ")");
        }
    }

    private URI getUri() {
        return this.uri;
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
