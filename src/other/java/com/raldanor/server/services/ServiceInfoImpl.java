/*
 * Holds one service definition read from a catalog DOM element. Its id, authority and TTL come
 * from the element's attributes, its name from the first ef:name descendant, and its ACL
 * information from the enclosing elements. Options, metadata and actions are added afterwards
 * through the add overloads, keyed by name, and a duplicate name throws. Adding a file-type option
 * can change the spooler's TTL, so a spooler must be set before options are added. Equality and
 * hashing both use the //agent/service URI.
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
 * This is a wrapper for service info taken from the catalog
 */
class ServiceInfoImpl implements ServiceInfo
{
	private static final long serialVersionUID = 3913647556639334381L;
	
	private final String file;
	private final String agentId;
	private final String serviceId;
	private final String name;
	private final String authority;
	private final long   ttl;
	/**
	 * Start of the current life window in epoch milliseconds; 0 means no window is open (see
	 * canLive).
	 */
	private long accessTime;
	private SpoolerInfoImpl spooler;

	private final Map<String, OptionInfo> options;
	private final Map<String, MetadataInfo> metadata;
	private final Map<String, ActionInfo> actions;
	private ApplyACLInfo[] infos;

	ServiceInfoImpl(final String file, final String agentId, final SpoolerInfoImpl spooler, final Element root)
	{
		this.file = file;
		this.agentId = agentId;
		setSpooler(spooler);
		serviceId = root.getAttribute("id");
		authority = root.getAttribute("authority");
		final String service_ttl = root.getAttribute("ttl");
		// A missing or empty ttl attribute gives 0. canLive then returns true on the call that
		// opens a window and false on the next call, which closes it again.
		ttl = Utils.isVoid(service_ttl) ? 0 : TTL.getTime(service_ttl);
		accessTime = 0;
		options = new HashMap<>();
		metadata = new HashMap<>();
		actions = new HashMap<>();
		// getElementsByTagName searches all descendants in document order, so a nested ef:name
		// deeper in the tree can supply the name if it comes first.
		final NodeList tmp = root.getElementsByTagName("ef:name");
		if (tmp != null && tmp.getLength() > 0)
		{
			name = tmp.item(0).getTextContent();
		}
		else
		{
			name = null;
		}
		// Must run after file is assigned, because each ACL entry records file as its source.
		setApplyACLInfo(root);
	}

	public Iterator<ActionInfo> actions()
	{
		return actions.values().iterator();
	}
	
	public int getActionsSize()
	{
		return actions.size();
	}

	public void add(final ActionInfo action)
	{
		if (action != null)
		{
			// A null action is silently ignored, while a repeated action name throws instead of
			// replacing the earlier entry.
			if (actions.containsKey(action.name()))
			{
				throw new DuplicateActionException(getServiceId(), action);
			}
			
			actions.put(action.name(), action);
		}
	}

	public void add(final OptionInfo option)
	{
		if (option != null)
		{
			// The checks run in order: duplicate name, then name validity, then the spooler TTL
			// adjustment. A rejected option therefore never changes the spooler.
			boolean canAdd = !options.containsKey(option.name());
			
			if (!canAdd)
			{
				throw new DuplicateOptionException(getServiceId(), option);	
			}
			
			if (!Utils.isValidPropertyName(option.name()))
			{
				throw new InvalidOptionNameException(getServiceId(), option);
			}
			
			// Dereferences spooler, so setSpooler must have been given a non-null spooler before
			// any option is added.
			checkSpoolerTTL(option);
			
			options.put(option.name(), option);
		}
	}

	public void add(final MetadataInfo meta)
	{
		if (meta != null)
		{
			boolean canAdd = !metadata.containsKey(meta.attribute());
			
			if (!canAdd)
			{
				throw new DuplicateMetadataException(getServiceId(), meta);
			}
			
			if (!Utils.isValidPropertyName(meta.attribute()))
			{
				throw new InvalidMetadataNameException(getServiceId(), meta);
			}
			
			metadata.put(meta.attribute(), meta);
		}
	}

	private void checkSpoolerTTL(final OptionInfo opt) 
	{
        // The reset happens only when the spooler TTL is exactly -1 and the option type is "file",
        // "mfu" or "textfile".
        if (spooler.timeToLive() == -1 && (isFileUpload(opt) || isTextFile(opt)))
        {
            resetSpoolerTTL(opt);
        }
    }

    /**
     * Sets the spooler TTL to 0 and logs an error. The option itself is still accepted and stored
     * by the caller.
     */
    private void resetSpoolerTTL(final OptionInfo opt) 
    {
        spooler.resetTTL(0);

        if (getLog().isErrorEnabled())
        {
            getLog().error("Parameter (id: " + opt.name() + ") inside service (id: " + getServiceId()
              + ") contained in SDF (path: " + getFile() + ") is a file upload type or a textfile. File uploads and textfile are forbidden when spooler TTL is -1. RaldaNor has updated the spooler TTL to zero for you, please correct this error");
        }
        
    }

    private static boolean isFileUpload(final OptionInfo opt) 
    {
        final String type = opt.type();
        return (type.equals("file") || type.equals("mfu"));
    }

    private static boolean isTextFile(final OptionInfo opt) 
    {
        final String type = opt.type();
        return type.equals("textfile");
    }

    public ApplyACLInfo[] applyACLInfo() 
    {
      return infos;
    }

	/**
	 * Uses a fixed window, not a sliding one. The first call opens a window at the current time
	 * and returns true. Later calls return true while fewer than ttl milliseconds have elapsed
	 * since then. The first call past the window returns false and closes it, so the following
	 * call opens a new window.
	 */
	public boolean canLive()
	{
		if (accessTime == 0)
		{
			accessTime = System.currentTimeMillis();
			return true;
		}
		// Example: ttl 5000 with the window opened at 1000. A call at 5999 gives 4999 < 5000,
		// which is true; a call at 6000 gives 5000 < 5000, which is false and resets accessTime to
		// 0.
		final boolean ret = (System.currentTimeMillis() - accessTime) < ttl;
		
		if (!ret)
		{
			accessTime = 0;
		}
		
		return ret;
	}

	public ActionInfo getAction(final String name)
	{
		return actions.get(name);
	}

	public String getAgentId()
	{
		return agentId;
	}

	public String getAuthority()
	{
		return authority;
	}

	public String getFile()
	{
		return file;
	}

	public String getServiceId()
	{
		return serviceId;
	}

	public String getName()
	{
		return name;
	}
	
	public SpoolerInfo getSpooler()
	{
		return spooler;
	}

	public String getURI()
	{
		return getURI(agentId, serviceId);
	}

	public Iterator<OptionInfo> options()
	{
		return options.values().iterator();
	}

	public OptionInfo getOption(final String name)
	{
		return options.get(name);
	}

	public Iterator<MetadataInfo> metadata()
	{
		return metadata.values().iterator();
	}

	public MetadataInfo getMetadata(final String name)
	{
		return metadata.get(name);
	}

	/**
	 * The cast means any SpoolerInfo that is not a SpoolerInfoImpl throws ClassCastException here.
	 */
	public void setSpooler(final SpoolerInfo spooler)
	{
		this.spooler = (SpoolerInfoImpl) spooler;
	}

	@Override
	public String toString()
	{
		return "ServiceInfo[id=" + serviceId + ", authority=" + authority + "]";
	}

	public long TTL() 
	{
		return ttl;
	}
	
	private static String getURI(final String agentId, final String serviceId)
	{
		final StringBuilder builder = new StringBuilder();
		builder.append("//").append(agentId != null ? agentId : "*").append("/").append(serviceId != null ? serviceId : "*");
		return builder.toString();
	}

	/**
	 * Walks the ancestors from the nearest one up to the document node and keeps each element
	 * whose tag ApplyACLInfo accepts, tagging it with this service's file. Non-element ancestors
	 * are skipped.
	 */
	private void setApplyACLInfo(final Element service)
	{
		final List<ApplyACLInfo> aList = new ArrayList<ApplyACLInfo>();
		
		Node parent = service.getParentNode();
		
		while (parent != null)
		{
			if (parent.getNodeType() == Node.ELEMENT_NODE)
			{
				final Element cfg = (Element) parent;
				final String tag = cfg.getTagName();
				
				if (ApplyACLInfo.isACLable(tag))
				{
					final ApplyACLInfo aclInfo = new ApplyACLInfo(cfg);
					aclInfo.setSource(file);
					aList.add(aclInfo);
				}
			}
			
			parent = parent.getParentNode();
		}
		
		// The walk collects the innermost element first, so reversing puts the outermost enclosing
		// element first in the array.
		Collections.reverse(aList);
		infos = new ApplyACLInfo[aList.size()];
		aList.toArray(infos);
	}
	
	@Override
	public boolean equals(final Object object)
	{
		boolean equals = false;
		
		if (object instanceof ServiceInfo)
		{
			final ServiceInfo si = (ServiceInfo) object;
			// Compares by URI against any ServiceInfo implementation. Two services with the same
			// agent and service id are equal even when they come from different files.
			equals = this.getURI().equals(si.getURI());
		}
		
		return equals;
	}
	
	@Override
	public int hashCode()
	{
		return this.getURI().hashCode();
	}
	
	private Log getLog()
	{
		return LogFactory.getLog(this.getClass());
	}
}
