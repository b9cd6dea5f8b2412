/*
 * A serializable bean describing one service action. It is filled either through its setters or
 * from an ef:action DOM element.
 */
package com.raldanor.server.webservices;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * An action of a service (an ef:action element), by the id a client passes to runServiceAction
 * and its label.
 */
public class Action implements Serializable {

    private String id;
    private String label;

    public Action() {
    }

    /**
     * Package-private. Element.getAttribute returns an empty string for an absent attribute, so id
     * and label are never null when built this way.
     */
    Action(final Element action) {
        setId(action.getAttribute("id"));
        setLabel(action.getAttribute("label"));
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(final String label) {
        this.label = label;
    }
}
