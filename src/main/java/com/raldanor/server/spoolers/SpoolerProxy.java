/*
 * Overlays local state on a wrapped SpoolerImpl. The superclass fields (alias, agent,
 * expiration/TTL, agent path, attributes, metadata and guests) take precedence, and anything left
 * unset falls back to the wrapped spooler. Removals are recorded as null entries in the local
 * maps, and updateMap turns them into deletions when local and wrapped maps are merged. update
 * copies the local overrides into a replacement spooler and then swaps it in. clean resets the
 * overlay so every getter falls back again. refresh reloads the wrapped spooler from the
 * repository by the URI captured at construction. Owner, user, save and belongsTo always go
 * straight to the wrapped spooler.
 */
package com.raldanor.server.spoolers;

import com.raldanor.common.User;
import com.raldanor.common.service.AgentInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Proxy the spooler action. This is used only to handle deletion/addition of
 * specific attributes/metadata and/or permissions
 *
 */
final class SpoolerProxy extends SpoolerImpl {

	/**
	 * Only used by refresh to reload the wrapped spooler; transient, so Java serialization skips
	 * it.
	 */
	private final transient DefaultSpoolerRepository repository;
	private final String spoolerUri;
	/**
	 * Read-through target; replaced by update and refresh, so the URI is kept separately in
	 * spoolerUri.
	 */
	private SpoolerImpl itsSpooler;

	/**
	 * Set by setAgent and cleared by clean; it tells update to forward the local agent even when
	 * that agent is null.
	 */
	private boolean setAgentInfo = false;

	protected SpoolerProxy(SpoolerImpl xmlSpooler,
			DefaultSpoolerRepository repository) {
		super(xmlSpooler);
		itsSpooler = xmlSpooler;
		spoolerUri = xmlSpooler.getURI();
		this.repository = repository;
	}

	/**
	 * Return the spooler name. The local alias is returned if it is set.
	 */
	@Override
	public final synchronized String getName() {
		if (getAlias() != null) {
			return getAlias();
		}
		return getSpooler().getName();
	}

	private SpoolerImpl getSpooler() {
		return itsSpooler;
	}

	@Override
	public void save(ObjectOutputStream out) throws IOException {
		getSpooler().save(out);
	}

	@Override
	protected long getTimeToLive() {
		// A local TTL of zero or more wins, and a negative one means unset. For example, after
		// clean sets -1, the wrapped spooler's TTL is returned.
		return (super.getTimeToLive() >= 0) ? super.getTimeToLive()
				: getSpooler().getTimeToLive();
	}

	@Override
	protected long getExpirationTime() {
		// Unlike TTL, only a strictly positive local value wins, so a local expiration of 0 also
		// falls back to the wrapped spooler.
		return (super.getExpirationTime() > 0) ? super.getExpirationTime()
				: getSpooler().getExpirationTime();
	}

	@Override
	@Deprecated
	public User getUser() {
		return itsSpooler.getUser();
	}

	@Override
	public String getOwnerName() {
		return itsSpooler.getOwnerName();
	}

	@Override
	public AgentInfo getAgent() {
		return (super.getAgent() != null) ? super.getAgent() : getSpooler()
				.getAgent();
	}

	@Override
	protected void setAgent(AgentInfo agent) {
		setAgentInfo = true;
		super.setAgent(agent);
	}

	@Override
	protected File getAgentAbstractPath() {
		return (super.getAgentAbstractPath() != null) ? super
				.getAgentAbstractPath() : itsSpooler.getAgentAbstractPath();
	}

	@Override
	public void setAttribute(String name, Object value) {
		// Writes only to the local map and leaves the wrapped spooler's attributes untouched.
		getAttributesMap().put(name, value);
	}

	@Override
	public Object getAttribute(String name) {
		// Uses containsKey rather than a null check, so a key present locally shadows the wrapped
		// value even when it maps to null.
		return getAttributesMap().containsKey(name) ? getAttributesMap().get(
				name) : getSpooler().getAttribute(name);
	}

	@Override
	public Collection<Spooler.Metadata> getAllMetadata() {
		final Map<String, Spooler.Metadata> map = updateMap(getSpooler()
				.getMetadataMap(), super.getMetadataMap());
		return Collections.unmodifiableCollection(map.values());
	}

	@Override
	public synchronized Spooler.Metadata getMetadata(String name) {
		return super.getMetadataMap().containsKey(name) ? super
				.getMetadataMap().get(name) : getSpooler().getMetadata(name);
	}

	@Override
	public synchronized void removeMetadata(String name) {
		// Read-only names are not tombstoned; the request is only logged.
		if (isReadOnly(name)) {
			getLog().warn(
					"Spooler (" + getURI() + ") - " + "metadata (" + name
							+ ") cannot be removed.");
		} else {
			// Stores a null tombstone instead of removing the key, so getMetadata returns null
			// instead of the wrapped value and updateMap later deletes the entry.
			super.getMetadataMap().put(name, null);
		}
	}

	@Override
	public SpoolerGuest getGuest(String guestID) {
		return super.getGuestsMap().containsKey(guestID) ? super
				.getGuestsMap().get(guestID) : getSpooler().getGuest(guestID);
	}

	/**
	 * Applies dump onto map in place and returns the same map object. Non-null values overwrite,
	 * and null values delete. Example: map {a:1, b:2} with dump {b:null, c:3} becomes {a:1, c:3}.
	 */
	static <T> Map<String, T> updateMap(Map<String, T> map, Map<String, T> dump) {
		for (java.util.Map.Entry<String, T> entry : dump.entrySet()) {
			if (entry.getValue() != null) {
				map.put(entry.getKey(), entry.getValue());
			} else {
				map.remove(entry.getKey());
			}
		}
		return map;
	}

	@Override
	public Set<SpoolerGuest> getGuests() {
		final Map<String, SpoolerGuest> map = updateMap(getSpooler()
				.getGuestsMap(), super.getGuestsMap());
		// Copies the merged values into a new HashSet, so callers get a detached set.
		return new HashSet<SpoolerGuest>(map.values());
	}

	@Override
	public void remove(SpoolerGuest guest) {
		// Tombstones the guest by id so the removal survives a merge through updateMap.
		getGuestsMap().put(guest.getId(), null);
	}

	@Override
	public boolean hasGuest(String userID) {
		return super.hasGuest(userID) || getSpooler().hasGuest(userID);
	}

	@Override
	protected User getOwner() {
		return itsSpooler.getOwner();
	}

	@Override
	public boolean belongsTo(User u) {
		return itsSpooler.belongsTo(u);
	}

	@Override
	public void setGuests(Set<SpoolerGuest> guests) {
		// Tombstones every id already in the local map; the new set then overwrites its own ids
		// with real guests.
		for (String userID : getGuestsMap().keySet()) {
			getGuestsMap().put(userID, null);
		}
		for (SpoolerGuest guest : guests) {
			getGuestsMap().put(guest.getId(), guest);
		}
	}

	@Override
	public void setGroupGuests(String key, Map<String, String> usersToAdd) {
		// Locks the local guest map so two setGroupGuests calls on this proxy run one after the
		// other.
		synchronized (getGuestsMap()) {
			for (Map.Entry<String, String> entry : usersToAdd.entrySet()) {
				final String userID = entry.getKey();
				final String realname = entry.getValue();
				final SpoolerGuest guest;
				// A guest that hasGuest reports but whose entry was tombstoned (getGuest returns
				// null) is recreated fresh.
				if (!hasGuest(userID) || getGuest(userID) == null) {
					guest = SpoolerGuest.newSpoolerGuest(userID);
				} else {
					guest = getGuest(userID);
				}
				guest.setName(realname);
				guest.addGroup(key);
				add(guest);
			}
			// Second pass: each current guest missing from usersToAdd loses this group, and a
			// guest left with no groups is tombstoned.
			for (SpoolerGuest guest : getGuests()) {
				if (!usersToAdd.containsKey(guest.getId())) {
					guest.removeGroup(key);
					if (guest.getGroups().isEmpty()) {
						getGuestsMap().put(guest.getId(), null);
					} else {
						add(guest);
					}
				}
			}
		}
	}

	String getSpoolerUri() {
		return spoolerUri;
	}

	void update(SpoolerImpl updatedSpooler) {
		// Agent, expiration/TTL, agent path and alias are copied only where a local override
		// exists, so the replacement otherwise keeps its own values.
		if (isSetAgentInfo()) {
			updatedSpooler.setAgent(super.getAgent());
		}
		if (super.getExpirationTime() > 0) {
			updatedSpooler.setExpirationTTLTimes(super.getExpirationTime(),
					super.getTimeToLive());
		}
		if (super.getAgentAbstractPath() != null) {
			updatedSpooler.setAgentAbstractPath(super.getAgentAbstractPath());
		}
		if (super.getAlias() != null) {
			updatedSpooler.setAlias(super.getAlias());
		}
		updateMap(updatedSpooler.getMetadataMap(), super.getMetadataMap());
		updateMap(updatedSpooler.getGuestsMap(), super.getGuestsMap());

		// isServerLocalEnabled here still combines the local flag with the previous wrapped
		// spooler, because the swap happens last.
		if (isServerLocalEnabled() != updatedSpooler.isServerLocalEnabled()) {
			updatedSpooler.setServerLocalEnabled(isServerLocalEnabled());
		}

		// The swap comes after all copying so that the reads above still see the old wrapped
		// spooler.
		itsSpooler = updatedSpooler;
	}

	boolean isSetAgentInfo() {
		return setAgentInfo;
	}

	@Override
	protected boolean isServerLocalEnabled() {
		// Enabled only when both the local flag and the wrapped spooler's flag are set.
		if (super.isServerLocalEnabled() && getSpooler().isServerLocalEnabled()) {
			return true;
		}
		return false;
	}

	void clean() {
		setAgentInfo = false;
		super.setAgent(null);
		// -1 counts as unset for both getTimeToLive (negative) and getExpirationTime (not
		// positive).
		super.setExpirationTTLTimes(-1, -1);
		super.setAlias(null);
		getMetadataMap().clear();
		getGuestsMap().clear();
	}

	@Override
	public void refresh() {
		// Replaces the wrapped spooler without touching local overrides.
		itsSpooler = repository.getSpoolerImpl(spoolerUri);
	}

	private Log getLog() {
		return LogFactory.getLog(getClass());
	}

}
