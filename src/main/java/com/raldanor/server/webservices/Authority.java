/*
 * Serializable holder for an authority's id, name, description and Credentials array. Its defaults
 * are empty strings and a zero-length array. The login-element constructor sets the description
 * from the title attribute. It builds one Credentials for each ef:signature element found under
 * the login element.
 */
package com.raldanor.server.webservices;

import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Authority implements Serializable {

    private final static String EF_SIGNATURE = "ef:signature";
    private final static String TITLE = "title";

    private String id;
    private String name;
    private String description;
    private Credentials[] credentials = new Credentials[0];

    /**
     * A DOM getAttribute returns an empty string when the attribute is absent, so a login without
     * a title gets description "".
     */
    Authority(final String id, final String name, final Element login) {
	this(id, name);
	// Extract optional description
	setDescription(login.getAttribute(TITLE));

	// Extract credentials
	final NodeList nl = login.getElementsByTagName(EF_SIGNATURE);
	// getElementsByTagName matches descendants at any depth, in document order, not only direct
	// children.
	final int size = nl.getLength();
	if (size > 0) {
	    this.credentials = new Credentials[size];
	    for (int i = 0; i < size; i++) {
		credentials[i] = new Credentials((Element) nl.item(i));
	    }
	} else {
	    this.credentials = new Credentials[0];
	}
	setCredentials(credentials);
    }

    Authority(final String id, final String name) {
	this();
	setId(id);
	setName(name);
    }

    public Authority() {
	this.description = "";
	this.id = "";
	this.name = "";
    }

    /**
     * This returns the internal array itself, so a caller's writes to it change this Authority.
     */
    public Credentials[] getCredentials() {
	return credentials;
    }

    public void setCredentials(final Credentials[] credentials) {
	this.credentials = credentials;
    }

    public String getDescription() {
	return description;
    }

    public void setDescription(final String description) {
	this.description = description;
    }

    public String getId() {
	return id;
    }

    public void setId(final String id) {
	this.id = id;
    }

    public String getName() {
	return name;
    }

    public void setName(final String name) {
	this.name = name;
    }

    /**
     * With zero credentials, any index throws ArrayIndexOutOfBoundsException.
     */
    public Credentials getCredentials(final int i) {
	return this.credentials[i];
    }

    public void setCredentials(final int i, final Credentials value) {
	this.credentials[i] = value;
    }
}
