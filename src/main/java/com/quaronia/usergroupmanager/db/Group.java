/*
 * Holds a group's short name, its namespace-qualified full name and the user names of its members;
 * the names are fixed at construction, while the member list can be replaced.
 */
package com.quaronia.usergroupmanager.db;

import java.util.ArrayList;
import java.util.List;

/**
 * A group exists only through the memberships of its users. The full name is
 * <code>namespace:name</code>.
 */
public class Group {
	private final String name;
	private final String fullName;
	private final String namespace;
	private List<String> userNames = new ArrayList<>();

	public Group(String name) {
		// Leaves full name and namespace null, so getFullName returns null for such a group.
		this(name, null, null);
	}

	/**
	 * Used by the mapper XML for groups loaded from the database.
	 */
	Group(String name, String namespace) {
		// Builds the full name by concatenation; for example, name admins in namespace ops gives
		// ops:admins.
		this(name, namespace + ":" + name, namespace);
	}

	public Group(String name, String fullName, String namespace) {
		this.name = name;
		this.fullName = fullName;
		this.namespace = namespace;
	}

	public String getName() {
		return name;
	}

	public String getFullName() {
		return fullName;
	}

	public List<String> getUserNames() {
		return userNames;
	}

	/**
	 * Stores the given list itself, so getUserNames returns that same list and both sides see
	 * later changes.
	 */
	public void setUserNames(List<String> userNames) {
		this.userNames = userNames;
	}
}
