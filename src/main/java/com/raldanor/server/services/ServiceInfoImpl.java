/*
 * Holds one service definition read from a DOM element. The id, authority, ttl and name come from
 * the element at construction; actions, options and metadata arrive later through the add methods.
 * Those are stored in maps keyed by name (or attribute), which reject duplicates and ignore null.
 * Adding a file-like option while the spooler TTL is -1 resets that spooler's TTL to 0 and logs an
 * error. Equality and hash code rest only on the "//agent/service" URI, so any two ServiceInfo
 * objects with the same agent and service id are equal.
 */
package com.raldanor.server.services;

import com.raldanor.acl.ApplyACLInfo;
import com.raldanor.common.service.ActionInfo;
import com.raldanor.common.service.MetadataInfo;
import com.raldanor.common.service.OptionInfo;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.SpoolerInfo;
import com.raldanor.common.utils.TTL;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Service Information.
 */
class ServiceInfoImpl implements ServiceInfo {
	private static final long serialVersionUID = 3913647556639334381L;
	
	private final String file;
	private final String agentId;
	private final String serviceId;
	private final String name;
	private final String authority;
	/**
	 * Compared in canLive against elapsed System.currentTimeMillis time, so it is treated as
	 * milliseconds; 0 when the attribute is void.
	 */
	private final long ttl;
    /**
     * 0 means no live period has started; canLive sets it on the first call and clears it when the
     * period expires.
     */
    private long accessTime;

	private SpoolerInfoImpl spooler;
	
	private final Map<String, OptionInfo> options;
	private final Map<String, MetadataInfo> metadata;
	private final Map<String, ActionInfo> actions;

	/**
	 * ACL infos from ancestor elements, ordered from the outermost ancestor to the nearest one;
	 * filled once by the constructor.
	 */
	private ApplyACLInfo[] infos;

	ServiceInfoImpl(final String file, final String agentId, final SpoolerInfoImpl spooler, final Element e) {
		this.file = file;
		this.agentId = agentId;
		this.setSpooler(spooler);
		this.serviceId = e.getAttribute("id");
		this.authority = e.getAttribute("authority");
		final String ttl = e.getAttribute("ttl");
	
		// With a void ttl the value is 0. After canLive starts a period, later calls then pass
		// only while no millisecond has elapsed.
		this.ttl = Utils.isVoid(ttl) ? 0 : TTL.getTime(ttl);
		this.accessTime = 0l;
		this.options = new HashMap<String, OptionInfo>();
		this.metadata = new HashMap<String, MetadataInfo>();
		this.actions = new HashMap<String, ActionInfo>();
		// getElementsByTagName searches all descendants, so the first ef:name in document order is
		// used, even a nested one; with none the name is null.
		final NodeList elementList = e.getElementsByTagName("ef:name");
		if (elementList.getLength() > 0) {
			this.name = elementList.item(0).getTextContent();
		} else {
		    this.name = null;
		}
		// Must come after file is assigned, because every collected ApplyACLInfo takes file as its
		// source.
		setApplyACLInfo(e);
	}

	@Override
	public Iterator<ActionInfo> actions() {
		return this.actions.values().iterator();
	}
	
	@Override
	public int getActionsSize() {
		return this.actions.size();
	}

	@Override
	public void add(final ActionInfo action) {
		if (action != null) {
			if (this.actions.containsKey(action.name())) {
				throw new DuplicateActionException(this.getServiceId(), action);
			} else {
				this.actions.put(action.name(), action);
			}
		}
	}

	@Override
	public void add(final OptionInfo option) {
		if (option != null) {
			if (options.containsKey(option.name())) {
				throw new DuplicateOptionException(this.getServiceId(), option);
			} else if (!Utils.isValidPropertyName(option.name())) {
				throw new InvalidOptionNameException(this.getServiceId(), option);
			} else {
				// The spooler check runs before the option is stored, and an exception thrown
				// earlier leaves the spooler untouched.
				checkSpoolerTTL(option);
				this.options.put(option.name(), option);
			}
		}
	}

	@Override
	public void add(final MetadataInfo metadataInfo) {
		if (metadataInfo != null) {
			if (metadata.containsKey(metadataInfo.attribute())) {
				throw new DuplicateMetadataException(this.getServiceId(), metadataInfo);
			} else if (!Utils.isValidPropertyName(metadataInfo.attribute())) {
				throw new InvalidMetadataNameException(this.getServiceId(), metadataInfo);
			} else {
				this.metadata.put(metadataInfo.attribute(), metadataInfo);
			}
		}
	}

	private void checkSpoolerTTL(final OptionInfo option) {
		// Fires only for spooler TTL -1 together with a "file", "mfu" or "textfile" option type;
		// option.type() must not be null.
		if (spooler.timeToLive() == -1 && (isFileUpload(option) || isTextFile(option))) {
			this.resetSpoolerTTL(option);
		}
	}

	private void resetSpoolerTTL(final OptionInfo option) {
		// The spooler object can be shared by several services (the parser hands out one instance
		// per spooler node), so all of them see TTL 0 afterwards.
		this.spooler.resetTTL(0);
		if (this.getLog().isErrorEnabled()) {
			this.getLog().error(
					new StringBuilder().append("Parameter (id: ").append(option.name())
							.append(") inside service (id: ").append(this.getServiceId()).append(") contained in SDF (path: ")
							.append(this.getFile()).append(") is a file upload type or a textfile. File uploads and textfile are forbidden ")
							.append("when spooler TTL is -1. RaldaNor has updated the ")
							.append("spooler TTL to zero for you, please correct this error").toString());
		}
	}

	private static boolean isFileUpload(final OptionInfo option) {
		final String type = option.type();
		
		if (!type.equals("file") &&!type.equals("mfu")) {
			return false;
		} else {
			return true;
		}
	}

	
	private static boolean isTextFile(final OptionInfo option) {
		return option.type().equals("textfile");
	}

	@Override
	public ApplyACLInfo[] applyACLInfo() {
		return infos;
	}
	
	
	@Override
    public boolean canLive() {	
		// The first call, or the first call after expiry, starts a period and always returns true.
		if (accessTime==0) {
            accessTime = System.currentTimeMillis();
            return true;
        }
        // accessTime is not refreshed on success, so the period runs from its first call. Example:
        // ttl 5000, accessTime 1000. At time 5500, 4500 <= 5000 gives true; at 7000, 6000 > 5000
        // gives false and resets the period.
        final boolean canLive = (System.currentTimeMillis() - accessTime) <= ttl;
        if (!canLive) {
        	accessTime = 0;
        }
        return canLive;	
	}

	@Override
	public ActionInfo getAction(final String name) {
		return actions.get(name);
	}

	@Override
	public String getAgentId() {
		return agentId;
	}

	@Override
	public String getAuthority() {
		return authority;
	}

	@Override
	public String getFile() {
		return file;
	}

	@Override
	public String getServiceId() {
		return serviceId;
	}
	
	@Override
	public String getName() {
	    return name;
	}

	@Override
	public SpoolerInfo getSpooler() {
		return spooler;
	}

	@Override
	public String getURI() {
		return getURI(agentId, serviceId);
	}

	@Override
	public Iterator<OptionInfo> options() {
		return this.options.values().iterator();
	}

	@Override
	public OptionInfo getOption(final String name) {
		return this.options.get(name);
	}

	@Override
	public Iterator<MetadataInfo> metadata() {
		return this.metadata.values().iterator();
	}

	@Override
	public MetadataInfo getMetadata(final String name) {
		return this.metadata.get(name);
	}

	@Override
	public void setSpooler(final SpoolerInfo spooler) {
		this.spooler = (SpoolerInfoImpl) spooler;
	}

	@Override
	public String toString() {
		return new StringBuilder().append("ServiceInfo[id=").append(this.serviceId).append(", authority=").append(authority).append("]").toString();
	}

	@Override
	public long TTL() {
		return ttl;
	}
	
	private static String getURI(final String agent, final String service) {
		return new StringBuilder().append("//").append(agent == null ? "*" : agent).append("/").append(service == null ? "*" : service).toString();
	}

	private void setApplyACLInfo(final Element e) {
		final List<ApplyACLInfo> list = new ArrayList<ApplyACLInfo>();
		
		// Walks from the parent up to the Document; nodes that are not elements, such as the
		// Document itself, are skipped.
		Node root=e.getParentNode();
		while (root!=null) {
			if (root.getNodeType() == Node.ELEMENT_NODE) {
				final Element elem = (Element)root;
				final String tagName = elem.getTagName();
				if  (ApplyACLInfo.isACLable(tagName)) {
					final ApplyACLInfo a = new ApplyACLInfo(elem);
					a.setSource(this.file);
					list.add(a);
				}
			}
			root = root.getParentNode();
		}
		// The walk collects nearest-first, so reversing puts the outermost ancestor at index 0.
		Collections.reverse(list);
		infos = list.toArray(new ApplyACLInfo[list.size()]);
	}
	
	
	@Override
    public boolean equals(final Object o) {
        boolean ret = false;
        if (o instanceof ServiceInfo) {
            final ServiceInfo other = (ServiceInfo) o;
            ret = this.getURI().equals(other.getURI());
        }
        return ret;
    }

    @Override
    public int hashCode() {
       return this.getURI().hashCode();
    }
    
    private Log getLog() {
    	return LogFactory.getLog(this.getClass());
    }
}
