/*
 * Declares the operations and types a plug-in script sees: logging, session and environment data,
 * service execution, scheduling, spooler and service lookup, sessions, performance data,
 * configuration loading and authorization checks. ScriptletClassLoader whitelists this interface
 * and its nested enums. Any RaldaNor type added to a signature here must also be added to that
 * whitelist, or plug-in code cannot load it.
 */
package com.raldanor.common.strategy.scriptlet;

import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.license.SessionDetailsList;
import com.raldanor.common.service.InvalidQueryException;
import com.raldanor.common.utils.log.Log;
import com.raldanor.repository.SpoolerDetails;
import com.raldanor.scheduler.Trigger;
import com.raldanor.scheduler.TriggerDetails;
import com.raldanor.server.ResponseProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Node;

/**
 * The environment exposed to plug-in scripts.
 */
public interface ScriptletEnvironment {

    /**
     * The constants are lower case, so name() and valueOf use read, write, execute and all exactly
     * as written.
     */
    enum AclAction {
        read, write, execute, all;
    }

    /**
     * Passed to loadConf and loadPluginConf to choose between NONE and OVERWRITE.
     */
    enum LoadMode {
        NONE,
        OVERWRITE;
    }

    /**
     * Interface fields are implicitly public, static and final, so this String and SESSION_MAP are
     * compile-time constants copied into the classes that read them; changing a value means
     * recompiling those classes.
     */
    String ENVIRONMENT = "raldanor";

    /**
     * The explicit modifiers are redundant; this field behaves exactly like ENVIRONMENT.
     */
    public static final String SESSION_MAP = "ScriptletEnvironment.SessionMap";

    Log getLog(String gridlet);

    Map<String, Object> getSessionMap();

    Properties getEnvironment();

    Node getLicenseStatus();

    Node getAclStatus();

    /**
     * The two execute overloads differ only in the explicit action argument; the wildcard map type
     * lets callers pass a map with any value type.
     */
    Node execute(String service,
                 Map<String, ? extends Object> params);

    Node execute(String service,
                 String action,
                 Map<String, ? extends Object> params);

    /**
     * Of the execute variants, only this one declares UnauthorizedOperationException.
     */
    Node executeAsUser(String service, String serviceAction, String user, Map<String, ? extends Object> params)
            throws UnauthorizedOperationException;

    TriggerDetails schedule(String name,
                            Map<String, ? extends Object> input,
                            Trigger trigger);

    TriggerDetails schedule(String name,
                            String group,
                            Map<String, ? extends Object> input,
                            Trigger trigger);

    TriggerDetails getTrigger(String name,
                              String group);

    TriggerDetails getTrigger(String name,
                              String group,
                              boolean withErrors);

    List<TriggerDetails> getTriggers();

    List<TriggerDetails> getAllTriggers();

    SpoolerDetails getSpooler(String sessionid);

    List<SpoolerDetails> getSpoolers();

    List<SpoolerDetails> getAllSpoolers();

    /**
     * Of the spooler methods, only the four xpath query variants declare InvalidQueryException.
     */
    List<SpoolerDetails> queryAllSpoolers(String xpath)
            throws InvalidQueryException;

    List<SpoolerDetails> queryAllSpoolers(String xpath,
                                          String user)
            throws InvalidQueryException;

    List<SpoolerDetails> querySpoolers(String xpath)
            throws InvalidQueryException;

    List<SpoolerDetails> querySpoolers(String xpath,
                                       String user)
            throws InvalidQueryException;

    ServiceDetails getService(String gridlet,
                              String service);

    List<ServiceDetails> getServices(String service);

    boolean checkSDF(String acl);

    ResponseProperties getResponseProperties();

    SessionDetailsList getSessions();

    boolean invalidateSession(String sessionId);

    Performance getPerformance();

    /**
     * @return The configuration manager
     */
    Configuration getConfiguration();

    /**
     * Loads the configuration settings from the given file
     * 
     * @param confFile
     * @param mode
     * @throws FileNotFoundException
     * @throws IOException
     */
    void loadConf(File confFile,
                  ScriptletEnvironment.LoadMode mode)
            throws FileNotFoundException, IOException;

    /**
     * Loads the configuration settings for the given plugin
     *
     * @param plugin
     * @param mode
     */
    void loadPluginConf(String plugin,
                        ScriptletEnvironment.LoadMode mode);

    /**
     * Checks if a user is authorized to access a resource
     * 
     * @param user
     * @param resource
     * @param action
     */
    boolean checkAuthorization(String user,
                               String resource,
                               AclAction action);

}
