/*
 * Stores each user's preferences as metadata on a per-user spooler of type "preferences", found by
 * query in the spooler repository and created when none exists. Spoolers and locks are cached per
 * username in concurrent maps; the lock for a name comes from ddsp and guards creation. Keys that
 * are system metadata names are dropped on write and left out of getAll. Users without a username
 * share one in-memory DummyUserPreferences.
 */
package com.raldanor.server;

import com.raldanor.common.User;
import com.raldanor.common.service.InvalidQueryException;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerInfo;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.enterprise.DistributedDataStructureProvider;
import com.raldanor.server.services.SpoolerInfoImpl;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

import org.apache.commons.lang3.StringUtils;

public class DefaultUserPreferencesManager implements UserPreferencesManager {

	public final static String PREFERENCES_SPOOLER_TYPE = "preferences";
	
	/**
	 * Used for both lookups; it filters on the same type value that PrefSpoolerInfo passes when a
	 * spooler is created.
	 */
	private static final String PREFERENCES_SPOOLER_QUERY = "metadata.EF_SPOOLER_TYPE='" + PREFERENCES_SPOOLER_TYPE + "'";

	/**
	 * Filled once from Spooler.EF_SYSTEM_METADATA_NAMES; a key in this set is never written or
	 * listed as a preference.
	 */
	private static Set<String> systemMetadata = new HashSet<String>();

	static {
		systemMetadata.addAll(Arrays.asList(Spooler.EF_SYSTEM_METADATA_NAMES));
	}
	
	private final SpoolerRepository spoolerRepo;
	private final DistributedDataStructureProvider ddsp;

	/**
	 * Keyed by username, so two User objects with the same name share one spooler and one lock;
	 * entries are never removed.
	 */
	private final Map<String, Spooler> userSpoolerMap = new ConcurrentHashMap<String, Spooler>();
	private final Map<String, Lock> userLockMap = new ConcurrentHashMap<String, Lock>();

	public DefaultUserPreferencesManager(SpoolerRepository spoolerRepository, DistributedDataStructureProvider ddsp) {

		this.spoolerRepo = spoolerRepository;
		this.ddsp = ddsp;
	}

    @Override
    public UserPreferences getPreferences(User user) {
        final UserPreferences prefs;
        // A null user or void username gets the shared dummy, so such callers see each other's
        // values and nothing is persisted.
        if ((user != null) && !Utils.isVoid(user.getUsername())) {
            prefs = new DefaultUserPreferences(user);
        } else {
            prefs = DummyUserPreferences.instance();
        }
        return prefs;
    }

	// ---------- core methods ----------
	
    private void update(final User user, final Map<String, String> preferences) {
		// Every entry is set on the cached spooler and the spooler is written once; system keys
		// are skipped silently.
		final Spooler spooler = getPrefSpooler(user);
		for (Map.Entry<String, String> entryPref : preferences.entrySet()) {
			setAsMetadata(spooler, entryPref.getKey(), entryPref.getValue());
		}
		spoolerRepo.update(spooler);
	}

	private void setAsMetadata(final Spooler spooler, final String key, final String value) {
		if (isValidPref(key)) {
			spooler.setMetadata(key, value);
		}
	}

    /**
     * Used by getAll: metadata holding "theme" plus a system name yields a map holding only
     * "theme", provided "theme" is not itself a system name.
     */
    private static Map<String, String> metadata2Preferences(Collection<Spooler.Metadata> metadataCollection) {
        final Map<String, String> prefs = new HashMap<String, String>();

        for (Spooler.Metadata metadata : metadataCollection) {
            final String key = metadata.getKey();
            if (isValidPref(key)) {
                prefs.put(key, metadata.getValue());
            }
        }

        return prefs;
    }

	private static boolean isValidPref(String key) {
		return !systemMetadata.contains(key);
	}

	// ---------- utility methods ----------

    private Spooler getPrefSpooler(final User user) {
        final String username = user.getUsername();

        // checked again under the user's lock before loading the spooler
        if (!userSpoolerMap.containsKey(username)) {

            // Synchronizes on the Lock object's monitor, which serializes callers in this JVM for
            // one user; the Lock itself is taken later only when the spooler may need creating.
            synchronized (getLock(user)) {
                if (!userSpoolerMap.containsKey(username)) {
                    try {
                        userSpoolerMap.put(username, getPrefSpoolerFromRepository(user));
                    } catch (InvalidQueryException exc) {
                        getLog().error("Weird Error! " + exc.getClass().getSimpleName() + ": " + exc.getMessage());
                        throw new RuntimeException(exc);
                    }
                }
            }
        }

        return userSpoolerMap.get(username);
    }

    private Spooler getPrefSpoolerFromRepository(final User user) throws InvalidQueryException {
		// The first query runs without the Lock; only an empty result takes it.
		List<Spooler> spoolerList = spoolerRepo.querySpoolers(user, PREFERENCES_SPOOLER_QUERY);
		Spooler spooler;
		if (spoolerList.isEmpty()) {
			// Querying again under the lock lets a caller that waited behind another creator find
			// the new spooler instead of creating a second one.
			getLock(user).lock();
			try {
			    spoolerList = spoolerRepo.querySpoolers(user, PREFERENCES_SPOOLER_QUERY);
	            if (spoolerList.isEmpty()) {
	                spooler = spoolerRepo.create(PrefSpoolerInfo.instance(), user);
	            } else {
	                spooler = spoolerList.get(0);
                }
			} finally {
				getLock(user).unlock();
			}
		} else {
			spooler = spoolerList.get(0);
			// Duplicates are tolerated: the first in query order is used and every URI is logged
			// at warn.
			if (spoolerList.size() > 1) {
				final String spoolerUris = StringUtils.join(FluentIterable.from(spoolerList).transform(new Function<Spooler, String>() {
					@Override
					public String apply(Spooler spooler) {
						return spooler.getURI();
					}
				}).toList(), ", ");
				getLog().warn("There are (" + spoolerList.size() + ") '" + PREFERENCES_SPOOLER_TYPE + "' spooler: " + spoolerUris + ". Using spooler (" + spooler.getURI() + ")");
			}
		}
		return spooler;
	}
	
	private Lock getLock(final User user) {
		final String username = user.getUsername();
		// Double-checked under userLockMap so ddsp.getLock is called at most once per username
		// here; user "ann" gets the lock named "userpreferences.ann".
		if (!userLockMap.containsKey(username)) {
			// 'ddsp.getLock' is called only at first access, so this 'synchronized' block is not important for performances
			synchronized(userLockMap) {
				if (!userLockMap.containsKey(username)) {
					userLockMap.put(username, ddsp.getLock("userpreferences." + username));
				}
			}
		}
		return userLockMap.get(username);
	}

	private Log getLog() {
		return LogFactory.getLog(DefaultUserPreferencesManager.class);
	}

	// ---------- inner classes ----------
	
	private static class PrefSpoolerInfo extends SpoolerInfoImpl {
		@SuppressWarnings("null")
		private static PrefSpoolerInfo instance = new PrefSpoolerInfo();
		
		private PrefSpoolerInfo() {
			super("com.raldanor.system", null, null, "forever", PREFERENCES_SPOOLER_TYPE, true);
		}
		
		static SpoolerInfo instance() {
			return instance;
		}
	}

    private void put(User user, String name, String value) {
        // Changes only the cached spooler; nothing is written until update() is called.
        setAsMetadata(getPrefSpooler(user), name, value);
    }

    private void remove(User user, String name) {
        // Removal is passed to setMetadata as a null value; like put, it needs update() to
        // persist.
        setAsMetadata(getPrefSpooler(user), name, null);
	}

    private void update(User user) {
        // Persists whatever put and remove staged on the cached spooler.
        spoolerRepo.update(getPrefSpooler(user));
    }

    private class DefaultUserPreferences implements UserPreferences {

        final User user;

        private DefaultUserPreferences(User user) {
            this.user = user;
        }

        @Override
        public Map<String, String> getAll() {
            // Each call goes through getPrefSpooler, which loads or creates the spooler on first
            // use.
            return metadata2Preferences(getPrefSpooler(user).getAllMetadata());
        }

        @Override
        public String get(String name) {
            Spooler.Metadata metadata = getPrefSpooler(user).getMetadata(name);
            // A missing key gives null; this reads the metadata directly, without the system-name
            // filter that getAll applies.
            return (metadata != null) ? metadata.getValue() : null;
        }

        @Override
        public void update(Map<String, String> preferences) {
            DefaultUserPreferencesManager.this.update(user, preferences);
        }

        @Override
        public void put(String name, String value) {
            DefaultUserPreferencesManager.this.put(user, name, value);
        }

        @Override
        public void remove(String name) {
            DefaultUserPreferencesManager.this.remove(user, name);
		}

        @Override
        public void update() {
            DefaultUserPreferencesManager.this.update(user);
        }
	}

    private static class DummyUserPreferences implements UserPreferences {
        /**
         * Static state: every caller of the dummy shares this instance and its map.
         */
        static UserPreferences instance = new DummyUserPreferences();

        static Map<String, String> map = new ConcurrentHashMap<String, String>();

        private static UserPreferences instance() {
            return instance;
        }

        @Override
        public Map<String, String> getAll() {
            // Returns the live map, so callers see and can change its contents.
            return map;
        }

        @Override
		public String get(String name) {
			return map.get(name);
		}

        @Override
        public void update(Map<String, String> preferences) {
            map.putAll(preferences);
        }

        @Override
        public void put(String name, String value) {
            // ConcurrentHashMap rejects null keys and values, so a null name or value throws
            // NullPointerException here.
            map.put(name, value);
		}

        @Override
        public void remove(String name) {
            map.remove(name);
		}

        @Override
        public void update() {
            // do nothing
        }
	}
}
