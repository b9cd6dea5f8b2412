/*
 * Servlet session listener that turns each container session event into an
 * HttpSessionChangeMessage and dispatches it on the message bus. Bus subscribers thereby learn
 * when sessions are created and destroyed.
 */
package com.raldanor.server.sessions;

import com.raldanor.common.messagebus.MessageBus;
import com.raldanor.common.utils.Utils;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class HttpSessionMessageDispatcher implements HttpSessionListener {

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.servlet.http.HttpSessionListener#sessionCreated(javax.servlet.
     * http.HttpSessionEvent)
     */
    @Override
    public void sessionCreated(final HttpSessionEvent evt) {
        bus()
                .dispatch(HttpSessionChangeMessage
                        .newCreateMessage(evt.getSession()));
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.servlet.http.HttpSessionListener#sessionDestroyed(javax.servlet.
     * http.HttpSessionEvent)
     */
    @Override
    public void sessionDestroyed(final HttpSessionEvent evt) {
        bus()
                .dispatch(HttpSessionChangeMessage
                        .newDestroyMessage(evt.getSession()));
    }

    /**
     * Looks the bus up through Utils.locate on every event rather than holding a reference, so
     * nothing is cached between events.
     */
    private MessageBus bus() {
        return Utils.locate(MessageBus.class);
    }
}
