/*
 * Agent definition holding several entries, one AgentInfoImpl per ef:location descendant, or a
 * single local entry when there are none. It is its own ResourcePool: the load-balance policy
 * named by the policy attribute reads the list and moves the cursor. getUrl and getNextUrl return
 * the URL of the entry the policy picks. Equality and hash come from the entries, not from the
 * file as in the parent.
 */
package com.raldanor.server.services;

import com.raldanor.common.service.AgentInfo;
import com.raldanor.common.service.CompositeAgentInfo;
import com.raldanor.common.utils.LoadBalancePolicy;
import com.raldanor.common.utils.LoadBalancePolicyFactory;
import com.raldanor.common.utils.ResourcePool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class is an inside class
 */
class CompositeAgentInfoImpl extends AgentInfoImpl implements
        CompositeAgentInfo, ResourcePool {

    /**
     * The element type is Object to match ResourcePool.getResourceList, but this class adds only
     * AgentInfoImpl entries.
     */
    private final List<Object> agentImplList = new ArrayList<Object>();
    private int cursor;

    private final LoadBalancePolicy lbp;
    private boolean isLocal;
    private int hash;

    CompositeAgentInfoImpl(final Element elem, final String name,
            final String authority, final String file) {
        super(name, authority, file);
        // The cursor starts at -1, before the policy sets it. A hash of -1 means it is not yet
        // computed.
        cursor = -1;
        isLocal = false;
        hash = -1;
        lbp = LoadBalancePolicyFactory.getPolicy(elem.getAttribute("policy"));
        // Every entry gets the composite's name, authority and file, and differs only in host and
        // port.
        final NodeList locationNodes = elem.getElementsByTagName("ef:location");
        if (locationNodes.getLength() > 0) {
            final int length = locationNodes.getLength();
            for (int i = 0; i < length; i++) {
                agentImplList.add(new AgentInfoImpl((Element) locationNodes
                        .item(i), name, authority, file));
            }
        } else {
            // With no locations, the composite counts as local and holds one entry with no host or
            // port, whose getUrl gives "//null:-1".
            isLocal = true;
            agentImplList.add(new AgentInfoImpl(name, authority, file));
        }
    }

    // ////////
    // ////// public methods
    // ////////

    public boolean isLocal() {
        return isLocal;
    }

    public String getUrl() {
        // Each call asks the policy to choose again, so successive calls may return different
        // entries.
        return ((AgentInfo) this.lbp.chooseResource(this)).getUrl();
    }

    public String getNextUrl() {
        return ((AgentInfo) this.lbp.getNext(this)).getUrl();
    }

    // ////////
    // ////// methods from the interface ResourcePool
    // ////////

    public void setCursor(int index) {
        this.cursor = index;
    }

    public int getCursor() {
        return this.cursor;
    }

    public int getSize() {
        return this.agentImplList.size();
    }

    public List<Object> getResourceList() {
        return this.agentImplList;
    }

    public boolean equals(final Object obj) {
        if (obj instanceof CompositeAgentInfoImpl) {
            final CompositeAgentInfoImpl caii = (CompositeAgentInfoImpl) obj;
            // List.equals compares entries with AgentInfoImpl.equals, which looks only at the
            // file. Every entry shares the composite's file, so two composites with the same file
            // and the same number of entries compare equal.
            return getResourceList().equals(caii.getResourceList());
        }
        return false;
    }

    public int hashCode() {
        // The hash is computed once, from the entries' URLs joined together. For example, entries
        // //a:1 and //b:-1 hash as "//a:1//b:-1".hashCode(). A result of exactly -1 is recomputed
        // on each call.
        if (hash == -1) {
            final StringBuilder allUrls = new StringBuilder("");
            for (final Object object : getResourceList()) {
                final AgentInfo agi = (AgentInfo) object;
                allUrls.append(agi.getUrl());
            }
            hash = allUrls.toString().hashCode();
        }
        return hash;
    }

    public String toString() {
        final StringBuffer sb = new StringBuffer("CompositeAgentInfo");
        sb.append('[');
        final Iterator<Object> iterator = getResourceList().iterator();
        while (iterator.hasNext()) {
            sb.append(((AgentInfo) iterator.next()).toString());
            // The separator is added only between entries, never after the last one.
            if (iterator.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append(']');
        return sb.toString();
    }
}
