package com.raldanor.acl;

/**
 * Responsible of getting ACLs.
 * 
 */
interface ACLProvider
{

    /**
     * Gets the ACL with the given ID.
     * 
     * @param id
     *            the ACL ID
     * @return the ACL
     */
    ACL getACL(String id);
}
