/*
 * Describes one service from an SDF: agent, authority, id, name, URI, time to live, spooler, and
 * actions, options and metadata by name or iteration. ServiceDefinitionStore keys services by
 * getURI, groups them by getAgentId and clears them by getFile.
 */
package com.raldanor.common.service;

import com.raldanor.acl.ACLable;

import java.io.Serializable;
import java.util.Iterator;

public interface ServiceInfo extends Serializable, ACLable  {

	boolean canLive();

	String getAgentId();

	String getAuthority();

	String getServiceId();

	String getName();

	long TTL();

	String getURI();

	void setSpooler(SpoolerInfo spooler);

	SpoolerInfo getSpooler();

	void add(ActionInfo action);

	ActionInfo getAction(String actionName);

	Iterator<ActionInfo> actions();

	int getActionsSize();

	void add(OptionInfo option);

	void add(MetadataInfo metadata);

	Iterator<OptionInfo> options();

	OptionInfo getOption(String optionName);

	Iterator<MetadataInfo> metadata();

	MetadataInfo getMetadata(String metadataName);

	String getFile();
}
