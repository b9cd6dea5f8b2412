/*
 * Declares two lookups that return the same list type: one for a whole cluster and one for a
 * single session.
 */
package com.quaronia.dcvsm.delegate.iaml;

import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.quaronia.dcvsm.delegate.iaml.classes.DelegateSessionListType;

/**
 * Gives the delegate sessions of a cluster as IaML.
 */
public interface IaMLAdapter {

    DelegateSessionListType getAllDelegateSessions(String clusterId) throws EFErrorException;

    /**
     * Only this lookup can also raise IaMLException.
     */
    DelegateSessionListType getDelegateSessionInfo(String delegateSessionId, String clusterId) throws IaMLException, EFErrorException;
}
