package com.raldanor.repository;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.utils.DateFormatter;
import com.raldanor.common.utils.TTL;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.server.spoolers.SpoolerGuest;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Interface to SpoolerRepository's internals suitable to outside world
 * 
 */
public class SpoolerDetails {

    private static final String EF_SPOOLER = "ef:spooler";

    private static final String URI = "uri";

    /** 
     * Session Spooler type
     */
    public static final String TYPE_SESSION = "session";

    /** 
     * Data Spooler type
     */
    public static final String TYPE_DATA = "data";

    /**
     * The Spooler we represent in this class
     */
    private final Spooler spooler;

    /**
     * Protected constructor of SpoolerDetails
     * 
     * @param spooler
     *            the Spooler objec to which this class is linked
     */
    protected SpoolerDetails(final Spooler spooler) {
        // A non-null URI is required because hashCode and equals dereference it without null
        // checks.
        if (spooler == null) {
            throw new IllegalArgumentException("Null spooler");
        }
        if (spooler.getURI() == null) {
            throw new IllegalArgumentException("Spooler cannot have null URI");
        }
        this.spooler = spooler;
    }

    /**
     * @return the log for the runtime class of this instance
     */
    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

    /*
     * We assume hash code generation behaves well while hashing by session
     * URI.
     */
    @Override
    public int hashCode() {
        // Hash comes from the URI only, matching equals. Two wrappers around different Spooler
        // objects with the same URI are equal and hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + spooler.getURI().hashCode();
        return result;
    }

    /*
     * We just check the URI for equality. It should suffice to assume sessions
     * with the same URI are the same session but for the session instance
     * itself.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // instanceof lets a subclass instance equal a base instance with the same URI.
        if (!(obj instanceof SpoolerDetails)) {
            return false;
        }
        final SpoolerDetails other = (SpoolerDetails) obj;
        if (!spooler.getURI().equals(other.spooler.getURI())) {
            return false;
        }
        return true;
    }

    // --- SPOOLER MANIPULATION -----------------------------------------------

    /**
     * Checks if the current context user has write authorization on this
     * spooler
     * 
     * @return true if the user has such authorization, false otherwise.
     */
    public boolean checkWriteAuthorization() {
        // Authorization failure is logged and returned as false, never thrown. The user is taken
        // from the current context on every call.
        boolean res = false;
        final User user = getCurrentUser();
        try {
            AuthorizationChecks.checkWriteAuthorizationOnSpooler(user, spooler);
            res = true;
        } catch (final UnauthorizedOperationException e) {
            getLog().warn(
                    "user (" + user.getUsername() + ") is not authorized to modify attributes of spooler ("
                            + spooler.getURI() + ")");
        }
        return res;
    }

    /**
     * @return the current <code>User</code>
     */
    private static User getCurrentUser() {
        return ContextUtils.getContext().getUser();
    }

    /**
     * @return the spooler's uri
     */
    public String getUri() {
        return spooler.getURI();
    }

    /**
     * @return the spooler's path
     */
    public String getPath() {
        return spooler.getWorkingDirectory().getAbsolutePath();
    }

    /**
     * @return the name of this spooler
     */
    public String getName() {
        return spooler.getName();
    }

    /**
     * 
     * @return the type 
     */
    public String getType() {
        return spooler.getType();
    }

    /**
     * Sets a new name for the spooler
     * 
     * @param name
     *            the spooler's name
     * @return true if the name was set, false otherwise (e.g. unauthorized)
     */
    public boolean setName(final String name) {
        boolean res = false;
        // Every writer checks authorization, mutates and saves while holding the Spooler's
        // monitor, so updates through wrappers sharing the same Spooler instance are applied and
        // persisted one at a time. Wrappers of distinct Spooler objects with the same URI do not
        // share the lock.
        synchronized (spooler) {
            res = checkWriteAuthorization();
            if (res) {
                spooler.setName(name);
                save();
            }
        }
        return res;
    }

    /**
     * @return the creation time
     */
    public Date getCreationTime() {
        // creationTime and lifeTime are read as epoch milliseconds.
        return new Date(spooler.creationTime());
    }

    /**
     * @return the last modification time
     */
    public Date getModificationTime() {
        // Uses the working directory's timestamp. File.lastModified returns 0 for a missing
        // directory, which gives the 1970 epoch.
        return new Date(spooler.getWorkingDirectory().lastModified());
    }

    /**
     * @return the expiration time
     */
    public Date getExpirationTime() {
        // Only meaningful when livesForever is false; toNode omits it otherwise.
        return new Date(spooler.lifeTime());
    }

    /**
     * @return the spooler's owner
     */
    public String getUser() {
        return spooler.getOwnerName();
    }

    /**
     * @return true if this spooler will not be deleted nor time out
     */
    public boolean livesForever() {
        return spooler.livesForever();
    }

    /**
     * Returns all the spooler metadata readable by the current user
     * 
     * @return the spooler metadata
     */
    public Map<String, String> getAllMetadata() {
        // Returns a new map holding only the entries the current user may read. A later duplicate
        // key overwrites an earlier one.
        final Map<String, String> metadataMap = new HashMap<String, String>();
        synchronized (spooler) {
            for (final Spooler.Metadata metadata : AuthorizationChecks.filterReadableSpoolerMetadata(getCurrentUser(),
                    spooler, getLog())) {
                metadataMap.put(metadata.getKey(), metadata.getValue());
            }
            return metadataMap;
        }
    }

    /**
     * Returns the session metadata for matching <code>key</code>
     * 
     * @param key
     *            the metadata attribute name
     * @return the session metadata, or null if not found
     */
    public String getMetadata(final String key) {
        final User user = getCurrentUser();
        synchronized (spooler) {
            // A missing key and an unauthorized read both return null, so callers cannot tell them
            // apart.
            try {
                AuthorizationChecks.checkReadAuthorizationOnSpoolerMetadata(user, spooler, key);
                final Spooler.Metadata m = spooler.getMetadata(key);
                if (m == null) {
                    return null;
                } else {
                    return m.getValue();
                }
            } catch (final UnauthorizedOperationException e) {
                getLog().warn("user (" + user.getUsername() + ") is not authorized to read metadata for spooler ("
                        + key + ")");
                return null;
            }
        }
    }

    /**
     * Sets the spooler metadata for matching <code>key</code> and <code>value</code>, unrestricted visibility
     * 
     * @param key
     *        the metadata attribute name
     * @param value
     *        the value to set
     * @return true if the metadata value was set, false otherwise
     */
    public boolean setMetadata(final String key, final String value) {
        // A null restriction means the metadata is visible without group limits.
        return setMetadata(key, value, null);
    }

    /**
     * Sets the spooler metadata for matching <code>key</code> and <code>value</code> according to the specified visibility.
     * 
     * @param key
     *        the metadata attribute name
     * @param value
     *        the value to set
     * @param restrictVisibilityTo
     *        optional comma separated list of groups by whom the metadata is visible
     * @return true if the metadata value was set, false otherwise
     */
    public boolean setMetadata(final String key, final String value, final String restrictVisibilityTo) {
        boolean res;
        synchronized (spooler) {
            res = checkWriteAuthorization();
            if (res) {
                final Spooler.Metadata metadata = new Spooler.Metadata(key, value, restrictVisibilityTo);
                spooler.setMetadata(metadata);
                save();
            }
        }
        return res;
    }

    /**
     * Removes the spooler metadata for matching <code>key</code>
     * 
     * @param key
     *            the metadata attribute name
     * @return true if the metadata value was removed, false otherwise
     */
    public boolean removeMetadata(final String key) {
        boolean res;
        synchronized (spooler) {
            res = checkWriteAuthorization();
            if (res) {
                spooler.removeMetadata(key);
                save();
            }
        }
        return res;
    }

    /**
     * Uses a <code>metadataMap</code> to set multiple metadata attributes at
     * once
     * 
     * @param metadataMap
     *            the metadata map
     * @return true if the metadata were successfully set, false otherwise
     */
    public boolean setMetadata(final Map<String, String> metadataMap) {
        boolean res;
        synchronized (spooler) {
            res = checkWriteAuthorization();
            if (res) {
                // Set the metadata into the session
                for (final Map.Entry<String, String> entry : metadataMap.entrySet()) {
                    spooler.setMetadata(entry.getKey(), entry.getValue());
                }
                // saving them into the persistence
                save();
            }
        }
        return res;
    }

    /**
     * Saves the Spooler changes to the SpoolerRepository
     */
    private void save() {
        // The repository is located again on each save.
        repository().update(spooler);
    }

    /**
     * destroy the spooler
     * 
     * @return true if the spooler was successfully removed, false otherwise
     */
    public boolean destroy() {
        synchronized (spooler) {
            boolean res = checkWriteAuthorization();
            if (res) {
                // Returns the repository's delete result. A ServiceExecuteException is logged and
                // turned into false.
                try {
                    return repository().delete(spooler);
                } catch (final ServiceExecuteException sse) {
                    getLog().warn(String.format("RemoveSpoolerService failed on spooler (%s)", spooler.getURI()), sse);
                    return false;
                }
            }
            return res;
        }
    }

    /**
     * Returns the SpoolerRepository stub
     * 
     * @return the SpoolerRepository stub
     */
    private SpoolerRepository repository() {
        return Utils.locate(SpoolerRepository.class);
    }

    @Override
    public String toString() {
        return getUri();
    }

    /**
     * Extends the amount of time the spooler will live.
     * 
     * @param ttl
     *            the textual time to live, parsed by {@link TTL#getTime(String)}
     * @return true if the TTL has been successfully set, false otherwise
     */
    public boolean setTTL(final String ttl) {
        boolean res;
        synchronized (spooler) {
            res = checkWriteAuthorization();
            if (res) {
                // The textual TTL is parsed by TTL.getTime before extending.
                spooler.extendTTL(TTL.getTime(ttl));
                save();
            }
        }
        return res;
    }

    /**
     * Extends the time the spooler will live, or replaces it with "forever".
     * 
     * @param ttl
     *            the textual time to live, parsed by {@link TTL#getTime(String)}
     * @return true if the TTL has been successfully set, false otherwise
     */
    public boolean extendOrReplaceTTL(final String ttl) {
        return setTTL(ttl);
    }

    // --- DOM SERIALIZATION --------------------------------------------------
    /**
     * @return the DOM equivalent
     * @throws DOMException
     *             on errors
     */
    public Element toNode() throws DOMException {
        // Creates a fresh document and makes the spooler element its root, so the returned element
        // belongs to that new document.
        final DocParser docParser = Utils.locate(DocParser.class);
        final Document doc = docParser.newDocument();
        final Element element = toNode(doc);
        doc.appendChild(element);
        return element;
    }

    /**
     * @param doc
     *            document to be used to create the elements
     * @return the DOM equivalent
     * @throws DOMException
     *             on errors
     * 
     */
    public Element toNode(final Document doc) throws DOMException {
        Element element, tmpEl;
        synchronized (spooler) {
            // Child order: name, owner, guests (only if any), creation time, last-modified time,
            // expiration (only if not forever), metadata, then subclass extras. The whole tree is
            // built under the spooler lock so it reflects one consistent state.
            element = doc.createElementNS("http://www.vendor.example/2000/namespace", EF_SPOOLER);
            element.setAttribute(URI, getUri());

            /* Add session name */
            tmpEl = doc.createElementNS("http://www.vendor.example/2000/namespace", "ef:name");
            tmpEl.setTextContent(getName());
            element.appendChild(tmpEl);

            /* Add user username */
            tmpEl = doc.createElementNS("http://www.vendor.example/2000/namespace", "ef:owner");
            tmpEl.setTextContent(getUser());
            element.appendChild(tmpEl);

            // add spooler guests
            Set<SpoolerGuest> guests = spooler.getGuests();
            if (!guests.isEmpty()) {
                tmpEl = doc.createElementNS("http://www.vendor.example/2000/namespace", "ef:guests");
                for (SpoolerGuest guest : spooler.getGuests()) {
                    Element guestEl = doc.createElementNS("http://www.vendor.example/2000/namespace", "ef:guest");
                    guestEl.setTextContent(guest.getId());
                    Set<Map.Entry<String, String>> entrySet = guest.getAttributes().entrySet();
                    for (Map.Entry<String, String> entry : entrySet) {
                        // Each guest attribute key becomes an XML attribute name. A key that is
                        // not a legal XML name makes setAttribute throw DOMException.
                        guestEl.setAttribute(entry.getKey(), entry.getValue());
                    }
                    tmpEl.appendChild(guestEl);
                }
                element.appendChild(tmpEl);
            }

            /* Add creation time */
            tmpEl = doc.createElementNS("http://www.vendor.example/2000/namespace", "ef:creation-time");
            tmpEl.setTextContent(DateFormatter.formatDateAsRFC3339(getCreationTime()));
            element.appendChild(tmpEl);

            /* Add last modification time */
            tmpEl = doc.createElementNS("http://www.vendor.example/2000/namespace", "ef:last-modified-time");
            tmpEl.setTextContent(DateFormatter.formatDateAsRFC3339(getModificationTime()));
            element.appendChild(tmpEl);

            if (!livesForever()) {
                tmpEl = doc.createElementNS("http://www.vendor.example/2000/namespace", "ef:expiration-time");
                tmpEl.setTextContent(DateFormatter.formatDateAsRFC3339(getExpirationTime()));
                element.appendChild(tmpEl);
            }

            /* Add session's metadata attributes */
            addMetadataElement(doc, element);

            // Overrides of addExtra run while the spooler lock is held.
            addExtra(doc, element);
        }
        return element;
    }

    /**
     * Hook to add further details to the spooler element
     * 
     * @param doc
     *            the XML document
     * @param element
     *            the element to which add the details
     */
    protected void addExtra(final Document doc, final Element element) {
        // do nothing, sub-classes may override
    }

    private void addMetadataElement(final Document doc, final Element element) {
        // Only metadata the current user may read is serialized, so the same spooler can yield
        // different XML per user.
        for (final Spooler.Metadata metadata : AuthorizationChecks.filterReadableSpoolerMetadata(getCurrentUser(),
                spooler, getLog())) {
            final Element metadataElement = createTag(doc, metadata);
            element.appendChild(metadataElement);
        }
    }

    /**
     * Creates an XML element for the given spooler metadata. For example an element looks like:
     * <p>
     * <code>  
     *  &lt;ef:metadata attribute="<i>attribute-name</i>" restrict-visibility-to="<i>attribute-restrict-visibility</i>">
     *      <i>attribute-value</i>
     *  &lt;/ef:metadata&gt;
     * </code>
     * </p>
     * The "restrict-visibility-to" attribute is optional.
     * @param doc
     *        the XML document
     * @param metadata
     *        the metadata to build the element
     * @return an element representing the given spooler metadata
     */
    private static Element createTag(final Document doc, final Spooler.Metadata metadata) {
        final Element metadataElement = doc.createElementNS("http://www.vendor.example/2000/namespace", "ef:metadata");
        metadataElement.setAttribute("attribute", metadata.getKey());
        // restrict-visibility-to is written only for a non-empty group list, joined with commas;
        // for example, [a, b] gives "a,b".
        if (!metadata.getVisibilityGroups().isEmpty()) {
            metadataElement.setAttribute("restrict-visibility-to",
                    StringUtils.join(metadata.getVisibilityGroups(), ","));
        }
        metadataElement.setTextContent(metadata.getValue());
        return metadataElement;
    }

    /**
     * Sets the list of guests for this session for a given group.
     * 
     * @param group
     *            an arbitrary group name
     * @param usernames
     *            the user names by whom this session can be retrieved
     *
     * @return true if the guests were set, false otherwise
     */
    public boolean setGroupGuests(final String group, final String... usernames) {
        // Every username maps to a null display name. Duplicate usernames collapse to one entry;
        // for example, ("g", "u1", "u1") gives {u1=null}.
        final Map<String, String> usersMap = new HashMap<String, String>();
        for (final String username : usernames) {
            usersMap.put(username, null);
        }
        return setGroupGuests(group, usersMap);
    }

    /**
     * Sets the list of guests for this session for a given group. Each group
     * can have zero or more guests
     * 
     * @param group
     *            an arbitrary group name
     * @param users
     *            a map (identifier=>name) of users guesting this session
     * 
     * @return true if the guests were set, false otherwise
     */
    public boolean setGroupGuests(final String group, final Map<String, String> users) {
        boolean res;
        synchronized (spooler) {
            res = checkWriteAuthorization();
            if (res) {
                spooler.setGroupGuests(group, users);
                save();
            }
        }
        return res;
    }

    /**
     * Returns the identifiers of the guests of this spooler.
     * 
     * @return a set of guest identifiers
     */
    public Set<String> getGuestUsers() {
        // Collects guest ids across all groups into a new set, so an id guesting in several groups
        // appears once.
        final Set<String> guests = new HashSet<String>();
        final Set<SpoolerGuest> spoolerGuests = spooler.getGuests();
        for (final SpoolerGuest spoolerGuest : spoolerGuests) {
            guests.add(spoolerGuest.getId());
        }
        return guests;
    }

    public boolean isData() {
        final String type = getType();
        // A null or blank type counts as data; for example, "" gives true and "session" gives
        // false.
        if (TYPE_DATA.equals(type) || Utils.isVoid(type)) {
            return true;
        }
        return false;
    }

    /**
     * Refresh the internal state of this object from the persistence layer if
     * data layer has changed
     */
    public void refresh() {
        spooler.refresh();
    }
}
