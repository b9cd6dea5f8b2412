/*
 * Digester object-creation factory that reads an element's uri attribute, loads ACL actors from it
 * and adds them, with their loader, to the ACLDocument on top of the digester stack. The URI
 * scheme name selects the loader. An unsupported scheme or a failed load is logged rather than
 * thrown, but an unparsable URI fails before the try block and reaches the digester. The returned
 * plain Object only takes a place on the stack; the real effect is the additions to the document.
 */
package com.raldanor.acl;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.digester.AbstractObjectCreationFactory;
import org.xml.sax.Attributes;

class LoadACLActorsFactory extends AbstractObjectCreationFactory {

    /**
     * The supported schemes of an ACL Actor URI
     */
    enum ActorSourceScheme {
        ugm
    };

    @SuppressWarnings("unchecked")
    public Object createObject(Attributes attributes) throws Exception {

        final URI uri = new URI(cleanUri(attributes.getValue("uri")));

        try {
            // valueOf throws IllegalArgumentException for an unknown scheme name; a URI without a
            // scheme passes null, which throws NullPointerException and falls into the generic
            // catch.
            final ActorSourceScheme scheme = ActorSourceScheme.valueOf(uri.getScheme());

            // The object on top of the stack must be the ACLDocument being built; anything else
            // causes a ClassCastException, which the generic catch logs.
            final ACLDocument acldoc = (ACLDocument) digester.peek();
            ACLActorLoader actorLoader = null;
            Collection<ACLActor> actors = null;

            switch (scheme) {
            case ugm:
                actorLoader = new UgmACLActorLoader(acldoc, uri);
                actors = actorLoader.load();
                break;
            default:
                actors = new ArrayList<ACLActor>();
                break;
            }

            // The loader is registered with the document before the actors it produced are added.
            if (actorLoader != null) {
                acldoc.add(actorLoader);
                if (getLog().isInfoEnabled()) {
                    getLog().info(
                        "Found ActorLoader for URI (" + actorLoader.getUri()
                                + ") in ACL document (" + acldoc.getPath());
                }
            }
            addActors(acldoc, actors);
        } catch (IllegalArgumentException e) {
            getLog().error(
                "Unsupported scheme for ACL Actor URI (" + uri + ")" );
        } catch (Exception exc) {
            getLog().error(
                "Error loading ACL Actors from (" + uri + ")" , exc);
        }
        return new Object();
    }

    /**
     * The pattern matches only one or more slashes at the very end, so slashes inside the URI are
     * kept.
     */
    private static String cleanUri(String uristr) {
        // Remove trailing slashes
        return uristr.replaceFirst("/+$", "");
    }

    private void addActors(ACLDocument acldoc, Collection<ACLActor> actors) {

        if (getLog().isInfoEnabled()) {
            getLog().info(
                "Adding Actors (" + actors + ") to ACL document (" + acldoc.getPath() + ")" );
        }

        for (ACLActor actor : actors) {
            acldoc.add(actor);
        }
    }

    /**
     * This is the class logger.
     * 
     * @return
     */
    private Log getLog() {
        return LogFactory.getLog(this.getClass());
    }
}
