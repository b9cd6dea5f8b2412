package com.raldanor.common;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.xml.SessionValue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A class that encapsulates user informations such as:
 * <ul>
 * <li><tt>user_id:</tt> the name of the user
 * <li><tt>username:</tt> the Web Server username
 * <li><tt>password:</tt> the Web Server password
 * <li><tt>domain:</tt> the Web Server domain user
 * </ul>
 */
public final class User implements Serializable {

	/**
	 * The Web Server authority's authentication identifier
	 * 
	 */
	public static final String WEBSERVER_HTTP_AUTHORITY = "http"; //$NON-NLS-N$

	/**
	 * The key used to save User data in session
	 * 
	 */
	public static final String USER_ID = "user"; //$NON-NLS-N$

	/**
	 * The UID
	 */
	private static final long serialVersionUID = 4140949133758257500L;

	/**
	 * The Web Server's username
	 * 
	 */
	private String username;

	/**
	 * The Web Server's password
	 * 
	 */
	private String password;

	/**
	 * The Web Server's domain
	 * 
	 */
	private String domain;

	/**
	 * Contains all the authenticated authorities mappings
	 */
	private final Map<String, Mapping> authorityToMapping;

	/**
	 * The mapping used for the current login
	 */
	private Mapping currentMapping;

	/**
	 * The session level settings submitted by applications
	 */
	@SuppressWarnings("unchecked")
	private Map<String, SessionValue> sessionSettings;

	/**
	 * The user_id
	 * 
	 */
	private String itsLoginName;

	/**
	 * Constructs a new instance of a user model object.
	 *
	 * @param theUsername
	 *            the Web Server username, also used as user_id
	 * @param thePassword
	 *            the Web Server password
	 * @param theDomain
	 *            the Web Server domain user
	 */
	@SuppressWarnings("unchecked")
	public User(final String theUsername, final String thePassword,
			final String theDomain) {

		// ConcurrentHashMap rejects null keys and values, so bind, unbind or lookups with a null
		// authority throw NullPointerException.
		authorityToMapping = new ConcurrentHashMap();
		setUsername(theUsername);
		setPassword(thePassword);
		setDomain(theDomain);
		// Assigned directly rather than through setLoginName, so a null username leaves the login
		// name null.
		itsLoginName = theUsername;
		sessionSettings = new ConcurrentHashMap<String, SessionValue>();
	}

	/**
	 * Constructs a new partially initialized user with only the userame set.
	 * 
	 * @param theUsername
	 *            the username
	 */
	public User(final String theUsername) {
		// Password and domain become empty strings, not null, which matters to the null-aware
		// equals and hashCode.
		this(theUsername, "", ""); // set the user_id to the username
	}

	/**
	 * Creates a copy of this user sharing its mappings
	 * 
	 * @return the copy
	 */
	public User duplicate() {

		// Session settings are not copied; the copy starts with an empty settings map.
		final User user = new User(username, password, domain);
		user.setLoginName(itsLoginName);
		user.currentMapping = currentMapping;
		// New map but the same Mapping instances, so the two users share each mapping object.
		user.authorityToMapping.putAll(authorityToMapping);

		return user;
	}

	/**
	 * Creates a copy of this user with the given username and no password
	 * 
	 * @param newUsername
	 * @return the new user
	 */
	public User duplicate(final String newUsername) {

		// The copy has a current mapping only if this user has one selected through use().
		final User newUser = new User(newUsername, "", domain);
		newUser.currentMapping = currentMapping != null ? currentMapping.duplicate(newUsername) : null;
		// Every mapping is rebound to the new username with an empty password, keeping authority
		// and domain.
		for (final Mapping m : authorityToMapping.values()) {
			newUser.authorityToMapping.put(m.authority,
					m.duplicate(newUsername));
		}

		return newUser;
	}

	/**
	 * Adds setting for a specific application to the user session
	 * 
	 * @param key
	 *            the name of the setting
	 * @param value
	 *            the value of the setting
	 */
	public void addSessionSetting(final String key, final String value) {
		addSessionSetting(key, new SessionValue(value));
	}

	/**
	 * Adds setting for a specific application to the user session
	 * 
	 * @param key
	 *            the name of the setting
	 * @param value
	 *            the value of the setting
	 */
	public void addSessionSetting(final String key, final SessionValue value) {

		// Void keys are dropped silently; a null value throws NullPointerException from
		// ConcurrentHashMap.
		if (!Utils.isVoid(key)) {
			sessionSettings.put(key, value);
		}
	}

	/**
	 * Retrieves the session settings for a specific application
	 * 
	 * @return the session settings
	 */
	public synchronized Map<String, SessionValue> getSessionSettings() {

		// Returns a snapshot; later changes on either side do not affect the other.
		return new HashMap<String, SessionValue>(sessionSettings);
	}

	/**
	 * Sets the session settings for a specific application
	 * 
	 * @param settings
	 *            the session settings
	 */
	public synchronized void setSessionSettings(
			final Map<String, SessionValue> settings) {
		sessionSettings = new ConcurrentHashMap<String, SessionValue>(settings);
	}

	/**
	 * Removes a setting for a specific application from the user session
	 * 
	 * @param key
	 *            the name of the setting
	 */
	public void removeSessionSetting(final String key) {
		sessionSettings.remove(key);
	}

	/**
	 * Removes all the settings for a specific application from the user session
	 */
	public void clearSessionSettings() {
		sessionSettings.clear();
	}

	/**
	 * Selects the security mapping to be used for current login
	 * 
	 * @param authority
	 */
	public void use(String authority) {

		if (!Utils.isVoid(authority)) {
			// Only the first comma-separated token is used, and it is not trimmed as in rebind.
			// "ssh,http" selects "ssh", but " ssh" would find no mapping.
			final StringTokenizer st = new StringTokenizer(authority, ",");

			if (st.hasMoreTokens()) {
				authority = st.nextToken();
			}
			currentMapping = authorityToMapping.get(authority);

			if (currentMapping == null) {
				// An unknown authority wipes the base credentials and login name, not just the
				// selection.
				reset();
			}
		} else {
			reset();
		}
	}

	/**
	 * Resets this user
	 */
	private void reset() {
		// Mappings and session settings survive a reset. The getters return null until use()
		// selects a bound authority.
		currentMapping = null;
		domain = null;
		password = null;
		itsLoginName = null;
		username = null;
	}

	/**
	 * Dumps user data to log
	 * 
	 * @param theLog
	 */
	public void dump(final Log theLog) {

		if (theLog.isDebugEnabled()) {
			theLog.debug("BEGIN"); //$NON-NLS-N$
			// Mapping does not override toString, so map entries print as class name and hash, not
			// credentials.
			theLog.debug(new StringBuilder(
					"authority2Mappings[").append(authorityToMapping) //$NON-NLS-N$
					.append("], username[").append(getUsername()).append("]") //$NON-NLS-N$ //$NON-NLS-N$ //$NON-NLS-N$
					.toString());
			theLog.debug("END"); //$NON-NLS-N$
		}
	}

	/**
	 * Binds the current credentials of this user to the given authority, unless
	 * already bound
	 * 
	 * @param authority
	 *            the name of the authority
	 */
	public void bind(final String authority) {
		// An existing binding is kept even if the credentials have since changed.
		if (!authorityToMapping.containsKey(authority)) {
			authorityToMapping.put(authority, createMapping(authority));
		}
	}

	/**
	 * Binds the current credentials of this user to the given authority, unless
	 * already bound
	 * 
	 * @param agent
	 *            ignored
	 * @param authority
	 *            the name of the authority
	 */
	@Deprecated
	public void bind(final String agent, final String authority) {
		bind(authority);
	}

	/**
	 * @return true if user has no bindings to whatever authority
	 */
	public boolean hasNoBindings() {
		return authorityToMapping.isEmpty();
	}

	/**
	 * Maps the authorities of this user again. Authority's names might be comma
	 * separated list of authority IDs. Existing mappings are replaced.
	 * 
	 * @param authority
	 *            the name of the authority
	 */
	public void rebind(final String authority) {

		// Tokens are trimmed and each replaces any existing mapping: "ssh, http" rebinds "ssh" and
		// "http".
		final StringTokenizer st = new StringTokenizer(authority, ",");

		while (st.hasMoreTokens()) {

			final Mapping mapping = createMapping(st.nextToken().trim());
			authorityToMapping.put(mapping.authority, mapping);
		}
	}

	/**
	 * Removes a mapped authority of this user. Authority's names might be comma
	 * separated list of authority IDs.
	 * 
	 * @param authority
	 *            the name of the authority
	 */
	public void unbind(final String authority) {

		final StringTokenizer st = new StringTokenizer(authority, ",");

		while (st.hasMoreTokens()) {
			authorityToMapping.remove(st.nextToken().trim());
		}

		// Also drops a key bound with commas intact, since bind does not split its argument.
		authorityToMapping.remove(authority);
	}

	/**
	 * Checks whether the user is already authenticated on the specified
	 * authority
	 * 
	 * @param authority
	 *            the name of the authority
	 * @return the flag value
	 */
	public boolean isAuthenticated(final String authority) {

		if (Utils.isVoid(authority)) {
			return false;
		}
		// a user logged in with a personal token (eftoken) counts as authenticated for every
		// authority
		return authorityToMapping.containsKey("eftoken") || authorityToMapping.containsKey(authority.trim());
	}

	/**
	 * 
	 * @param authority
	 * @return a new mapping for the given authority
	 */
	private Mapping createMapping(final String authority) {
		// Captures the base fields, not the mapping-aware getters, so the current mapping's
		// credentials are never copied.
		return new Mapping(authority, username, password, domain);
	}

	/**
	 * @param username
	 *            the username to set
	 */
	public void setUsername(final String username) {
		this.username = username;
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		// Getters return the selected mapping's credentials when one is selected, else the base
		// fields.
		return currentMapping != null ? currentMapping.username : username;
	}

	/**
	 * @param password
	 *            the password to set
	 */
	public void setPassword(final String password) {
		this.password = password;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return currentMapping != null ? currentMapping.password : password;
	}

	/**
	 * @param domain
	 *            the domain to set
	 */
	public void setDomain(final String domain) {
		this.domain = domain;
	}

	/**
	 * @return the domain
	 */
	public String getDomain() {
		return currentMapping != null ? currentMapping.domain : domain;
	}

	/**
	 * 
	 * @return the login name
	 */
	public String getLoginName() {
		return itsLoginName;
	}

	/**
	 * 
	 * @param loginName
	 *            the given login name
	 */
	public void setLoginName(final String loginName) {
		if (loginName != null) {
			itsLoginName = loginName;
		}
	}

	/**
	 * Compares the current mapping with the given user
	 * 
	 * @param obj
	 */
	@Override
	public boolean equals(final Object obj) {

		boolean equals = false;
		if (obj instanceof User) {
			final User other = (User) obj;

			// The other user's mapping is looked up by this user's current authority, not by its
			// own selection.
			equals = currentMapping != null
					&& checkMappingEquality(currentMapping,
							other.getMapping(currentMapping.authority));
			if (!equals) {
				// Fallback compares base username and domain only; the password is not part of it.
				equals = checkStringEquality(username, other.username);
				equals &= checkStringEquality(domain, other.domain);
			}
		}

		return equals;
	}

	/**
	 * 
	 * @param authority
	 * @return the mapping for the given authority
	 */
	private Mapping getMapping(final String authority) {
		return authorityToMapping.get(authority);
	}

	/**
	 * A user is represented by the hashcode of the current mapping if any or by
	 * its own credentials
	 */
	@Override
	public int hashCode() {

		int hashCode;

		if (currentMapping != null) {
			hashCode = currentMapping.hashCode();
		} else {

			// HashCodeBuilder requires both seeds to be odd, non-zero numbers.
			final HashCodeBuilder builder = new HashCodeBuilder(3, 5);
			final int hashCode2 = builder
					.append(username) //
					.append(password) //
					.append(domain) //
					.toHashCode();
			hashCode = hashCode2;
		}

		return hashCode;
	}

	/**
	 * The authority2User Mapping
	 * 
	 */
	public static class Mapping implements Serializable {

		/**
		 * The UID
		 */
		private static final long serialVersionUID = 604753058755855773L;

		/**
		 * The Web Server's username
		 * 
		 */
		final String username;

		/**
		 * The Web Server's domain
		 * 
		 */
		final String domain;

		/**
		 * The Web Server's password
		 * 
		 */
		final String password;

		/**
		 * The remote authority
		 * 
		 */
		String authority;

		/**
		 * The constructor
		 * 
		 * @param auth
		 * @param user
		 * @param pass
		 * @param dmn
		 */
		Mapping(final String auth, final String user, final String pass,
				final String dmn) {
			authority = auth;
			username = user;
			password = pass;
			domain = dmn;
		}

		/**
		 * Returns true if authority, username and domain are equal
		 */
		@Override
		public boolean equals(final Object obj) {
			if (obj instanceof Mapping) {
				final Mapping other = (Mapping) obj;
				// Throws NullPointerException if authority or username is null; domain is compared
				// null-safely; password is ignored.
				if (authority.equals(other.authority)
						&& username.equals(other.username)
						&& checkStringEquality(domain, other.domain)) {
					return true;
				}
				return false;
			}
			return false;
		}

		/**
		 * Returns the old way to check equality of mapppings
		 * 
		 * @param other
		 * @return true if user and domain are equal
		 */
		private boolean equalsBeforeSvn31346(final Mapping other) {
			// Ignores authority, so it can match mappings read before authority was stored.
			if (username.equals(other.username)
					&& checkStringEquality(domain, other.domain)) {
				return true;
			}
			return false;
		}

		/**
		 * Returns the hashcode of the concatenation of username and authority
		 */
		@Override
		public int hashCode() {
			// Example: username "bob", authority "ssh" gives "bobssh".hashCode(). A null authority
			// appends "null", and a null username gives -1.
			return username != null ? (new StringBuilder(username)
					.append(authority).toString().hashCode()) : -1;
		}

		/**
		 * 
		 * @param username
		 * @return a new mapping for the given username
		 */
		private Mapping duplicate(final String username) {
			return new Mapping(authority, username, "", domain);
		}
	}

	/*
	 * Helper Methods
	 */

	/**
	 * 
	 * @param a
	 * @param b
	 * @return true if the two objects are not null and are equals
	 */
	private static boolean checkMappingEquality(final Mapping a, final Mapping b) {
		if (a == null || b == null) {
			return false;
		} else {
			return a.equals(b);
		}
	}

	/**
	 * 
	 * @param a
	 * @param b
	 * @return true if both strings are null or they are equal
	 */
	private static boolean checkStringEquality(final String a, final String b) {
		if (a == null) {
			if (b == null) {
				return true;
			}
			return false;
		}
		if (b == null) {
			return false;
		}
		return a.equals(b);
	}

	/**
	 * 
	 * @param in
	 * @return the new user
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	public static User readUser(final ObjectInputStream in)
			throws ClassNotFoundException, IOException {

		final User user = (User) in.readObject();

		// Must run after every deserialization, or mappings without authority break equals and
		// hashCode.
		user.fixCompatibilityForSvn31346();

		return user;
	}

	/**
	 * Fixes compatibility for mappings stored without authority
	 */
	private void fixCompatibilityForSvn31346() {

		for (final Map.Entry<String, Mapping> entry : authorityToMapping.entrySet()) {
			final Mapping m = entry.getValue();

			if (m.authority == null) {
				// The map key is the authority the mapping was stored under.
				m.authority = entry.getKey();
			}
		}

		// Serialization keeps shared references, so a currentMapping that is one of the map values
		// was already fixed above. This branch is reached only for a separate instance.
		if (currentMapping != null && currentMapping.authority == null) {

			for (final Mapping m : authorityToMapping.values()) {
				// The first match on username and domain wins. ConcurrentHashMap iteration order
				// is unspecified, so with several matches the chosen authority is arbitrary.
				if (currentMapping.equalsBeforeSvn31346(m)) {
					currentMapping.authority = m.authority;

					break;
				}
			}
		}
	}

	/**
	 * Returns user name for displaying purpose
	 */
	@Override
	public String toString() {
		// Base username, not mapping-aware; null after reset.
		return username;
	}
}
