/*
 * Carries one login credential between the web service and its clients. It is built from an
 * ef:signature element when a form is described, and filled through setters when a client sends
 * values back.
 */
package com.raldanor.server.webservices;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * One credential asked by a login form (an ef:signature element) and, when sent by a client, its
 * value. The name is the signature id, the description its label.
 */
public class Credentials implements Serializable {

    private String name;
    private String value;
    private String type;
    private String description;

    public Credentials() {
    }

    /**
     * Maps the id attribute to name and the label attribute to description, and copies type. value
     * stays null because the element only describes the field.
     */
    Credentials(final Element signature) {
        setName(signature.getAttribute("id"));
        setDescription(signature.getAttribute("label"));
        setType(signature.getAttribute("type"));
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }
}
