/*
 * Describes one spooler: server-side path, agent-side path, owning agent, time to live, type and
 * hidden flag. It is built either from an ef:spooler element's attributes or from an agent name
 * and a server directory. Only timeToLive can change after construction, through resetTTL.
 */
package com.raldanor.server.services;

import com.raldanor.common.service.SpoolerInfo;
import com.raldanor.common.utils.TTL;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;

import org.w3c.dom.Element;

/**
 * Spooler information.
 */
public class SpoolerInfoImpl implements SpoolerInfo {

    private static final long serialVersionUID = -7812084055469656230L;
    
    private final String serverPath;
	private final String agentPath;
	private final String agentName;
	private long timeToLive;
	private final String type;
	private final boolean hidden;
	
	protected SpoolerInfoImpl(final String agentName, final String server, final String agent, final String ttl, final String type, final boolean hidden) {
		this.agentName = agentName;
		// A void server falls back to "${EF_SPOOLER_DIR}", which is then expanded for the field.
		final String serverPath = !Utils.isVoid(server) ? server : "${EF_SPOOLER_DIR}";
		this.serverPath = Utils.expand(serverPath);
		// The fallback uses the local, unexpanded string. With server and agent both void,
		// agentPath is "${EF_SPOOLER_DIR}" while serverPath holds the expanded directory.
		this.agentPath = Utils.isVoid(agent) ? serverPath : agent;
		// default TTL: one day in milliseconds
		this.timeToLive = Utils.isVoid(ttl) ? 86400000L : TTL.getTime(ttl);
		// A type is trimmed; a void one becomes "data".
		this.type = Utils.isVoid(type) ? "data" : type.trim();
		this.hidden = hidden;
	}
	
	SpoolerInfoImpl(final String agentName, final String serverName) {
	    this(agentName, serverName, null, null, null, false);
	}
	
    SpoolerInfoImpl(final String agentName, final Element elem) {
    	this(agentName, 
    		elem.getAttribute("server"),
    		elem.getAttribute("agent"),
    		elem.getAttribute("ttl"),
    		elem.getAttribute("type"),
    		XMLUtils.getAttributeAsBoolean(elem, "hidden", false, null));
    }

    @Override
	public String serverPath() {
		return serverPath;
	}

	@Override
	public String agentPath() {
		return agentPath;
	}

	@Override
	public String agentName() {
		return agentName;
	}

	@Override
	public long timeToLive() {
		return timeToLive;
	}

	@Override
	public String type() {
		return type;
	}

    @Override
    public boolean hidden() {
        return hidden;
    }

    /**
     * Package-private. ServiceInfoImpl calls it with 0 when a file-like option meets a TTL of -1.
     */
    void resetTTL(final long ttl) {
		this.timeToLive = ttl;
	}
	
	@Override
	public String toString() {
		return new StringBuilder().append("SpoolerInfo[agentName=").append(agentName())
		.append(", agentPath=").append(agentPath())
		.append(", serverPath=").append(serverPath())
		.append(", TTL=").append(timeToLive())
		.append(", hidden=").append(hidden())
		.append(", type=").append(type())
		.append("]").toString();
	}

}
