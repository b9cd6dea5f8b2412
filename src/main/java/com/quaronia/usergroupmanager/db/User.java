package com.quaronia.usergroupmanager.db;

import java.util.ArrayList;
import java.util.List;

/**
 * A user of one namespace. The times are as the database writes them and are null until the
 * user is loaded from it.
 */
public class User {
	private final String userName;
	private final String realName;
	private String nameSpace;
	private String creationTime;
	private String lastLoginTime;
	private List<String> groups = new ArrayList<>();

	public User(String userName) {
		this(userName, null);
	}

	public User(String userName, String realName) {
		this.userName = userName;
		this.realName = realName;
	}

	public String getUserName() {
		return userName;
	}

	public String getRealName() {
		return realName;
	}

	public String getNameSpace() {
		return nameSpace;
	}

	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}

	public String getCreationTime() {
		return creationTime;
	}

	public String getLastLoginTime() {
		return lastLoginTime;
	}

	/**
	 * Plain group names, without the namespace.
	 */
	public List<String> getGroups() {
		return groups;
	}

	public void setGroups(List<String> groups) {
		this.groups = groups;
	}

	@Override
	public String toString() {
		return "User (" + userName + ") of namespace (" + nameSpace + ")";
	}
}
