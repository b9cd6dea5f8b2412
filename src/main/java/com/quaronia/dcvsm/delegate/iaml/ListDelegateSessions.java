/*
 * Runs as a scriptlet. It reads its options and asks a DCVSMIaMLAdapter for either every session
 * of the cluster or just one. It then marshals the resulting list with JAXB into a fresh DOM
 * document, which it returns. An IaMLException from the single lookup becomes an EFErrorException
 * under this scriptlet's result title.
 */
package com.quaronia.dcvsm.delegate.iaml;

import com.ef.EfUtils;
import com.ef.XMLUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.quaronia.dcvsm.AbstractSMScriptlet;
import com.quaronia.dcvsm.Utils;
import com.quaronia.dcvsm.delegate.iaml.classes.DelegateSessionListType;
import com.quaronia.dcvsm.delegate.iaml.classes.ObjectFactory;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.w3c.dom.Document;

/**
 * Answers the <code>ia:delegate-session-list</code> of the DCV Session Manager sessions of a cluster
 * (option <code>cluster</code>), or of one session when <code>delegateSessionId</code> is given,
 * refreshing the metadata of their interactive session spoolers on the way (see {@link DCVSMIaMLAdapter}).
 */
public class ListDelegateSessions extends AbstractSMScriptlet {

    /**
     * This title marks the EFErrorException raised when a single-session lookup fails.
     */
    private static final String RESULT_TITLE = "dcvsm.plugin.list.sessions";

    public ListDelegateSessions(final ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    @Override
    public Document run() throws EFErrorException, JAXBException {
        final String cluster = getRequiredProperty("cluster");
        final String delegateSessionId = getProperty(Utils.DELEGATE_SESSIONID_PARAMETER);
        final IaMLAdapter adapter = new DCVSMIaMLAdapter(raldanor());
        final DelegateSessionListType sessions;
        // When EfUtils finds the id void, the whole cluster is listed; any other value asks for
        // that one session of the cluster.
        if (EfUtils.isVoid(delegateSessionId)) {
            sessions = adapter.getAllDelegateSessions(cluster);
        } else {
            try {
                sessions = adapter.getDelegateSessionInfo(delegateSessionId, cluster);
            } catch (IaMLException e) {
                throw new EFErrorException(RESULT_TITLE, e.getMessage());
            }
        }
        // The JAXBContext is built again on every call. The ObjectFactory wraps the list in its
        // delegate-session-list element, which gives the marshalled root its name; the bare list
        // type has none.
        final Document doc = XMLUtils.emptyDocument();
        JAXBContext.newInstance(ObjectFactory.class).createMarshaller()
                .marshal(new ObjectFactory().createDelegateSessionList(sessions), doc);
        return doc;
    }
}
