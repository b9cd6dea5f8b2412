package com.raldanor.acl;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.List;

/**
 * Responsible of evaluating a single ACL selector.
 * 
 */
abstract class ACLSelector
{
    /**
     * Attribute and element names shared by selector implementations.
     */
    static final String ID = "id"; //$NON-NLS-1$
    
    /**
     * Includes the "ef:" prefix, so it names the prefixed element as written in the file.
     */
    static final String ACL = "ef:acl"; //$NON-NLS-1$

    /**
     * getter for logging.
     * 
     * @return the log
     */
    final Log getLog()
    {
        return LogFactory.getLog(getClass());
    }

    /**
     * Selects the IDs of the ACLs matching the given pattern.
     * 
     * @param pattern
     *            the selection pattern
     * @return the list of ACL IDs
     */
    abstract List<String> select(String pattern);

}
