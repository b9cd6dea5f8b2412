/*
 * Serializable, ACLable contract exposing one metadata attribute name and its value as strings.
 */
package com.raldanor.common.service;

import com.raldanor.acl.ACLable;

import java.io.Serializable;

public interface MetadataInfo
			extends
				Serializable,
				ACLable
{
	//-------------------------------------------------------- Public methods
	
	String attribute();
	String value();

} // End class MetadataInfo
