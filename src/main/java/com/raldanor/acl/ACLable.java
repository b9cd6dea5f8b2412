package com.raldanor.acl;

/**
 * Skeleton for a very simple callback to get access to internal ApplyACLInfo instances.
 * 
 */
public interface ACLable
{

    /**
     * Gets the applyACLInfo.
     * 
     * @return an array which possibly contains several ApplyACLInfo items
     */
    ApplyACLInfo[] applyACLInfo();
}
