package com.raldanor.acl;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.RuleSetBase;

/** RuleSet for the ACL actor list */
class ActorRuleSet extends RuleSetBase {

    /** The prefix of regular expressions */
    private static final String PREFIX = "authorization/acl-actor-list/";

    /** The 'acl-actor' element tag */
    private static final String ACL_ACTOR = PREFIX + "acl-actor";

    /** The 'acl-load-actors' element tag */
    private static final String LOAD_ACL_ACTORS = PREFIX + "acl-load-actors";
    
    /** The 'info' element tag */
    private static final String INFO = ACL_ACTOR + "/info";

    /** The 'acl-member' element tag */
    private static final String ACL_MEMBER = ACL_ACTOR + "/acl-member";

    /** Constructor */
    ActorRuleSet(final String namespaceURI)
    {
        // namespaceURI is the inherited RuleSetBase field; Digester uses it to apply these rules
        // only to that namespace.
        this.namespaceURI = namespaceURI;
    }
    
    /** {@inheritDoc} */
    public void addRuleInstances(final Digester digester) {

        // CASE acl-load-actors
        digester.addFactoryCreate(LOAD_ACL_ACTORS, new LoadACLActorsFactory());

        // CASE acl-actor
        digester.addFactoryCreate(ACL_ACTOR, new ActorFactory());

        // CASE acl-actor/info
        digester.addCallMethod(ACL_ACTOR, "setDescription", 1);
        // The body text of info becomes parameter 0 of setDescription, which is invoked on the
        // actor when acl-actor ends.
        digester.addCallParam(INFO, 0);

        // CASE acl-actor/acl-member
        digester.addFactoryCreate(ACL_MEMBER, new MemberFactory());
        // Each member is passed to add on the object beneath it, then setId receives the element's
        // body text.
        digester.addSetNext(ACL_MEMBER, "add");
        digester.addCallMethod(ACL_MEMBER, "setId", 0);
        
    }

}
