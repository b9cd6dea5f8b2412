/*
 * Acts as an HttpSession that no container manages: one shared instance with a fixed id, a
 * creation time taken when the class is loaded, and attributes in a concurrent map. The setters
 * and removals send the HttpSessionBindingListener events themselves. Invalidate only clears the
 * attributes, so the session stays usable afterwards. The deprecated value methods delegate to the
 * matching attribute methods.
 */
package com.raldanor.common.license;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * The session of the system itself: it holds the licence tokens that no user session holds
 * (the base tokens of old format licenses). One shared instance, with a fixed id, that never
 * expires; binding listeners are notified as a container would.
 */
@SuppressWarnings("deprecation")
public final class SystemHttpSession implements HttpSession {

    private static final SystemHttpSession sharedInstance = new SystemHttpSession();

    private static final String ID = "RaldaNor-System-Session";

    /**
     * Taken once, when the shared instance is built; getLastAccessedTime returns it too, since
     * access is never tracked.
     */
    private final long creationTime = System.currentTimeMillis();

    /**
     * ConcurrentHashMap rejects null values, which is why setAttribute turns a null value into a
     * removal.
     */
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();

    private SystemHttpSession() {
        // Forbids access
    }

    public static SystemHttpSession sharedInstance() {
        return sharedInstance;
    }

    @Override
    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public long getLastAccessedTime() {
        return creationTime;
    }

    /**
     * The system session belongs to no web application.
     */
    @Override
    public ServletContext getServletContext() {
        return null;
    }

    /**
     * The system session never expires: the interval is ignored.
     */
    @Override
    public void setMaxInactiveInterval(int interval) {
        // never expires
    }

    @Override
    public int getMaxInactiveInterval() {
        // A negative interval means the session never times out, in line with
        // setMaxInactiveInterval ignoring its argument.
        return -1;
    }

    @Override
    public javax.servlet.http.HttpSessionContext getSessionContext() {
        return null;
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public Object getValue(String name) {
        return getAttribute(name);
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        // Copies the keys so the enumeration is a snapshot that later changes do not affect.
        return Collections.enumeration(new ArrayList<>(attributes.keySet()));
    }

    @Override
    public String[] getValueNames() {
        return attributes.keySet().toArray(new String[0]);
    }

    @Override
    public void setAttribute(String name, Object value) {
        // A null value removes the attribute, as the servlet API requires, and the map could not
        // store it anyway.
        if (value == null) {
            removeAttribute(name);
            return;
        }
        Object old = attributes.put(name, value);
        // Notifying only when the object changes keeps an object set again under the same name
        // from being bound twice; the new value is bound before the old one is unbound.
        if (value != old && value instanceof HttpSessionBindingListener) {
            ((HttpSessionBindingListener) value).valueBound(new HttpSessionBindingEvent(this, name, value));
        }
        if (value != old && old instanceof HttpSessionBindingListener) {
            ((HttpSessionBindingListener) old).valueUnbound(new HttpSessionBindingEvent(this, name, old));
        }
    }

    @Override
    public void putValue(String name, Object value) {
        setAttribute(name, value);
    }

    @Override
    public void removeAttribute(String name) {
        Object old = attributes.remove(name);
        if (old instanceof HttpSessionBindingListener) {
            ((HttpSessionBindingListener) old).valueUnbound(new HttpSessionBindingEvent(this, name, old));
        }
    }

    @Override
    public void removeValue(String name) {
        removeAttribute(name);
    }

    /**
     * The system session stays valid: invalidating it unbinds its attributes, which releases what
     * they hold.
     */
    @Override
    public void invalidate() {
        // Iterates over a copy of the names because removeAttribute changes the map, and each
        // removal sends the unbound event.
        for (String name : new ArrayList<>(attributes.keySet())) {
            removeAttribute(name);
        }
    }

    @Override
    public boolean isNew() {
        return false;
    }
}
