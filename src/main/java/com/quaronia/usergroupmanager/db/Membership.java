/*
 * Immutable triple of user, group and namespace that names one membership; the values are set once
 * in the constructor.
 */
package com.quaronia.usergroupmanager.db;

/**
 * One user in one group of a namespace. The mapper XML reads the fields.
 */
public class Membership {
	private final String userName;
	private final String groupName;
	private final String namespace;

	public Membership(String userName, String groupName, String namespace) {
		this.userName = userName;
		this.groupName = groupName;
		this.namespace = namespace;
	}
}
