/*
 * Declares the operations that callers use on a session no matter which backend runs it: lifecycle
 * actions, status and credential handling, property getters and setters, and conversion to an XML
 * element. `SessionFactory` returns either its grid or its delegate implementation behind this
 * type.
 */
package com.ef.interactive;

import com.ef.EfUtils;
import com.ef.interactive.utils.ExecuteException;
import com.ef.interactive.utils.TagNotFoundException;

import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * Provides methods for accessing sessions independently of how they are run
 * (as grid jobs or through a delegate).
 */
public interface SessionWrapper {
	

	public void submit() throws ExecuteException, TagNotFoundException;
	public void close() throws ExecuteException, TagNotFoundException;
	public void fail(String description);
	public void updateScreenshot();
	public String getSessionLog();
	
	public String getConnectFile();

	/**
	 * Returns the Grid or Delegate value that `SessionFactory` also uses to choose the wrapper
	 * class.
	 */
	public AbstractSessionWrapper.SessionType getType();
	public String getOwner();
	public String getSpooler();
	public String getName();
	public String getRemoteType();
	public String getProject();
	public String getUri();
	public String getSessionDir();
	public String getExecutionHost();
	public String getCluster();
	/**
	 * `SessionFactory.setSessionAttributes` calls these setters with raw property values, which
	 * may be null when a property is absent.
	 */
	public void setInteractiveClass(String interactiveClass);
	public String getInteractiveClass();
	public void setServiceSpooler(String string);
	public void setName(String string);
	public void setProject(String string);
	public void setCluster(String string);
	
	
	
	public EfUtils.SessionStatus getStatus();	
	public boolean restoreStatus(final long retryPeriod);
	public boolean setClosing();
	
	public void updateCredentials();
	public void scheduleUpdateCredentials();
	
	public void setWarning(String warning);
	
	public void setGroupGuests(HashMap<String, String> groupResourceLimits, HashMap<String, String> groupGuests);
	/**
	 * Produces a DOM element, the same `org.w3c.dom.Element` type that `SessionFactory` reads the
	 * spooler uri from.
	 */
	public Element toNode();
	

	

}
