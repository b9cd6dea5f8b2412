/*
 * Serializable, ACLable contract describing a service option: name, type, default value, file and
 * endpoint settings, label, pattern, vroot and validation.
 */
package com.raldanor.common.service;

import com.raldanor.acl.ACLable;

import java.io.Serializable;

public interface OptionInfo
			extends
				Serializable,
				ACLable
{
	//-------------------------------------------------------- Public methods
	
	String name();
	String type();
	String defaultValue();

	String filename();
	boolean isTextfile();

	boolean isDisabled();

	boolean stripPrefix();

	String getEndPointUri();
	String getEndPointSdf();

	String label();

	/**
	 * Validation is given the option's content together with a user.
	 */
	void validate(String objContent, String user);
	String pattern();
	String vroot();

} // End class OptionInfo
