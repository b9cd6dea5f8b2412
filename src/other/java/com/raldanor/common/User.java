/*
 * Holds one user's base credentials plus per-authority credential mappings, and a map of named
 * session settings. bind and rebind copy the base username, password and domain into a Mapping
 * stored under each authority name. use picks one of those mappings as current, and from then on
 * getUsername, getPassword, getDomain and toString report the mapping's values instead of the base
 * fields. Deserialization should go through readUser, which fills in missing mapping authorities
 * after the object is read.
 */
package com.raldanor.common;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.SessionValue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public final class User implements Serializable {

    public static final String WEBSERVER_HTTP_AUTHORITY = "http";
    public static final String USER_ID  = "user";

    private static final long serialVersionUID = 4140949133758257500L;

    /**
     * Base credentials: getters return these only while no mapping is current, and createMapping
     * copies them into every new mapping.
     */
    private String username;
    private String password;
    private String domain;

    /**
     * Keyed by authority name; each value's own authority field is expected to equal its key once
     * readUser has run.
     */
    private final Map<String, Mapping> authorityToMapping = new ConcurrentHashMap<>();
    private Mapping currentMapping;

    private Map<String, SessionValue> sessionSettings = new ConcurrentHashMap<>();
    private String itsLoginName;

    private transient Function<String, SessionValue> sessionValueFactory;

    public User(final String username, final String password, final String domain) {
        // Session values made from strings are built with SessionValue's String constructor unless
        // a factory is supplied.
        this(username, password, domain, SessionValue::new);
    }
    public User(final String username, final String password, final String domain,
    	final Function<String, SessionValue> sessionValueFactory) {
		setUsername(username);
		setPassword(password);
		setDomain(domain);
    	itsLoginName = username;
        sessionSettings = new ConcurrentHashMap<>();
        this.sessionValueFactory = sessionValueFactory;
    }

	// java.io.Serializable callback: restores the transient session value factory
	private void readObject(final ObjectInputStream inputStream) throws IOException, ClassNotFoundException  
	{
		inputStream.defaultReadObject();
		// After deserialization the factory is always SessionValue::new, even if a different one
		// was passed to the constructor.
		sessionValueFactory = SessionValue::new;
	}

    public User(final String username) {
        this(username, "", "");
    }

    /**
     * Copies credentials, login name and mappings, sharing the same Mapping instances; session
     * settings are not carried over.
     */
    public User duplicate() {
        final User user = new User(this.username, this.password, this.domain);
        user.setLoginName(this.itsLoginName);
        user.currentMapping = this.currentMapping;
        user.authorityToMapping.putAll(authorityToMapping);
        return user;
    }

    /**
     * The copy gets the new username in every mapping, with the authority and domain kept and an
     * empty password.
     */
    public User duplicate(String username) {
        final User newUser = new User(username, "", this.domain);
        newUser.currentMapping = (currentMapping != null) ? currentMapping.duplicate(username) : null;
        for (Mapping mapping: authorityToMapping.values()){
            newUser.authorityToMapping.put(mapping.authority, mapping.duplicate(username));
        }
        return newUser;
    }

    public void addSessionSetting(final String name, final String value) {
        addSessionSetting(name, sessionValueFactory.apply(value));
    }

    /**
     * Names rejected by Utils.isVoid are dropped silently; a null value throws
     * NullPointerException because the map is a ConcurrentHashMap.
     */
    public void addSessionSetting(final String name, final SessionValue value) {
        if (!Utils.isVoid(name)) {
            sessionSettings.put(name, value);
        }
    }

    public synchronized Map<String, SessionValue> getSessionSettings() {
        // Returns a snapshot, so callers can iterate or modify it without affecting this user.
        return new HashMap<>(sessionSettings);
    }

    public void removeSessionSetting(final String name) {
        sessionSettings.remove(name);
    }

    public void clearSessionSettings() {
        sessionSettings.clear();
    }


    public void use(String authority) {

        if (Utils.isVoid(authority)) {
            return;
        }

        // Only the first comma-separated token is used, untrimmed: "http,ftp" selects "http", but
        // "http, ftp" also yields "http" while " http" would not match.
        final StringTokenizer st = new StringTokenizer(authority, ",");
        if (st.hasMoreTokens()) {
            authority = st.nextToken();
        }

        final Mapping mapping = authorityToMapping.get(authority);

        // An unknown authority leaves the current mapping unchanged.
        if (mapping == null) {
            LogFactory.getLog(User.class).warn(String.format("Authority: %s does NOT have a valid mapping", authority));
            return;
        }

        currentMapping = mapping;
    }

    public void dump(final Log log) {
        if (log.isDebugEnabled()) {
            log.debug("BEGIN");
            log.debug("authority2Mappings[" + authorityToMapping + "], " +  "username[" + getUsername() + "]");
            log.debug("END");
        }
    }

    /**
     * Leaves an existing mapping untouched, so credential changes made after the first bind are
     * not picked up; rebind replaces it instead.
     */
    public void bind(final String authority) {
        if (!authorityToMapping.containsKey(authority)) {
            authorityToMapping.put(authority, createMapping(authority));
        }
    }

    public boolean hasNoBindings() {
        return authorityToMapping.isEmpty();
    }

    public void rebind(final String authority) {
        final StringTokenizer st = new StringTokenizer(authority, ",");
        while(st.hasMoreTokens()) {
            // Tokens are trimmed here, so "http, ftp" binds "http" and "ftp".
            final Mapping mapping = createMapping(st.nextToken().trim());
            authorityToMapping.put(mapping.authority, mapping);
        }
    }

    public void unbind(final String authority) {
        final StringTokenizer st = new StringTokenizer(authority, ",");
        while(st.hasMoreTokens()){
            authorityToMapping.remove(st.nextToken().trim());
        }
        // Removes the whole argument as a key too, covering a key that itself contains commas.
        authorityToMapping.remove(authority);

        // contains is a substring test, so unbinding "https" also matches a current "http"
        // mapping. If no bindings remain, currentMapping keeps its old value.
        if ((currentMapping != null) &&
                        authority.contains(currentMapping.authority) &&
                        !authorityToMapping.isEmpty()) {
            // Picks whichever mapping the ConcurrentHashMap iterates first, which is not a defined
            // order.
            currentMapping = authorityToMapping.values().iterator().next();
            this.itsLoginName = currentMapping.username;
        }
    }

    public boolean isAuthenticated(final String authority) {
        if (Utils.isVoid(authority)) {
            return false;
        }

        // Always consider the eftoken as authenticated
        return authorityToMapping.containsKey("eftoken") || authorityToMapping.containsKey(authority.trim());
    }

    private Mapping createMapping(String authority) {
        return new Mapping(authority, username, password, domain);
    }

    public String getUsername() {
        return (currentMapping != null) ?
                currentMapping.username : username;
    }

    public String getPassword() {
        return (currentMapping != null) ?
                currentMapping.password : password;
    }

    public String getDomain() {
        return (currentMapping != null) ?
                currentMapping.domain : domain;
    }

    public String getLoginName() {
        return this.itsLoginName;
    }
    /**
     * Null is ignored, so the login name, initially the constructor's username, is never cleared.
     */
    public void setLoginName(final String loginName) {
        if (loginName != null) {
            this.itsLoginName = loginName;
        }
    }

    @Override
    public boolean equals(final Object obj) {
        boolean equals = false;
        if (obj instanceof User) {
            final User other = (User) obj;
            // First tries the current mapping against the other user's mapping for the same
            // authority; if either is missing or they differ, it falls back to comparing the base
            // username and domain.
            equals = (this.currentMapping != null)
                    && checkMappingEquality(this.currentMapping, other.getMapping(currentMapping.authority));
            if (!equals) { /* brutal check*/
                equals = checkStringEquality(this.username, other.username);
                equals &= checkStringEquality(this.domain, other.domain);
            }
        }
        return equals;
    }

    private Mapping getMapping(final String authority) {
        return authorityToMapping.get(authority);
    }

    @Override
    public int hashCode() {
        final int hashCode;
        // HashCodeBuilder needs odd, non-zero seeds; only the base username and domain feed the
        // hash.
        HashCodeBuilder builder = new HashCodeBuilder(3, 5);
        hashCode = builder.append(this.username).append(this.domain).toHashCode();
        return hashCode;
    }

    private static boolean checkMappingEquality(final Mapping a, final Mapping b) {
        if ((a != null) && (b != null)) {
            return a.equals(b);
        }
        return false;
    }

    private static boolean checkStringEquality(String a, String b) {
        if (a == null) {
           return b == null;
        } else if (b == null) {
          return false;
        }
        return a.equals(b);
    }

    public static class Mapping implements Serializable {

        private static final long serialVersionUID = 604753058755855773L;

        String authority;
        final String username;
        final String domain;
        final String password;

        Mapping(final String auth, final String user, final String pass, final String dmn) {
            this.authority = auth;
            this.username = user;
            this.password = pass;
            this.domain = dmn;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj instanceof Mapping) {
                final Mapping other = (Mapping) obj;
                // Password is not compared. A null authority here throws NullPointerException,
                // which is why readUser restores authorities first.
                return ((authority.equals(other.authority)) && (username.equals(other.username)) &&
                        (checkStringEquality(domain, other.domain)));
            }
            return false;
        }

        private boolean equalsBeforeSvn31346(final Mapping other) {
            return ((username.equals(other.username)) && (checkStringEquality(domain, other.domain)));
        }

        @Override
        public int hashCode() {
            // Concatenates before hashing: username "bob" with authority "http" hashes "bobhttp".
            return (username != null) ? ( username + authority ).hashCode() : -1;
        }

        private Mapping duplicate(final String username) {
            // Keeps authority and domain and blanks the password.
            return new Mapping(this.authority, username, "", domain);
        }
    }

    @Override
    public String toString() {
        return (getUsername());
    }

    /**
     * Use this instead of a plain readObject so the authority fix-up runs right after reading.
     */
    public static User readUser(final ObjectInputStream in) throws ClassNotFoundException, IOException {
    	final User user = (User)in.readObject();
    	user.fixCompatibilityForSvn31346();
    	return user;
    }

    // Restores mapping authorities missing from older serialized users
    private void fixCompatibilityForSvn31346() {
        for (final Map.Entry<String, Mapping> entry: authorityToMapping.entrySet()) {
            final Mapping mapping = entry.getValue();
            // Mappings lacking an authority take it from their map key.
            if (mapping.authority == null) {
                mapping.authority = entry.getKey();
            }
        }
        // If currentMapping is the same object as a map entry, the loop above has already set its
        // authority; this branch handles a separate instance by matching username and domain and
        // taking the first match's authority.
        if ((currentMapping != null) && (currentMapping.authority == null)) {
            for (final Mapping mapping : authorityToMapping.values()) {
                if (currentMapping.equalsBeforeSvn31346(mapping)) {
                    currentMapping.authority = mapping.authority;
                    return;
                }
            }
        }
    }

    Function<String, SessionValue> getSessionValueFactory() {
    	return sessionValueFactory;
    }
	/**
	 * These setters change only the base fields: existing mappings keep their copied values, while
	 * later bind or rebind calls use the new ones.
	 */
	public void setUsername(String username) {
		this.username = username;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}
}
