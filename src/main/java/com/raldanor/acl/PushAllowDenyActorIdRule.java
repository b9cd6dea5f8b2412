package com.raldanor.acl;

import com.raldanor.common.utils.Utils;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.Rule;
import org.xml.sax.Attributes;

/**
 * Checks an allow/deny actor id and pushes it on the digester parameter stack while its element is
 * open.
 */
class PushAllowDenyActorIdRule extends Rule {

    public void begin(String namespace, String name, Attributes attributes) throws Exception {

        final String actorId = attributes.getValue("id");

        final ACL acl = findACL(digester);
        if (Utils.isVoid(actorId)) {
            acl.addError("Invalid null actor id.");
        }else if (isParamReference(actorId) && (!acl.hasParameter(actorId))) {
            acl.addError("There is no parameter for parameter reference (" + actorId + ")");
        }

        // Push the actor id to be used by the underlying Rules
        digester.pushParams(actorId);
    }

    /**
     * @param actorId
     * @return True if the id is a parameter reference
     */
    private boolean isParamReference(final String actorId) {
        if (actorId != null && actorId.startsWith("@")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The id was pushed in begin even when invalid, so this pop always stays balanced.
     */
    public void end(String namespace, String name) throws Exception {
        // Remove previous actor id
        digester.popParams();
    }

    /**
     * Find the ACL object in the digester's Object stack
     * 
     * @param digester
     * @return
     */
    private ACL findACL(Digester digester) {
        ACL acl = null;
        // Index 0 is the stack top, so the nearest enclosing ACL wins.
        for (int i = 0; acl == null && i < digester.getCount(); ++i) {
            final Object object = digester.peek(i);
            if (object instanceof ACL) {
                acl = (ACL) object;
            }
        }
        return acl;
    }

    /** Render a printable version of this Rule. */
    @Override
    public String toString() {
        return "PushAllowDenyActorIdRule";
    }

}
