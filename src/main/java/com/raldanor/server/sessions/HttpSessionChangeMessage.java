/*
 * Immutable bus message that reports an HTTP session as created or destroyed. Callers build it
 * through the two factory methods, which fix the change type, and receivers read the type and
 * session back through the getters.
 */
package com.raldanor.server.sessions;

import com.raldanor.common.messagebus.Message;

import javax.servlet.http.HttpSession;

@SuppressWarnings("rawtypes")
public final class HttpSessionChangeMessage extends Message
{
    public enum ChangeType {
        CREATED, DESTROYED
    }

    final HttpSession session;
    final ChangeType changeType;

    /**
     * Rejects a null session with IllegalArgumentException. The change type is not checked here,
     * but both factories pass a non-null constant.
     */
    private HttpSessionChangeMessage(ChangeType changeType, HttpSession session)
    {
        if ( session == null )
            throw new IllegalArgumentException("Null session");

        this.changeType = changeType;
        this.session = session;
    }

    public static HttpSessionChangeMessage newCreateMessage(HttpSession session)
    {
        return new HttpSessionChangeMessage(
                                            HttpSessionChangeMessage.ChangeType.CREATED,
                                            session);
    }

    public static HttpSessionChangeMessage newDestroyMessage(
                                                             HttpSession session)
    {
        return new HttpSessionChangeMessage(HttpSessionChangeMessage.ChangeType.DESTROYED, session);
    }

    public ChangeType getChangeType()
    {
        return changeType;
    }

    public HttpSession getSession()
    {
        return session;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Appends the change type and the session's own toString to the base message text.
        return  super.toString() + ": type (" + changeType + "), "
                + "session (" + session + ")";
    }
}
