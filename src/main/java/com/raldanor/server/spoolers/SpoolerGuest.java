/*
 * Serializable spooler owner, identified by a username id and carrying a free-form map of string
 * attributes. The groups set is parsed once from the comma-separated "groups" attribute. addGroup
 * and removeGroup write the set back to that attribute, keeping the two in step. Equality and hash
 * code use the id only. Instances come either from the username factory, which validates the name,
 * or from an XML element, whose text becomes the id and whose attributes are copied.
 */
package com.raldanor.server.spoolers;

import com.raldanor.common.utils.Utils;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * This class represents the owner of a Spooler object.
 * 
 * It is identified by the username of the guest that has been set as owner,
 * together with optional attributes such as name and groups.
 */
public class SpoolerGuest implements Serializable {
    
    private final String id;
    /**
     * Holds its own copy of the caller's attributes, so later changes to the passed map do not
     * reach this guest.
     */
    private final Map<String, String> attributes = new HashMap<>();
    
    /**
     * Returned directly by getGroups. Changes made through that reference are not written back to
     * the groups attribute; those made by addGroup and removeGroup are.
     */
    private final Set<String> groups;
    
    private SpoolerGuest(final String id, final Map<String, String> attributes) {
        this.id = id;
        
        if ( attributes != null ) {
            this.attributes.putAll(attributes);
        }
        
        this.groups = parseGroupString(this.attributes.get("groups"));
    }
    
    private SpoolerGuest(final String id) {
        this(id, null);
    }
    
    public static SpoolerGuest newSpoolerGuest(final String username) {
        return newSpoolerGuest(username, null);
    }
    
    private static SpoolerGuest newSpoolerGuest(final String username, final Map<String, String> attributes) {
        // Rejects usernames that Utils.isVoid flags, with an IllegalArgumentException.
        if ( Utils.isVoid(username) ) {
            throw new IllegalArgumentException(new StringBuilder("Invalid (")
                    .append(username).append(") username for SpoolerGuest")
                    .toString());
        }
        
        return new SpoolerGuest(username, attributes);
    }
    
    /**
     * Skips the username check. The id is the element's full text content, and every XML
     * attribute, including name and groups, is copied.
     */
    public static SpoolerGuest newSpoolerGuest(final Element tag) {
        final Map<String, String> attributes = new HashMap<>();
        final NamedNodeMap xmlAttributes = tag.getAttributes();
        
        for (int i = 0; i < xmlAttributes.getLength(); i++) {
            final Attr item = (Attr) xmlAttributes.item(i);
            attributes.put(item.getName(), item.getValue());
        }
        
        return new SpoolerGuest(tag.getTextContent(), attributes);
    }
    
    public String getId() {
        return id;
    }
    
    public Set<String> getGroups() {
        return groups;
    }
    
    /**
     * For example, "a, b" splits into "a" and " b", which gives {a, b} after trimming. Pieces that
     * Utils.isVoid flags are dropped, and a void input gives an empty set.
     */
    private static Set<String> parseGroupString(String restrictVisibilityTo) {
        final Set<String> result = new HashSet<String>();

        if (!Utils.isVoid(restrictVisibilityTo)) {
            final String[] split = restrictVisibilityTo.split(",");
            for (String group : split) {
                if (!Utils.isVoid(group)) {
                    result.add(group.trim());
                }
            }

            return result;
        } else {
            return result;
        }
    }
    
    public Map<String, String> getAttributes() {
        return Collections.unmodifiableMap(this.attributes);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (obj.getClass() != getClass()) {
            return false;
        }
        SpoolerGuest rhs = (SpoolerGuest) obj;
        // Only the id is compared, so guests with the same username but different names or groups
        // are equal.
        return new EqualsBuilder().append(this.id, rhs.id).isEquals();
    }
    
    @Override
    public int hashCode() {
        // Consistent with equals; id must be non-null here.
        return id.hashCode();
    }
    
    
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return String.format(
            "username (%s), attributes (%s)",
            this.id, this.attributes.toString());
    } 
    
    public String getName() {
        final String name = attributes.get("name");
        // A missing name reads as an empty string.
        return name != null? name : "";
    }
    
    public void setName(final String name) {
        // A null name is ignored rather than clearing the attribute.
        if ( name != null ) {
            attributes.put("name", name);
        }
    }
    
    public void addGroup(final String group) {
        groups.add(group);
        // Rewrites the attribute from the whole set in HashSet iteration order. For example, {a,
        // b} plus c gives "a,b,c" in some order. Adding a group already present leaves the set
        // unchanged.
        attributes.put("groups", StringUtils.join(this.groups, ","));
    }
    
    
    public void removeGroup(final String group) {
        groups.remove(group);
        // Removing an absent group still rewrites the attribute, and removing the last group
        // leaves it as an empty string.
        attributes.put("groups", StringUtils.join(this.groups, ","));
    }

}
