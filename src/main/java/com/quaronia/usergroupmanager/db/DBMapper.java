/*
 * Each method is bound by name to a statement in the XML, and the @Param names are the
 * placeholders those statements use. Most statements take the namespace, so the rows of different
 * namespaces are kept apart within the same tables.
 */
package com.quaronia.usergroupmanager.db;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * The statements of the user/group store (DBMapper.xml, next to this class on the class path).
 * Their DDL suits Derby and the other ANSI systems; a sub-interface with its own XML replaces the
 * statements that differ for its system.
 */
public interface DBMapper {

	/**
	 * The create, empty and delete statements take no arguments, so they act on whole tables
	 * rather than on one namespace.
	 */
	void createUserTable();

	void createMembershipTable();

	void emptyUserTable();

	void emptyMembershipTable();

	void deleteUserTable();

	void deleteMembershipTable();

	boolean isUser(@Param("userName") String userName, @Param("namespace") String namespace);

	void updateLastLoginTime(@Param("userName") String userName, @Param("namespace") String namespace);

	/**
	 * User and Membership objects are passed whole, and the statements read their properties by
	 * name.
	 */
	void insertUser(User user);

	User loadUser(@Param("userName") String userName, @Param("namespace") String namespace);

	List<User> loadUsers(@Param("namespace") String namespace);

	void modifyUser(@Param("userName") String userName, @Param("realName") String realName,
			@Param("namespace") String namespace);

	/**
	 * The user's memberships go with it.
	 */
	void deleteUser(@Param("userName") String userName, @Param("namespace") String namespace);

	void insertMembership(Membership membership);

	void deleteMembership(Membership membership);

	/**
	 * Removes every group membership of one user, whereas deleteMembership removes a single
	 * user-group pair.
	 */
	void deleteAllMembership(@Param("userName") String userName, @Param("namespace") String namespace);

	List<String> loadGroupNames(@Param("userName") String userName, @Param("namespace") String namespace);

	Group loadGroup(@Param("groupName") String groupName, @Param("namespace") String namespace);

	List<Group> loadGroups(@Param("namespace") String namespace);

	/**
	 * The reverse of loadGroupNames: it returns the member names of one group.
	 */
	List<String> loadUserNames(@Param("groupName") String groupName, @Param("namespace") String namespace);

	List<Group> loadSelectedGroups(@Param("groupNames") List<String> groupNames,
			@Param("namespace") String namespace);

	/**
	 * The groups that every one of the users is in; count is the number of users.
	 */
	List<Group> loadCommonGroups(@Param("namespace") String namespace,
			@Param("userNames") List<String> userNames, @Param("count") int count);
}
