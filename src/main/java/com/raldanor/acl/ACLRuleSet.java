package com.raldanor.acl;

import com.raldanor.acl.condition.Condition;
import com.raldanor.acl.condition.ConditionContainer;
import com.raldanor.acl.condition.ConditionRule;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.Rule;
import org.apache.commons.digester.RuleSetBase;

/**
 * A Jakarta commons-digester rule set for parsing &lt;acl-list&gt;...&lt;/acl-list&gt;
 * 
 * 
 */
class ACLRuleSet extends RuleSetBase
{

    /**
     * Patterns are paths from the document root, without a leading slash.
     */
    private static final String PREFIX = "authorization/acl-list/"; //$NON-NLS-1$

    private static final String ACL = PREFIX + "acl"; //$NON-NLS-1$

    private static final String INFO = ACL + "/info"; //$NON-NLS-1$

    private static final String ACL_PRIORITY = ACL + "/acl-priority"; //$NON-NLS-1$ 

    private static final String ACL_ALLOW_ACTOR = ACL + "/acl-allow/actor"; //$NON-NLS-1$

    /**
     * The "!" patterns are universal in ExtendedBaseRules and fire alongside other matching rules;
     * the same rule instance serves the layouts with and without action-list.
     */
    private static final String ALLOW_ACTION_LIST_OLD = "!" + ACL_ALLOW_ACTOR + "/*";

    private static final String ALLOW_ACTION_LIST_NEW = "!" + ACL_ALLOW_ACTOR + "/action-list/*";

    private static final String ACL_DENY_ACTOR = ACL + "/acl-deny/actor"; //$NON-NLS-1$

    private static final String DENY_ACTION_LIST_NEW = "!" + ACL_DENY_ACTOR + "/action-list/*";

    private static final String DENY_ACTION_LIST_OLD = "!" + ACL_DENY_ACTOR + "/*";

    private static final String CONDITION_ALLOW = ACL_ALLOW_ACTOR + "/condition"; //$NON-NLS-1$

    private static final String CONDITION_ALLOW_CHILDREN = "!" + CONDITION_ALLOW + "/*";

    private static final String CONDITION_DENY = ACL_DENY_ACTOR + "/condition"; //$NON-NLS-1$

    private static final String CONDITION_DENY_CHILDREN = "!" + CONDITION_DENY + "/*";

    /**
     * Constructor.
     * 
     * @param namespaceURI
     *            the namespace URI of the rules
     */
    ACLRuleSet(final String namespaceURI)
    {
        this.namespaceURI = namespaceURI;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.commons.digester.RuleSet#addRuleInstances(org.apache.commons.digester.Digester)
     */
    public void addRuleInstances(final Digester digester)
    {
        // authorization/acl-list/acl
        digester.addFactoryCreate(ACL, new ACLFactory());

        // authorization/acl-list/acl/info
        // The text of the info element becomes the single argument of setDescription.
        digester.addCallMethod(INFO, "setDescription", 0); //$NON-NLS-1$

        // authorization/acl-list/acl/acl-priority
        // The text of acl-priority is passed to setPriority as a string argument.
        digester.addCallMethod(ACL_PRIORITY, "setPriority", 0); //$NON-NLS-1$

        // authorization/acl-list/acl/acl-allow/actor
        digester.addRule(ACL_ALLOW_ACTOR, new PushAllowDenyActorIdRule());

        // authorization/acl-list/acl/acl-deny/actor
        digester.addRule(ACL_DENY_ACTOR, new PushAllowDenyActorIdRule());

        // condition of allow action-list
        digester.addObjectCreate(CONDITION_ALLOW, ConditionContainer.class);
        // Passes the finished container to setCondition on the object beneath it, declared with
        // the Condition parameter type.
        digester.addSetNext(CONDITION_ALLOW, "setCondition", Condition.class.getName());

        // One ConditionRule instance serves both allow and deny conditions.
        Rule rule = new ConditionRule();
        digester.addRule(CONDITION_ALLOW_CHILDREN, rule);

        // condition of deny action-list
        digester.addObjectCreate(CONDITION_DENY, ConditionContainer.class);
        digester.addSetNext(CONDITION_DENY, "setCondition", Condition.class.getName());

        digester.addRule(CONDITION_DENY_CHILDREN, rule);

        // allow actions, with and without action-list
        rule = ActionRule.newAllowRule();
        digester.addRule(ALLOW_ACTION_LIST_OLD, rule);

        digester.addRule(ALLOW_ACTION_LIST_NEW, rule);

        // deny actions, with and without action-list
        rule = ActionRule.newDenyRule();
        digester.addRule(DENY_ACTION_LIST_OLD, rule);

        digester.addRule(DENY_ACTION_LIST_NEW, rule);

    }
}
