/*
 * Reads ACL actors from a user group manager: each group becomes an actor of type efgroup whose
 * members are efuser entries for its user names. Managers are shared per namespace and event
 * listeners per full URI, both held in static maps filled lazily under their own locks. Building a
 * loader registers its ACL document with the URI's listener, and each manager lookup adds that
 * listener to the manager, so group changes reach every document using the URI. Both load methods
 * log lookup failures and return the actors built before the failure.
 */
package com.raldanor.acl;

import com.raldanor.common.utils.MissingConfigurationException;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.Configuration;
import com.raldanor.server.enterprise.DistributedDataStructureProvider;
import com.quaronia.usergroupmanager.DistributedEventListener;
import com.quaronia.usergroupmanager.UserGroupEventListener;
import com.quaronia.usergroupmanager.UserGroupManager;
import com.quaronia.usergroupmanager.UserGroupManagerFactory;
import com.quaronia.usergroupmanager.db.Group;
import com.quaronia.usergroupmanager.exceptions.UGMException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of an ACLActorLoader that use the user group manager.
 * <p/>
 * Groups can be referenced like <code>/namespace?id=groupName</code> where: <ul> <li><em>namespace</em> is the name of the user group manager (UGM) namespace;
 * <li><em>groupName</em> is the name of the group.</ul>
 */
class UgmACLActorLoader extends AbstractACLActorLoader {

    /**
     * Namespace to manager, shared by every loader in the process.
     */
    private static final Map<String, UserGroupManager> ugmMap = new HashMap<String, UserGroupManager>();
    /**
     * Full loader URI to listener; loaders with equal URIs share one listener and so one set of
     * registered documents.
     */
    private static final Map<URI, UgmACLActorEventListener> ugmListenerMap = new HashMap<URI, UgmACLActorEventListener>();
    private final String namespace;
    /**
     * Not final because it is assigned in both the try and the catch of the constructor.
     */
    private URI subUri;

    UgmACLActorLoader(final ACLDocument aclDocument, final URI uri) {
        super(aclDocument, uri);
        try {
            // For ugm:/sales?id=admins the scheme-specific part is /sales?id=admins, whose path
            // /sales later yields namespace sales.
            this.subUri = new URI(uri.getSchemeSpecificPart());
        } catch (URISyntaxException exc) {
            getLog().error("Wrong URI (" + uri + ")", exc);
            this.subUri = uri;
        }
        this.namespace = getNamespace(this.subUri);

        // Registers the document with the URI's listener; the listener is attached to a manager
        // only when getUgm runs during a load.
        getUgmListener().add(aclDocument);
    }

    private UgmACLActorEventListener getUgmListener() {
        return getUgmListener(getUri());
    }

    private String getNamespace(URI uri) {
        // Takes the first segment after the leading slash. A path of / splits into no tokens and
        // an empty path into one empty token, so both give the empty namespace.
        String[] pathTokens = uri.getPath().split("/");
        return pathTokens.length > 1 ? pathTokens[1] : "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<ACLActor> load() {
        Log log = getLog();
        List<ACLActor> actors = new ArrayList<ACLActor>();

        log.debug("Loading all Actors from URI (" + getUri() + "), ACL Document (" + getACLDocument().getPath() + ")");
        try {
            for (Group group : getUgm().listGroups()) {
                ACLActor actor = group2ACLActor(group);
                actors.add(actor);
                if (getLog().isDebugEnabled()) {
                    getLog().debug("Loaded Actor (" + actor.id() + ") with members (" + actor.members() + ")");
                }
            }
        } catch (MissingConfigurationException | UGMException exc) {
            log.error("Error getting the list of groups from the DB ", exc);
        }
        return actors;
    }

    @Override
    public Collection<ACLActor> load(final Collection<String> actorNames) {

        List<ACLActor> actors = new ArrayList<ACLActor>();
        try {
            if (getLog().isDebugEnabled()) {
                getLog().debug("Loading Actors (" + actorNames + ") from URI (" + getUri() + "), ACL Document (" + getACLDocument().getPath() + ")");
            }

            // Only groups the manager returns become actors, which lets handleEvent treat a named
            // group that yields no actor as removed.
            for (Group group : getUgm().getGroups(actorNames)) {
                ACLActor actor = group2ACLActor(group);
                actors.add(actor);
                if (getLog().isDebugEnabled()) {
                    getLog().debug("Loaded Actor (" + actor.id() + ") with members (" + actor.members() + ")");
                }
            }
        } catch (MissingConfigurationException | UGMException exc) {
            getLog().error("Error getting the list of groups (" + actorNames + ") from the DB ", exc);
        }
        return actors;
    }

    static String actorId2GroupName(String actorId) {
        // Drops everything up to the first colon: sales:admins gives admins. With no colon indexOf
        // is -1, so the whole id is returned.
        return actorId.substring(actorId.indexOf(':') + 1);
    }

    static String groupName2ActorId(String namespace, String groupName) {
        // For sales and admins this gives sales:admins, which actorId2GroupName turns back into
        // admins as long as the namespace has no colon.
        return namespace + ":" + groupName;
    }

    private UserGroupManager getUgm() throws MissingConfigurationException {

        // Passes this URI's listener, so the manager forwards group events to the documents
        // registered for this URI.
        return getUgm(this.namespace, getUgmListener());
    }

    private ACLActor group2ACLActor(final Group group) {
        ACLActor actor = new ACLActor(group.getFullName(), "efgroup", "", getACLDocument());
        // One efuser member is added per user name, in the order the group lists them.
        for (String username : group.getUserNames()) {
            actor.add(newACLMember(username));
        }
        return actor;
    }

    private ACLMember newACLMember(final String username) {
        ACLMember member = new ACLMember("efuser");
        member.setId(username);
        return member;
    }

    private static UserGroupManager getUgm(String namespace, UserGroupEventListener listener) throws MissingConfigurationException {
        // A manager is created at most once per namespace, under the map lock. A distributed
        // listener is added only at creation; the given listener is added on every call, and the
        // manager's event bus keeps each listener once.
        UserGroupManager ugm = ugmMap.get(namespace);
        if (ugm == null) {
            synchronized (ugmMap) {
                ugm = ugmMap.get(namespace);
                if (ugm == null) {
                    ugm = createUserGroupManager(namespace);
                    ugmMap.put(namespace, ugm);
                    ugm.addEventListener(listener);
                    ugm.addEventListener(new DistributedEventListener(Utils.locate(DistributedDataStructureProvider.class)));
                }
            }
        }
        ugm.addEventListener(listener);
        return ugm;
    }

    private static UgmACLActorEventListener getUgmListener(URI uri) {
        // Same check, lock and recheck pattern as getUgm, so concurrent first calls for one URI
        // leave a single listener in the map.
        UgmACLActorEventListener listener = ugmListenerMap.get(uri);
        if (listener == null) {
            synchronized (ugmListenerMap) {
                listener = ugmListenerMap.get(uri);
                if (listener == null) {
                    listener = new UgmACLActorEventListener(uri);
                    ugmListenerMap.put(uri, listener);
                }
            }
        }
        return listener;
    }

    private static UserGroupManager createUserGroupManager(String namespace) throws MissingConfigurationException {
        final String dbURL = Configuration.getDbURL();
        final String dbUserName = Configuration.getDbUserName();
        final String dbUserPassword = Configuration.getDbUserPassword();
        final String dbDriver = Configuration.getDbDriver();

        // The driver is passed to the factory only when one is configured.
        if (Utils.isVoid(dbDriver)) {
            return UserGroupManagerFactory.createUserGroupManager(namespace, dbURL, dbUserName, dbUserPassword);
        }
        return UserGroupManagerFactory.createUserGroupManager(namespace, dbURL, dbUserName, dbUserPassword, dbDriver);
    }

    private Log getLog() {
        // Looked up on every call through LogFactory, keyed by the runtime class.
        return LogFactory.getLog(getClass());
    }


}
