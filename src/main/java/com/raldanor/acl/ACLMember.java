package com.raldanor.acl;

import com.raldanor.common.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A single entry of a generic container of a sequence of Actors.
 */
class ACLMember extends AbstractActor
{

    /**
     * XML attribute.
     */
    static final String MEMBER_TYPE_ACL_ACTOR = "acl-actor";
    /**
     * XML attribute.
     */
    static final String MEMBER_TYPE_USER = "efuser";
    private final String type;
    /**
     * Kept so isComposite can compare the raw ID with its expansion.
     */
    private String expandedID; // set by setId()
    private final boolean isActor;

    /**
     * Only intialises the type attribute.
     * 
     * @param type
     *            type
     */
    ACLMember(final String type)
    {
        this.type = type;
        // Only "acl-actor" members refer to another actor; every other type, "efuser" included, is
        // a literal ID or a list of IDs.
        isActor = MEMBER_TYPE_ACL_ACTOR.equals(type);
        if (getLog().isDebugEnabled())
        {
            getLog().debug("type (" + type + ")"); //$NON-NLS-1$//$NON-NLS-2$
        }
    }

    /**
     * Override to adjust private properties.
     *
     * @param id            the id to set
     * @see com.raldanor.acl.AbstractActor#setId(java.lang.String)
     */
    @Override
    public void setId(String id)
    {
        if (id == null)
        {
            throw new IllegalArgumentException("Can not use NULL id");
        }
        // Null is rejected before the expansion is computed, so isComposite never compares against
        // a null expandedID once an ID is set.
        this.expandedID = Utils.expand(id);
        super.setId(id);
    }

    /**
     * Tells whether the id expands to something different from itself.
     * 
     * @return true, if is composite
     */
    private boolean isComposite()
    {
        // Composite when expansion changes the text, for example a variable that expands to "a,b".
        return !id().equals(expandedID);
    }

    /**
     * We need to support both embedded ACL ID lists (comma/space separated) and
     * plain references to ACL already with an actual id
     * 
     */
    @Override
    Collection<ACLMember> members()
    {
        // Stays null, not empty, for an unresolved actor reference and for a plain ID that does
        // not expand.
        Collection<ACLMember> members = null;

        if (isActor)
        {
            // Retrieve a reference to the actor provider
            final ActorProvider provider = getActorProvider();

            // Retrieve the referenced actor
            final ACLActor actor = provider.getActor(id());

            // If the referenced actor exists...
            if (actor != null)
            {
                // ...return the referenced actor members
                members = actor.members();
            }
        }
        else
            if (isComposite())
            {

                // Tokens split on commas, semicolons and whitespace with empty tokens skipped: "a,
                // b;c" yields three members, each of this member's type.
                final List<ACLMember> myMembers = new ArrayList<ACLMember>();

                // prepare a StringTokenizer for the comma/space-separated list
                final StringTokenizer st = new StringTokenizer(Utils.expand(id()), ",; \t\n\r\f"); //$NON-NLS-1$

                if (getLog().isDebugEnabled())
                {
                    getLog().debug("contains (" + st.countTokens() + ") ids"); //$NON-NLS-1$//$NON-NLS-2$
                }

                while (st.hasMoreTokens())
                {
                    final String id = st.nextToken();
                    final ACLMember member = new ACLMember(type);
                    member.setId(id);
                    if (getLog().isDebugEnabled())
                    {
                        getLog().debug("adding contained member (" + member + ")"); //$NON-NLS-1$//$NON-NLS-2$
                    }
                    myMembers.add(member);
                }

                members = myMembers;
            }

        return members;
    }

    /**
     * @return the actor provider
     */
    ActorProvider getActorProvider()
    {
        // Looked up on every call, so references resolve against the current database.
        return Utils.locate(AuthorizationManager.class).getDatabase();
    }

    /**
     * Shows a (likely) meaningful representation of the member.
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return "ACLMember[" + id() + "]";
    }

    /**
     * Appends the XML description of this member.
     * 
     * @param aclActor
     *            the acl actor
     */
    void appendXmlTo(Element aclActor)
    {
        if (aclActor != null)
        {
            final Document document = aclActor.getOwnerDocument();
            final Element aclMember = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:acl-member");
            aclMember.setAttribute("type", type);
            // Shows the expanded ID, not the raw one.
            aclMember.appendChild(document.createTextNode(Utils.expand(id())));
            aclActor.appendChild(aclMember);
        }
    }
}
