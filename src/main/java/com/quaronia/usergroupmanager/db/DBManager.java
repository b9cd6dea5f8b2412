/*
 * Manages the users, groups and memberships of one namespace in a relational database through
 * MyBatis, and reports which groups changed to an event bus. A subclass supplies the mapper
 * interface. Every public method opens its own SqlSession from the shared factory, gets that
 * mapper, runs statements scoped by the namespace field, and closes the session in a finally
 * block. Write methods collect the names of affected groups and commit. After closing the session
 * they push one updated-groups event when that set is non-empty. tryInitDBSchema checks for tables
 * with the UGM prefix and creates them when none exist, and the all-users group is built from the
 * user list whenever it is read.
 */
package com.quaronia.usergroupmanager.db;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.quaronia.usergroupmanager.EventBus;
import com.quaronia.usergroupmanager.UserGroupEvent;
import com.quaronia.usergroupmanager.VoidEventBus;
import com.quaronia.usergroupmanager.db.exceptions.DBException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public abstract class DBManager {
	/**
	 * Maps the SQL state of the last SQLException in a chain to the short text used in DBException
	 * messages; states not listed get a fallback text in unwrapPersistenceException. It is filled
	 * by an instance initializer of an anonymous HashMap subclass, which is why it carries a
	 * serialVersionUID.
	 */
	private static final HashMap<String, String> SQLERRORS = new HashMap<String, String>() {
		private static final long serialVersionUID = 6550372232145825278L;
		{
			put("23000", "already present");
			put("23505", "already present");
			put("23513", "cannot be empty");
		}
	};

	/**
	 * Number of times tryInitDBSchema calls initDBSchema before giving up.
	 */
	private static final int CONNECTION_ATTEMPTS_DBMS = 2;
	/**
	 * Pause in milliseconds after each failed attempt, the last one included, so two failures cost
	 * about 6000 ms before the DBException is thrown.
	 */
	private static final int SLEEP_CONNECTION_ATTEMPTS_DBMS = 3000;
	/**
	 * LIKE pattern for DatabaseMetaData.getTables, where % matches any run and _ any single
	 * character, so any table named UGM plus at least one more character counts as an existing
	 * schema.
	 */
	private static final String TABLES_NAME_PATTERN = "UGM_%";
	/**
	 * Name of the pseudo group holding every user of the namespace; read methods build it from the
	 * user list, and adding or removing a user reports it as updated.
	 */
	private static final String SUPER_GROUP_NAME = "all-users";

	/**
	 * Passed to every mapper call, so all reads and writes of this manager see only rows of this
	 * namespace.
	 */
	private final String namespace;
	/**
	 * Shared factory; each operation opens and closes its own session, so no session outlives a
	 * call.
	 */
	private final SqlSessionFactory sessionFactory;
	/**
	 * Source of the connection URL, the create-database URL and the credentials, used only by
	 * schema initialization.
	 */
	private final DBDatasource dbDatasource;
	/**
	 * Receiver of updated-groups events, replaceable through setEventBus.
	 */
	private EventBus eventBus = new VoidEventBus();

	protected DBManager(String namespace, SqlSessionFactory sessionFactory,
			DBDatasource dbDataSource) {
		this.namespace = namespace;
		this.sessionFactory = sessionFactory;
		this.dbDatasource = dbDataSource;
	}

	/**
	 * Mapper interface supplied by the subclass; every operation binds it to its session with
	 * getMapper to run the SQL.
	 */
	protected abstract Class<? extends DBMapper> getMapperClass();

	/**
	 * Retries schema initialization, treating any exception, DBException included, as a failed
	 * attempt. Trace with two attempts: attempt 1 fails, sleep 3 s, attempt 2 fails, sleep 3 s,
	 * then DBException. An InterruptedException from the sleep goes straight to the caller and
	 * ends the retries.
	 */
	void tryInitDBSchema() throws DBException, InterruptedException {
		for (int counter = 0; counter < CONNECTION_ATTEMPTS_DBMS; counter++) {
			try {
				initDBSchema();
				return;
			} catch (Exception exc) {
				getLog().warn(
						"Connection to DB failed. Attempt number ("
								+ (counter + 1) + ")");

				Thread.sleep(SLEEP_CONNECTION_ATTEMPTS_DBMS);
			}
		}

		throw new DBException("Failed to connect to DB after "
				+ CONNECTION_ATTEMPTS_DBMS + " attempts");
	}

	/**
	 * Opens a plain JDBC connection only to look for existing tables, closes it, then creates the
	 * tables through MyBatis when none were found. A SQLException while connecting or reading
	 * metadata becomes a DBException.
	 */
	private void initDBSchema() throws SQLException, DBException {

		boolean hasTables = false;
		Connection connection = null;
		String url = dbDatasource.getConnectionUrl();
		String username = dbDatasource.getUsername();
		String password = dbDatasource.getPassword();

		try {
			getLog().info(
					String.format(
							"Init DBMS schema, connecting to URL (%s) with user (%s)",
							url, username));
			connection = getDBConnection(url, username, password);
			hasTables = hasTables(connection);
		} catch (SQLException e) {
			getLog().error("Connection to Database URL (" + url + ") failed");
			throw new DBException("Connection to Database URL (" + url
					+ ") failed");
		} finally {
			// Stays null when both connection URLs failed, so there is nothing to close.
			if (connection != null)
				connection.close();
		}

		// Reaching this point means the metadata lookup ran, so false really means no matching
		// table rather than a connection error.
		if (!hasTables) {
			getLog().warn(
					"Database (" + url
							+ ") exists but has no tables, trying to create the Database tables");
			createTables();
		}

		getLog().info("Database (" + url + ") and its tables exist");
	}

	/**
	 * Tries the normal URL first, and on failure connects once to the create-database URL from the
	 * datasource. A failure there too propagates as SQLException, which initDBSchema turns into a
	 * DBException.
	 */
	private Connection getDBConnection(String url, String username,
			String password) throws SQLException {
		Connection connection;
		try {
			connection = DriverManager.getConnection(url, username, password);
		} catch (SQLException e) {
			String createUrl = dbDatasource.getCreateDatabaseUrl();
			getLog().warn(
					"Connection to Database URL (" + url
							+ ") failed, trying to create the Database using url ("
							+ createUrl + ")");
			connection = DriverManager.getConnection(createUrl, username,
					password);
		}
		return connection;
	}

	/**
	 * Checks the prefix as written and then in lower case, so databases that store unquoted names
	 * in lower case are also detected. Only whether each result set has a first row matters.
	 */
	private boolean hasTables(Connection connection) throws SQLException {
		boolean hasTables = connection
				.getMetaData()
				.getTables(null, null, TABLES_NAME_PATTERN,
						new String[] { "TABLE" }).next();
		if (!hasTables)
			hasTables = connection
					.getMetaData()
					.getTables(null, null,
							TABLES_NAME_PATTERN.toLowerCase(),
							new String[] { "TABLE" }).next();
		return hasTables;
	}

	/**
	 * Creates the user table before the membership table in one session and commits both together;
	 * any failure is logged with its stack trace and rethrown as DBException, and the session is
	 * always closed.
	 */
	private void createTables() throws DBException {
		SqlSession session = sessionFactory.openSession();
		try {
			getLog().info("Creating User Group Manager DB Tables");
			DBMapper dbMapper = session.getMapper(getMapperClass());
			dbMapper.createUserTable();
			dbMapper.createMembershipTable();
			session.commit();
		} catch (Exception exc) {
			getLog().error("Error creating tables for User Group Manager DB",
					exc);
			throw new DBException(
					"Error creating tables for User Group Manager DB");
		} finally {
			session.close();
		}
	}

	/**
	 * Clears the user table and then the membership table in one committed session, with the same
	 * error handling as createTables.
	 */
	private void emptyTables() throws DBException {
		SqlSession session = sessionFactory.openSession();
		try {
			getLog().info("Emptying User Group Manager DB Tables");
			DBMapper dbMapper = session.getMapper(getMapperClass());
			dbMapper.emptyUserTable();
			dbMapper.emptyMembershipTable();
			session.commit();
		} catch (Exception exc) {
			getLog().error("Error creating tables for User Group Manager DB",
					exc);
			throw new DBException(
					"Error creating tables for User Group Manager DB");
		} finally {
			session.close();
		}
	}

	/**
	 * Drops the user table and then the membership table in one committed session, with the same
	 * error handling as createTables.
	 */
	private void deleteTables() throws DBException {
		SqlSession session = sessionFactory.openSession();
		try {
			getLog().info("Deleting User Group Manager DB Tables");
			DBMapper dbMapper = session.getMapper(getMapperClass());
			dbMapper.deleteUserTable();
			dbMapper.deleteMembershipTable();
			session.commit();
		} catch (Exception exc) {
			getLog().error("Error creating tables for User Group Manager DB",
					exc);
			throw new DBException(
					"Error creating tables for User Group Manager DB");
		} finally {
			session.close();
		}
	}

	/**
	 * Records a login. An unknown user is inserted and given a last-login time, while a known user
	 * only has its time updated. Memberships are then replaced when groupOverwrite is set, or
	 * added otherwise. Everything commits together.
	 */
	public void loginUser(String userName, String realName,
			List<String> groupNameList, boolean groupOverwrite)
			throws DBException {
		SqlSession session = sessionFactory.openSession();
		Set<String> updatedGroups = new HashSet<>();
		boolean somethingCommitted = false;

		try {
			getLog().info(
					"Logging in user (" + userName + ") into namespace ("
							+ namespace + ")");
			DBMapper dbMapper = session.getMapper(getMapperClass());
			if (dbMapper.isUser(userName, namespace))
				dbMapper.updateLastLoginTime(userName, namespace);
			else {
				User user;
				// A blank or null real name falls back to the single-argument User constructor.
				if (StringUtils.isNotBlank(realName))
					user = new User(userName, realName);
				else
					user = new User(userName);
				user.setNameSpace(namespace);
				dbMapper.insertUser(user);
				// A new user changes the members of the all-users pseudo group, so that group is
				// reported even when no real group changes.
				updatedGroups.add(SUPER_GROUP_NAME);
				dbMapper.updateLastLoginTime(userName, namespace);
			}
			if (groupOverwrite) {
				// The old names are read before every membership is deleted, so the event can list
				// the difference afterwards.
				List<String> oldGroupNameList = dbMapper.loadGroupNames(
						userName, namespace);
				dbMapper.deleteAllMembership(userName, namespace);
				for (String groupName : groupNameList)
					if (StringUtils.isNotBlank(groupName))
						try {
							Group group = new Group(groupName);
							Membership membership = new Membership(userName,
									group.getName(), namespace);
							dbMapper.insertMembership(membership);
						} catch (PersistenceException pe) {
							getLog().warn(
									"Failed setting (" + userName
											+ ") to Groups (" + namespace + ":"
											+ groupName + "): "
											+ unwrapPersistenceException(pe));
						}
				// The reported groups are the symmetric difference of the old and new names.
				// Example: old {dev, ops} and new {ops, qa} give the union {dev, ops, qa} minus
				// the intersection {ops}, which leaves {dev, qa}. ImmutableSet.copyOf rejects null
				// elements.
				Set<String> oldGroupNameSet = ImmutableSet
						.copyOf(oldGroupNameList);
				Set<String> groupNameSet = ImmutableSet.copyOf(groupNameList);
				updatedGroups.addAll(Sets.union(oldGroupNameSet, groupNameSet));
				updatedGroups.removeAll(Sets.intersection(oldGroupNameSet,
						groupNameSet));
			} else {
				// Add mode: a failing insert is taken as an existing membership and logged at
				// debug level, and only groups actually inserted are reported.
				for (String groupName : groupNameList) {
					if (StringUtils.isNotBlank(groupName))
						try {
							Group group = new Group(groupName);
							Membership membership = new Membership(userName,
									group.getName(), namespace);
							dbMapper.insertMembership(membership);
							updatedGroups.add(group.getName());
						} catch (PersistenceException pe) {
							getLog().debug(
									"User (" + userName
											+ ") already in the group ("
											+ groupName + ")");
						}
				}
			}
			// The flag is set only after commit returns, so a failed commit never leads to an
			// event.
			session.commit();
			if (!updatedGroups.isEmpty())
				somethingCommitted = true;
		} catch (PersistenceException exc) {
			throw new DBException("Error logging in " + userName + ": "
					+ unwrapPersistenceException(exc));
		} catch (Exception exc) {
			getLog().error("Error logging in (" + userName + ")", exc);
			throw new DBException("Error logging in " + userName + ": "
					+ exc.getMessage(), exc);
		} finally {
			// The session is closed before listeners are notified; this runs on success and
			// failure, guarded by the flag.
			session.close();
			if (somethingCommitted)
				notifyGroupEvent(updatedGroups);
		}
	}

	/**
	 * A user counts as granted when it exists in this namespace; nothing else is checked.
	 */
	public boolean isUserGranted(String userName) throws DBException {
		SqlSession session = sessionFactory.openSession();
		try {
			DBMapper dbMapper = session.getMapper(getMapperClass());
			return dbMapper.isUser(userName, namespace);
		} catch (PersistenceException exc) {
			throw new DBException("Error checking grant for User ("
					+ userName + "): " + unwrapPersistenceException(exc));
		} catch (Exception exc) {
			getLog().error(
					"Error checking grant for User (" + userName + "): "
							+ exc.getMessage());
			throw new DBException("Error checking grant for User (" + userName
					+ "): " + exc.getMessage());
		} finally {
			session.close();
		}
	}

	/**
	 * Inserts one user and its memberships in a single transaction, and any failure skips the
	 * commit, so none of that user's rows are committed. Group names are trimmed and blank ones
	 * skipped.
	 */
	public void addUser(User user) throws DBException {
		SqlSession session = sessionFactory.openSession();
		Set<String> updatedGroups = new HashSet<>();
		boolean somethingCommitted = false;
		try {
			DBMapper dbMapper = session.getMapper(getMapperClass());
			// Overwrites any namespace already set on the User object with this manager's
			// namespace.
			user.setNameSpace(namespace);
			getLog().info("Adding " + user);
			dbMapper.insertUser(user);
			updatedGroups.add(SUPER_GROUP_NAME);
			for (String groupname : user.getGroups())
				if (StringUtils.isNotBlank(groupname)) {
					Group group = new Group(groupname.trim());
					Membership membership = new Membership(user.getUserName()
							.trim(), group.getName(), user.getNameSpace());
					dbMapper.insertMembership(membership);
					updatedGroups.add(group.getName());
				}
			session.commit();
			if (!updatedGroups.isEmpty())
				somethingCommitted = true;
		} catch (PersistenceException exc) {
			throw new DBException("Error adding " + user + ": "
					+ unwrapPersistenceException(exc));
		} catch (Exception exc) {
			getLog().error("Error adding " + user + ": " + exc.getMessage());
			throw new DBException("Error adding " + user + ": "
					+ exc.getMessage());
		} finally {
			session.close();
			if (somethingCommitted)
				notifyGroupEvent(updatedGroups);
		}

	}

	/**
	 * Adds users one at a time, each with its own commit. A PersistenceException rolls back only
	 * that user, marks it failed and lets the loop continue. Example: alice and bob succeed and
	 * carol fails, so alice and bob stay committed, their groups are still reported, and the
	 * DBException names carol out of 3.
	 */
	public void addUsers(List<User> users) throws DBException {
		SqlSession session = sessionFactory.openSession();
		Set<String> correct = new HashSet<>();
		Set<String> failed = new HashSet<>();
		Set<String> updatedGroups = new HashSet<>();
		boolean somethingCommitted = false;
		try {
			DBMapper dbMapper = session.getMapper(getMapperClass());
			for (User user : users) {
				try {
					user.setNameSpace(namespace);
					getLog().info("Adding " + user);
					// Collected per user and merged into updatedGroups only after that user's
					// commit, so a rolled-back user adds nothing to the event.
					Set<String> userGroups = new HashSet<>();
					dbMapper.insertUser(user);
					userGroups.add(SUPER_GROUP_NAME);
					for (String groupname : user.getGroups())
						if (StringUtils.isNotBlank(groupname)) {
							Group group = new Group(groupname.trim());
							Membership membership = new Membership(user
									.getUserName().trim(), group.getName(),
									user.getNameSpace());
							dbMapper.insertMembership(membership);
							userGroups.add(group.getName());
						}
					session.commit();
					updatedGroups.addAll(userGroups);
					correct.add(user.getUserName());
					if (!updatedGroups.isEmpty())
						somethingCommitted = true;
				} catch (PersistenceException pe) {
					// Discards this user's partial insert without touching users committed
					// earlier.
					session.rollback();
					getLog().error(
							"Error adding " + user + ": "
									+ unwrapPersistenceException(pe));
					failed.add(user.getUserName());
				}
			}
			int total = correct.size() + failed.size();
			if (!failed.isEmpty())
				throw new DBException("Failed addings Users ("
						+ StringUtils.join(failed, ", ") + ") out of (" + total
						+ "). Please check the user-group-manager-core.log file.");
		} catch (Exception exc) {
			// A DBException raised above is passed on unchanged instead of being wrapped again by
			// the generic handler.
			if (exc instanceof DBException)
				throw exc;
			getLog().error("Error adding Users: " + exc.getMessage());
			throw new DBException("Error adding Users: " + exc.getMessage());
		} finally {
			session.close();
			if (somethingCommitted)
				notifyGroupEvent(updatedGroups);
		}
	}

	/**
	 * For each existing user, inserts a membership for every non-blank, trimmed group name and
	 * commits after that user. A failing insert, such as an existing membership, is logged and
	 * skipped. Unknown users are collected and reported together in one DBException after the
	 * loop.
	 */
	public void addUsersToGroups(List<String> userNames, List<String> groupNames)
			throws DBException {
		SqlSession session = sessionFactory.openSession();
		Set<String> correct = new HashSet<>();
		Set<String> failed = new HashSet<>();
		Set<String> updatedGroups = new HashSet<>();
		boolean somethingCommitted = false;
		try {
			getLog().info(
					"Adding Users (" + StringUtils.join(userNames, ", ")
							+ ") to Groups (" + StringUtils.join(groupNames, ", ")
							+ ")");
			DBMapper dbMapper = session.getMapper(getMapperClass());
			for (String userName : userNames) {
				if (dbMapper.isUser(userName, namespace)) {
					correct.add(userName);
					for (String groupname : groupNames)
						if (StringUtils.isNotBlank(groupname))
							try {
								Group group = new Group(groupname.trim());
								Membership membership = new Membership(
										userName, group.getName(), namespace);
								dbMapper.insertMembership(membership);
								updatedGroups.add(group.getName());
							} catch (PersistenceException pe) {
								getLog().warn(
										"Failed adding (" + userName
												+ ") to Groups (" + namespace
												+ ":" + groupname + "): "
												+ unwrapPersistenceException(pe));
							}
				} else {
					getLog().error("User (" + userName + ") is not a valid User");
					failed.add(userName);
				}
				// Committing per user keeps the work of earlier users even when a later step
				// throws.
				session.commit();
				// Set after every user, even when no group was inserted; notifyGroupEvent ignores
				// an empty set.
				somethingCommitted = true;
			}
			int total = correct.size() + failed.size();
			if (!failed.isEmpty())
				throw new DBException("Failed processing Users ("
						+ StringUtils.join(failed, ", ") + ") out of (" + total
						+ "): not valid Users");
		} catch (Exception exc) {
			if (exc instanceof DBException)
				throw exc;
			getLog().error(
					"Error adding Users (" + StringUtils.join(userNames, ", ")
							+ ") to Groups (" + StringUtils.join(groupNames, ", ")
							+ "): " + exc.getMessage());
			throw new DBException("Error adding Users ("
					+ StringUtils.join(userNames, ", ") + ") to Groups ("
					+ StringUtils.join(groupNames, ", ") + "): "
					+ exc.getMessage());
		} finally {
			session.close();
			if (somethingCommitted)
				notifyGroupEvent(updatedGroups);
		}
	}

	public void setUsersToGroups(List<String> userNames, List<String> groupNames)
			throws DBException {

	}

	/**
	 * Returns the group with its member names, or null when it is not stored in the namespace. The
	 * all-users name never reaches the mapper. It is built from every user of the namespace, with
	 * namespace + ":all-users" as the second constructor argument. A null name fails on equals and
	 * surfaces as DBException.
	 */
	public Group getGroup(String groupName) throws DBException {
		SqlSession session = sessionFactory.openSession();
		Group group;
		try {
			DBMapper dbMapper = session.getMapper(getMapperClass());
			if (groupName.equals(SUPER_GROUP_NAME)) {
				group = new Group(SUPER_GROUP_NAME, namespace + ":"
						+ SUPER_GROUP_NAME, namespace);
				List<User> users = dbMapper.loadUsers(namespace);
				List<String> userNames = new ArrayList<>();
				for (User user : users)
					userNames.add(user.getUserName());
				group.setUserNames(userNames);
			} else {
				group = dbMapper.loadGroup(groupName, namespace);
				if (group != null) {
					List<String> userNames = dbMapper.loadUserNames(
							group.getName(), namespace);
					group.setUserNames(userNames);
				}
			}
		} catch (Exception exc) {
			getLog().error(
					"Error loading Group (" + groupName + "): "
							+ exc.getMessage());
			throw new DBException("Error loading Group (" + groupName + "): "
					+ exc.getMessage());
		} finally {
			session.close();
		}
		return group;
	}

	/**
	 * Returns the requested groups with their members. Null or empty input returns an empty list
	 * without opening a session. When all-users is requested it is built first and placed at the
	 * front of the result.
	 */
	public List<Group> getGroups(Collection<String> groupNames) throws DBException {
		List<Group> groups = new ArrayList<>();
		if (groupNames != null && groupNames.size() > 0) {
			SqlSession session = sessionFactory.openSession();
			try {
				DBMapper dbMapper = session.getMapper(getMapperClass());
				// Copied so that removing all-users leaves the caller's collection untouched, even
				// when that collection is unmodifiable.
				List<String> newGroupNames = new ArrayList<>(groupNames);
				if (newGroupNames.contains(SUPER_GROUP_NAME)) {
					Group group = new Group(SUPER_GROUP_NAME, namespace + ":"
							+ SUPER_GROUP_NAME, namespace);
					List<User> users = dbMapper.loadUsers(namespace);
					List<String> userNames = new ArrayList<>();
					for (User user : users)
						userNames.add(user.getUserName());
					group.setUserNames(userNames);
					groups.add(group);
					newGroupNames.remove(SUPER_GROUP_NAME);
				}
				if (newGroupNames.size() > 0) {
					groups.addAll(dbMapper.loadSelectedGroups(newGroupNames,
							namespace));
					// Skips the pseudo group, whose members are already set, and any null entries.
					for (Group group : groups)
						if (group != null && !group.getName().equals(SUPER_GROUP_NAME)) {
							List<String> userNames = dbMapper.loadUserNames(
									group.getName(), namespace);
							group.setUserNames(userNames);
						}
				}

			} catch (Exception exc) {
				getLog().error(
						"Error loading Groups ("
								+ StringUtils.join(groupNames, ", ") + "): "
								+ exc.getMessage());
				throw new DBException("Error loading Groups ("
						+ StringUtils.join(groupNames, ", ") + "): "
						+ exc.getMessage());
			} finally {
				session.close();
			}
		}
		return groups;
	}

	/**
	 * Returns the user with its group names, or null when it does not exist in the namespace.
	 */
	public User getUser(String userName) throws DBException {
		SqlSession session = sessionFactory.openSession();
		User user;
		try {
			DBMapper dbMapper = session.getMapper(getMapperClass());
			user = dbMapper.loadUser(userName, namespace);
			if (user != null) {
				List<String> groupNames = dbMapper.loadGroupNames(
						user.getUserName(), namespace);
				user.setGroups(groupNames);
			}
		} catch (Exception exc) {
			getLog().error(
					"Error loading User (" + userName + "): " + exc.getMessage());
			throw new DBException("Error loading User (" + userName + "): "
					+ exc.getMessage());
		} finally {
			session.close();
		}
		return user;
	}

	/**
	 * Returns every stored group with its members and then appends the all-users pseudo group
	 * last, so the result always holds at least that group.
	 */
	public List<Group> listGroups() throws DBException {
		List<Group> groups = new ArrayList<>();
		SqlSession session = sessionFactory.openSession();
		try {
			DBMapper dbMapper = session.getMapper(getMapperClass());
			// The mapper's list replaces the empty one and is appended to below, so it must be
			// mutable.
			groups = dbMapper.loadGroups(namespace);
			for (Group group : groups) {
				List<String> userNames = dbMapper.loadUserNames(group.getName(),
						namespace);
				group.setUserNames(userNames);
			}
			// Add pseudo group
			Group superGroup = new Group(SUPER_GROUP_NAME, namespace + ":"
					+ SUPER_GROUP_NAME, namespace);
			List<User> users = dbMapper.loadUsers(namespace);
			List<String> userNames = new ArrayList<>();
			for (User user : users)
				userNames.add(user.getUserName());
			superGroup.setUserNames(userNames);
			groups.add(superGroup);
		} catch (Exception exc) {
			getLog().error("Error loading Groups: " + exc.getMessage());
			throw new DBException("Error loading Groups: " + exc.getMessage());
		} finally {
			session.close();
		}
		return groups;
	}

	/**
	 * Passes the names and their count to loadCommonGroups and fills in the members of each
	 * returned group. The pseudo group is not added here, and a null list fails on size() and
	 * becomes a DBException.
	 */
	public List<Group> listCommonGroups(List<String> userNames) throws DBException {
		List<Group> groups = new ArrayList<>();
		SqlSession session = sessionFactory.openSession();
		try {
			DBMapper dbMapper = session.getMapper(getMapperClass());
			groups = dbMapper.loadCommonGroups(namespace, userNames,
					userNames.size());
			for (Group group : groups) {
				List<String> userNamesGroup = dbMapper.loadUserNames(
						group.getName(), namespace);
				group.setUserNames(userNamesGroup);
			}
		} catch (Exception exc) {
			getLog().error("Error loading common Groups for User ("
					+ StringUtils.join(userNames, ", ") + ")" + exc.getMessage());
			throw new DBException("Error loading common Groups for User ("
					+ StringUtils.join(userNames, ", ") + ")" + exc.getMessage());
		} finally {
			session.close();
		}
		return groups;
	}

	/**
	 * Loads all users of the namespace and then their group names, one extra query per user.
	 */
	public List<User> listUsers() throws DBException {
		List<User> users = new ArrayList<>();
		SqlSession session = sessionFactory.openSession();
		try {
			DBMapper dbMapper = session.getMapper(getMapperClass());
			users = dbMapper.loadUsers(namespace);
			for (User user : users) {
				List<String> groupNames = dbMapper.loadGroupNames(
						user.getUserName(), namespace);
				user.setGroups(groupNames);
			}
		} catch (Exception exc) {
			getLog().error("Error loading Users: " + exc.getMessage());
			throw new DBException("Error loading Users: " + exc.getMessage());
		} finally {
			session.close();
		}
		return users;
	}

	/**
	 * Loads only the named users, in input order. Names that do not exist are left out without
	 * error, and a name given twice yields the user twice.
	 */
	public List<User> listUsers(List<String> userNames) throws DBException {
		List<User> users = new ArrayList<>();
		SqlSession session = sessionFactory.openSession();
		try {
			DBMapper dbMapper = session.getMapper(getMapperClass());
			for (String userName : userNames) {
				User user = dbMapper.loadUser(userName, namespace);
				if (user != null) {
					List<String> groupNames = dbMapper.loadGroupNames(
							user.getUserName(), namespace);
					user.setGroups(groupNames);
					users.add(user);
				}
			}
		} catch (Exception exc) {
			getLog().error("Error loading Users: " + exc.getMessage());
			throw new DBException("Error loading Users: " + exc.getMessage());
		} finally {
			session.close();
		}
		return users;
	}

	/**
	 * Replaces a user's real name and its whole membership list in one commit. The name is trimmed
	 * and changed only when newRealName is non-null. An unknown user fails before any change, and
	 * the reported groups are the symmetric difference of the old and new names, as in loginUser.
	 */
	public void editUser(String userName, String newRealName,
			List<String> groupNames) throws DBException {
		SqlSession session = sessionFactory.openSession();
		Set<String> updatedGroups = new HashSet<>();
		boolean somethingCommitted = false;
		try {
			DBMapper dbMapper = session.getMapper(getMapperClass());
			if (!dbMapper.isUser(userName, namespace)) {
				getLog().error("User (" + userName + ") is not a valid User");
				// Thrown inside the try, so the generic handler below sees it and rethrows it
				// unchanged.
				throw new DBException("Failed processing User (" + userName
						+ "): not valid User");
			}
			getLog().info(
					"Modifying User (" + userName + ") with new real Name ("
							+ newRealName + ") and Groups ("
							+ StringUtils.join(groupNames, ", ") + ")");
			if (newRealName != null)
				dbMapper.modifyUser(userName, newRealName.trim(), namespace);
			// Read before deleteAllMembership, as the difference for the event needs the old
			// names.
			List<String> oldGroups = dbMapper.loadGroupNames(userName, namespace);
			dbMapper.deleteAllMembership(userName, namespace);
			for (String groupname : groupNames)
				if (StringUtils.isNotBlank(groupname)) {
					try {
						Group group = new Group(groupname.trim());
						Membership membership = new Membership(userName,
								group.getName(), namespace);
						dbMapper.insertMembership(membership);
					} catch (PersistenceException pe) {
						getLog().warn(
								"Failed setting (" + userName + ") to Groups ("
										+ namespace + ":" + groupname + "): "
										+ unwrapPersistenceException(pe));
					}
				}
			session.commit();
			Set<String> setOldGroups = ImmutableSet.copyOf(oldGroups);
			Set<String> setGroupNames = ImmutableSet.copyOf(groupNames);
			updatedGroups.addAll(Sets.union(setOldGroups, setGroupNames));
			updatedGroups
					.removeAll(Sets.intersection(setOldGroups, setGroupNames));
			if (!updatedGroups.isEmpty())
				somethingCommitted = true;
		} catch (PersistenceException exc) {
			throw new DBException("Error modifying User (" + userName + "): "
					+ unwrapPersistenceException(exc));
		} catch (Exception exc) {
			if (exc instanceof DBException)
				throw exc;
			getLog().error(
					"Error modifying User (" + userName + ") with new real Name ("
							+ newRealName + ") and Groups ("
							+ StringUtils.join(groupNames, ", ") + "): "
							+ exc.getMessage());
			throw new DBException("Error modifying User (" + userName
					+ ") with new real Name (" + newRealName + ") and Groups ("
					+ StringUtils.join(groupNames, ", ") + "): "
					+ exc.getMessage());
		} finally {
			session.close();
			if (somethingCommitted)
				notifyGroupEvent(updatedGroups);
		}

	}

	/**
	 * Deletes each existing user and commits after each one. Unknown names are collected and
	 * reported in one DBException after the loop, while the known ones stay deleted. Old group
	 * names are read before the delete, so the event includes them along with all-users.
	 */
	public void removeUsers(List<String> userNames) throws DBException {
		SqlSession session = sessionFactory.openSession();
		Set<String> correct = new HashSet<>();
		Set<String> failed = new HashSet<>();
		Set<String> updatedGroups = new HashSet<>();
		boolean somethingCommitted = false;
		try {
			getLog().info(
					"Removing Users (" + StringUtils.join(userNames, ", ")
							+ ") from namespace (" + namespace + ")");
			DBMapper dbMapper = session.getMapper(getMapperClass());
			for (String userName : userNames) {
				if (dbMapper.isUser(userName, namespace)) {
					correct.add(userName);
					try {
						List<String> oldGroups = dbMapper.loadGroupNames(
								userName, namespace);
						dbMapper.deleteUser(userName, namespace);
						updatedGroups.add(SUPER_GROUP_NAME);
						updatedGroups.addAll(oldGroups);
					} catch (PersistenceException pe) {
						getLog().warn(
								"Failed removing (" + userName + "): "
										+ unwrapPersistenceException(pe));
					}
				} else {
					getLog().error("User (" + userName + ") is not a valid User");
					failed.add(userName);
				}
				// Per-user commit, so earlier deletions survive a later failure.
				session.commit();
				if (!updatedGroups.isEmpty())
					somethingCommitted = true;
			}
			int total = correct.size() + failed.size();
			if (!failed.isEmpty())
				throw new DBException("Failed processing Users ("
						+ StringUtils.join(failed, ", ") + ") out of (" + total
						+ "): not valid Users");
		} catch (Exception exc) {
			if (exc instanceof DBException)
				throw exc;
			getLog().error(
					"Error removing Users (" + StringUtils.join(userNames, ", ")
							+ "): " + exc.getMessage());
			throw new DBException("Error removing Users ("
					+ StringUtils.join(userNames, ", ") + "): "
					+ exc.getMessage());
		} finally {
			session.close();
			if (somethingCommitted)
				notifyGroupEvent(updatedGroups);
		}
	}

	/**
	 * Single-user form that passes a one-element list to removeUsersFromGroups.
	 */
	public void removeUserFromGroups(String userName, List<String> groupNames)
			throws DBException {
		removeUsersFromGroups(Arrays.asList(new String[] { userName }),
				groupNames);
	}

	/**
	 * Deletes the membership of each existing user in each listed group and commits per user.
	 * Group names are trimmed but not checked for blanks. Every group whose delete returns without
	 * exception is reported, and unknown users are collected and reported together after the loop.
	 */
	public void removeUsersFromGroups(List<String> userNames,
			List<String> groupNames) throws DBException {
		SqlSession session = sessionFactory.openSession();
		Set<String> correct = new HashSet<>();
		Set<String> failed = new HashSet<>();
		Set<String> updatedGroups = new HashSet<>();
		boolean somethingCommitted = false;
		try {
			getLog().info(
					"Removing Users (" + StringUtils.join(userNames, ", ")
							+ ") from Groups ("
							+ StringUtils.join(groupNames, ", ") + ")");
			DBMapper dbMapper = session.getMapper(getMapperClass());
			for (String userName : userNames) {
				if (dbMapper.isUser(userName, namespace)) {
					correct.add(userName);
					for (String groupname : groupNames)
						try {
							Group group = new Group(groupname.trim());
							Membership membership = new Membership(userName,
									group.getName(), namespace);
							dbMapper.deleteMembership(membership);
							updatedGroups.add(group.getName());
						} catch (PersistenceException pe) {
							getLog().warn(
									"Failed removing (" + userName
											+ ") from Group (" + namespace + ":"
											+ groupname + "): "
											+ unwrapPersistenceException(pe));
						}
				} else {
					getLog().error("User (" + userName + ") is not a valid User");
					failed.add(userName);
				}
				session.commit();
				somethingCommitted = true;
			}
			int total = correct.size() + failed.size();
			if (!failed.isEmpty())
				throw new DBException("Failed processing Users ("
						+ StringUtils.join(failed, ", ") + ") out of (" + total
						+ "): not valid Users");
		} catch (Exception exc) {
			if (exc instanceof DBException)
				throw exc;
			getLog().error(
					"Error removing Users (" + StringUtils.join(userNames, ", ")
							+ ") from Groups ("
							+ StringUtils.join(groupNames, ", ") + "): "
							+ exc.getMessage());
			throw new DBException("Error removing Users ("
					+ StringUtils.join(userNames, ", ") + ") from Groups ("
					+ StringUtils.join(groupNames, ", ") + "): "
					+ exc.getMessage());
		} finally {
			session.close();
			if (somethingCommitted)
				notifyGroupEvent(updatedGroups);
		}
	}

	/**
	 * Pushes one event naming the namespace and all changed groups; an empty collection sends
	 * nothing.
	 */
	private void notifyGroupEvent(Collection<String> updatedGroups) {
		if (updatedGroups.size() > 0)
			getEventBus().pushEvent(
					UserGroupEvent.createUpdatedGroupsEvent(namespace, updatedGroups));
	}

	/**
	 * Turns a MyBatis PersistenceException into a short message. When the cause is a SQLException,
	 * each chained exception is logged and the state of the last one is looked up in SQLERRORS.
	 * Example: a chain ending in state 23505 returns already present. Any other cause returns the
	 * exception's own message.
	 */
	private String unwrapPersistenceException(PersistenceException pe)
			throws DBException {
		String error = "";
		Throwable cause = pe.getCause();
		if (cause instanceof SQLException) {
			SQLException sqle = (SQLException) cause;
			String sqlState = "";
			while (sqle != null) {
				sqlState = sqle.getSQLState();
				getLog().error(
						"DB error, SQL state (" + sqlState + "), error code ("
								+ sqle.getErrorCode() + "), message ("
								+ sqle.getMessage() + ")");
				sqle = sqle.getNextException();
			}
			if (SQLERRORS.containsKey(sqlState))
				error = SQLERRORS.get(sqlState);
			else
				error = "unknonw error";
		} else {
			error = pe.getMessage();
		}
		return error;
	}

	/**
	 * Looks up the logger for the runtime subclass on each call, so log lines carry the concrete
	 * manager's class.
	 */
	protected XLogger getLog() {
		return XLoggerFactory.getXLogger(this.getClass());
	}

	/**
	 * Package-private; until it is called, events go to the VoidEventBus created with the field.
	 */
	void setEventBus(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	/**
	 * Read at notification time, so a bus set later applies to all writes that follow.
	 */
	EventBus getEventBus() {
		return eventBus;
	}
}
