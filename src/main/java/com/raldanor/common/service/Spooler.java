/*
 * Defines a serializable spooler with URI, owner, agent, time to live, working directory, metadata
 * and guests, plus names of the metadata keys it uses. The nested Metadata holds one key and value
 * and an optional set of groups that may see it; isVisibleTo checks a guest against those groups.
 */
package com.raldanor.common.service;

import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.spoolers.SpoolerGuest;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public interface Spooler extends Serializable {

	// interface constants
	public static final String SPOOLER_PREFIX = "spooler://";
	/**
	 * Computed in int arithmetic as 86,400,000 milliseconds, well inside int range before widening
	 * to long.
	 */
	public static final long DEFAULT_TIME_TO_LIVE = 86400 * 1000; // 1 day

	public static final String DATA_TYPE = "data";

	public static final String METADATA_SPOOLER_TYPE = "EF_SPOOLER_TYPE";
	public static final String METADATA_SPOOLER_DATA_VISIBILITY = "EF_SPOOLER_DATA_VISIBILITY";
	public static final String METADATA_SPOOLER_HIDDEN = "EF_SPOOLER_HIDDEN";
	public static final String METADATA_SPOOLER_PROJECT = "EF_SPOOLER_PROJECT";
	public static final String METADATA_CREATOR_SERVICE_URI = "EF_CREATOR_SERVICE_URI";

	/**
	 * METADATA_SPOOLER_DATA_VISIBILITY and METADATA_CREATOR_SERVICE_URI are not in this list.
	 */
	public static final String[] EF_SYSTEM_METADATA_NAMES = { METADATA_SPOOLER_HIDDEN, METADATA_SPOOLER_PROJECT, METADATA_SPOOLER_TYPE };

	public static final String[] EF_READONLY_METADATA_NAMES = { METADATA_SPOOLER_TYPE };

	public String getName();

	public void setName(String name);

	public void save(ObjectOutputStream oos) throws IOException;

	public boolean canLive();

	public long creationTime();

	public long ttl();

	public long lifeTime();

	@Deprecated
	/**
	 * Gets just the logged username
	 */
	public User getUser();

	/**
	 * Gets the FQN of the owner
	 */
	public String getOwnerName();

	public AgentInfo getAgent();

	public String getBaseDir();

	public String getURI();

	public File getWorkingDirectory();

	/**
	 * Deprecated: value don't take in account the text of the spooler
	 * @return the length of the spooler data
	 */

	@Deprecated
	public int length();

	public int length(final boolean includeText);

	public void resetAgent(SpoolerInfo spoolerInfo);

	public void resetTTL(SpoolerInfo spoolerInfo);

	public void forceServerLocal(boolean forced);

	public boolean isServerLocal();

	@Deprecated
	public void setAttribute(String key, Object value);

	@Deprecated
	public Object getAttribute(String key);

	public Collection<Metadata> getAllMetadata();

	public void setMetadata(final String key, final String value);

	public void setMetadata(final Metadata metadata);

	public void setMetadata(final Map<String, Metadata> metaKeyToMetaValues);

	public Metadata getMetadata(final String metadataKey);

	public void removeMetadata(final String key);

	// sets the time the spooler should expire
	public void setExpirationTime(long expirationTime);

	// extends the ttl of a spooler by millis milliseconds
	public void extendTTL(long millis);

	public boolean livesForever();

	public boolean isHidden();
	
	public SpoolerGuest getGuest(String userOrGroupName);

	public Set<SpoolerGuest> getGuests();

	public void add(SpoolerGuest spoolerGuest);

	public void remove(SpoolerGuest spoolerGuest);

	public boolean hasGuest(String string);

	public boolean belongsTo(User user);

	public void setGuests(Set<SpoolerGuest> guests);

	public void setGroupGuests(String string, Map<String, String> guests);

	public String getType();

	public boolean isDeleted();

	void refresh();

	/**
	 * No method changes a Metadata after construction, and restrictVisibilityTo is never null;
	 * getVisibilityGroups hands out only a read-only view.
	 */
	public static class Metadata implements Serializable {

		private final String key;
		private final String value;
		private final Set<String> restrictVisibilityTo;

		/**
		 * The visibility argument is a comma-separated group list, parsed by parseGroupString.
		 */
		public Metadata (final String key, final String value, String restrictVisibilityTo) {
			this(key, value, parseGroupString(restrictVisibilityTo));
		}

		/**
		 * A null key is rejected while a null value is allowed; the given groups are copied, so
		 * later changes to the caller's set do not affect this entry.
		 */
		public Metadata (final String key, final String value, final Set<String> restrictVisibilityTo) {
			this.restrictVisibilityTo = new HashSet<String>();

			if (key == null) throw new IllegalArgumentException("(null) key");

			this.key = key;
			this.value = value;               
			if (restrictVisibilityTo != null) this.restrictVisibilityTo.addAll(restrictVisibilityTo); 
		}

		/**
		 * With no groups the entry is visible to every guest.
		 */
		public Metadata(final String key, final String value) {
			this(key, value, (Set<String>)null);
		}

		/**
		 * An empty group set means visible to all; otherwise one shared group is enough, e.g.
		 * restriction {ops} and guest groups {dev, ops} gives true.
		 */
		public boolean isVisibleTo(final SpoolerGuest guest) {
			return restrictVisibilityTo.isEmpty() || !Collections.disjoint(guest.getGroups(), restrictVisibilityTo);
		}

		/**
		 * Splits on commas, trims each part and skips parts Utils.isVoid rejects, e.g. "admins,
		 * ops" gives {admins, ops}; a void input gives an empty set.
		 */
		private static Set<String> parseGroupString(final String restrictVisibilityTo) {
			Set<String> result = new HashSet<String>();
			if (!Utils.isVoid(restrictVisibilityTo)) {
				for (String group : restrictVisibilityTo.split(",")) {
					if (!Utils.isVoid(group))
						result.add(group.trim());
				}
			}
			return result;
		}

		public String getKey() {
			return this.key;
		}

		public String getValue() {
			return this.value;
		}

		public Set<String> getVisibilityGroups()
		{
			return Collections.unmodifiableSet(restrictVisibilityTo);
		}

		@Override
		public String toString() {
			return String.format("Key (%s), value (%s), restrictVisibilityTo (%s)",
					key, value, restrictVisibilityTo);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((key == null) ? 0 : key.hashCode());
			result = prime * result + ((value == null) ? 0 : value.hashCode());
			result = prime
					* result
					+ ((restrictVisibilityTo == null) ? 0:restrictVisibilityTo.hashCode());
			return result;
		}

		/**
		 * Equality covers key, value and groups, so two entries with the same key but different
		 * values or groups are not equal, matching hashCode.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (!(obj instanceof Metadata)) return false;
			Metadata other = (Metadata) obj;
			if (key == null) {
				if (other.key != null) return false;
			} else if (!key.equals(other.key)) return false;
			if (value == null) {
				if (other.value != null) return false;
			} else if (!value.equals(other.value)) return false;
			if (restrictVisibilityTo == null) {
				if (other.restrictVisibilityTo != null) return false;
			} else if (!restrictVisibilityTo.equals(other.restrictVisibilityTo)) return false;
			return true;
		}
	}
}
