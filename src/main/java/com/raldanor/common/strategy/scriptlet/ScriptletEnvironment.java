package com.raldanor.common.strategy.scriptlet;

import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.license.SessionDetailsList;
import com.raldanor.common.utils.log.Log;
import com.raldanor.repository.SpoolerDetails;
import com.raldanor.scheduler.Trigger;
import com.raldanor.scheduler.TriggerDetails;
import com.raldanor.server.ResponseProperties;
import com.raldanor.server.authorization.eftoken.Token;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;

import org.w3c.dom.Node;

/**
 * Environment for scriptlets.
 *
 */
public interface ScriptletEnvironment {

    /**
     * Key used to store the session map in the cache manager.
     * Constant string: {@value}.
     */
    String SESSION_MAP = "ScriptletEnvironment.SessionMap";

    /**
     * Given a value, this method expands all the placeholders in the form
     * ${PROPERTY} contained in the value, where PROPERTY is a valid
     * environment entry.
     * 
     * @param value The value to be expanded.
     * @return The expanded value.
     */
    String expand(String value);

    /**
     * Returns the logger for the given name.
     * 
     * @param name the name of the category for the Logger instance.
     * @return the logger for the given name.
     */
    Log getLog(String name);

    /**
     * This map can be used by the scriptlet to store persistent
     * variables during the session.
     * 
     * @return The persistent map to use.
     */
    Map<String, Object> getSessionMap();

    /**
     * Gives access to the environment.
     * 
     * @return The environment associated to this scriptlet.
     */
    Properties getEnvironment();

    /**
     * Gives access to the license status.
     *
     * @return the root element of the license status document.
     */
    Node getLicenseStatus();

    /**
     * Gives access to the Acl status.
     * 
     * @return the Acl status.
     */
    Node getAclStatus();

    /**
     * Executes the given service.
     * 
     * @param uri The uri of the service to be executed.
     * @param parameters the parameters to pass to the called service.
     * @return The called service output
     */
    Node execute(final String uri, final Map<String, ?> parameters);

    /**
     * Executes the given service.
     * 
     * @param sdf The Service Definition File name, e.g. default_bs.xservices.
     * @param uri The uri of the service to be executed within the selected SDF, e.g. simulation_status
     * @param parameters the parameters to pass to the called service.
     * @return The called service output
     */
    Node execute(final String sdf, final String uri, final Map<String, ?> parameters);
    
    /**
     * Executes the given service with the provided username credentials.
     * 
     * @param username The username to be used to run the service.
     * @param sdf The Service Definition File name, e.g. default_bs.xservices.
     * @param uri The uri of the service to be executed within the selected SDF, e.g. simulation_status
     * @param parameters the parameters to pass to the called service.
     * @return The called service output
     * @throws UnauthorizedOperationException if the current user is not allowed to run services as
     * a different user.
     */
    Node executeAsUser(final String username, final String sdf, final String uri, final Map<String, ?> parameters)
        throws UnauthorizedOperationException;

    /**
     * Schedule the given service.
     * 
     * @param uri The uri of the service to be executed.
     * @param parameters the parameters to pass to the called service.
     * @param trigger the trigger to be used to schedule the service.
     * @return The trigger just created.
     */
    TriggerDetails schedule(final String uri, final Map<String, ?> parameters, final Trigger trigger);

    /**
     * Schedule the given service.
     * 
     * @param sdf The Service Definition File name, e.g. default_bs.xservices.
     * @param uri The uri of the service to be executed within the selected SDF, e.g. simulation_status.
     * @param parameters the parameters to pass to the called service.
     * @param trigger the trigger to be used to schedule the service.
     * @return The trigger just created.
     */
    TriggerDetails schedule(final String sdf, final String uri, final Map<String, ?> parameters, final Trigger trigger);

    /**
     * Tries to retrieve a trigger from the trigger repository.
     * 
     * @param id the trigger's id.
     * @param group the trigger's group.
     * @return the corresponding trigger or null if none could be found.
     */
    TriggerDetails getTrigger(final String id, final String group);

    /**
     * Tries to retrieve a trigger from the trigger repository.
     * 
     * @param id the trigger's id.
     * @param group the trigger's group.
     * @param isSystem true if management of system triggers is requested.
     * @return the corresponding trigger or null if none could be found.
     */
    TriggerDetails getTrigger(final String id, final String group, final boolean isSystem);

    /**
     * Returns the list of registered triggers.
     * 
     * @return the list of registered triggers.
     */
    List<TriggerDetails> getTriggers();

    /**
     * Tries to retrieve a spooler from the spooler repository.
     * 
     * @param uri the spooler uri
     * @return The corresponding spooler or null if none could be found or if spooler exists it cannot be accessed by this user.
     */
    SpoolerDetails getSpooler(final String uri);

    /**
     * Returns the list of spoolers accessible to the calling user.
     * 
     * @return the list of spoolers accessible to the calling user.
     */
    List<SpoolerDetails> getSpoolers();

    /**
     * Tells whether a directory is the one of an interactive session spooler.
     *
     * @param dir the spooler directory
     * @return true if spooler://dir is a spooler of type session the calling user may read
     */
    boolean isInteractiveSessionSpooler(final String dir);

    /**
     * Tells whether a spooler is the one of an interactive session.
     *
     * @param spooler the spooler
     * @return true if the spooler is of type session
     */
    boolean isInteractiveSessionSpooler(final SpoolerDetails spooler);

    /**
     * Query all the interactive session spoolers accessible by the calling user.
     *
     * @return the list of the spoolers of type session the calling user may read.
     */
    List<SpoolerDetails> queryAllInteractiveSessionsSpoolers();

    /**
     * Query all spoolers accessible by the calling user using the provided filter.
     * 
     * @param filter the filter to apply over all available spoolers.
     * @return the list of spoolers that match the filter.
     */
    List<SpoolerDetails> queryAllSpoolers(final Predicate<SpoolerDetails> filter);

    /**
     * Query spoolers of the calling user using the provided filter.
     * 
     * @param predicate the filter to apply over all user spoolers.
     * @return the list of spoolers of the calling user that match the filter.
     */
    List<SpoolerDetails> querySpoolers(final Predicate<SpoolerDetails> predicate);

    /**
     * Tries to retrieve a service from the service repository.
     * 
     * @param sdf the whole sdf path
     * @param uri the uri of the service (namely, the id of the service)
     * 
     * @return the ServiceDetails corresponding to the input combination of sdf and uri if the latter exists, null otherwise. 
     */
    ServiceDetails getService(final String sdf, final String uri);

    /**
     * Gets the list of the services contained in a resource defined by the given sdf
     * that the calling user is authorized to execute.
     * 
     * @param sdf the uri from which the config file (.xservice) has been loaded
     * 
     * @return the ServiceDetails containing the authorized services defined in the given sdf.
     */
    List<ServiceDetails> getServices(final String sdf);

    /**
     * Returns whether the sdf has been loaded correctly.
     * 
     * @param sdf the uri from which the sdf (config file) has been loaded
     * 
     * @return true if the sdf content has been checked correctly
     */
    boolean checkSDF(final String sdf);

    /**
     * Returns the response properties stored in the current RaldaNor context.
     * 
     * @return the response properties.
     */
    ResponseProperties getResponseProperties();

    /**
     * Returns the list of active sessions.
     * 
     * @return the list of active sessions.
     */
    SessionDetailsList getSessions();

    /**
     * Invalidates the session with the given id.
     * 
     * @param sessionId The session id whose session has to be invalidated.
     * 
     * @return true if the session has been called for an invalidate; false on errors.
     */
    boolean invalidateSession(final String sessionId);

    /**
     * Returns the performance object available.
     * 
     * @return the performance object.
     */
    Performance getPerformance();

    /**
     * Returns a representation of the properties loaded in memory
     * for use by this scriptlet.
     *
     * @return the object to expose the properties loaded in memory
     * for use by this scriptlet.
     */
    Configuration getConfiguration();

    /**
     * Modes for loading properties in the scriptlet memory.
     */
    enum LoadMode {

        /**
         * If a property is already present do not overwrite.
         */
        NONE,

        /**
         * If a property is already present, overwrite.
         */
        OVERWRITE
    }

    /**
     * Loads the given conf file into memory so that its content
     * can be retrieved from the current Configuration
     * ({@link ScriptletEnvironment#getConfiguration()}). Properties
     * already present are handled according to the given mode
     * (not the OS environment).
     *
     * @param confFile the properties file to load into memory.
     *
     * @param mode the way to handle possible clashes between the
     * given properties to load and properties already loaded into
     * the environment
     *
     * @throws FileNotFoundException if it is not possible to open
     * the given conf file in read mode,
     *
     * @throws IOException if something goes wrong while loading
     * the EF configuration from the file.
     *
     * @throws IllegalArgumentException if the given conf file is null.
     */
    void loadConf(final File confFile, final LoadMode mode)
        throws FileNotFoundException, IOException;

    /**
     * Loads in memory the properties of the plugin with the given name.
     * <p>
     * This works like {@link ScriptletEnvironment#loadConf(File, com.raldanor.common.strategy.scriptlet.ScriptletEnvironment.LoadMode)}
     * but reads the plugin with the given name from the ef conf bundle
     * instead that from the file system.
     *
     * @param pluginName the name of the plugin to load.
     *
     * @param mode the way to handle possible clashes between the
     * given properties to load and properties already loaded into
     * the environment
     *
     */
    void loadPluginConf(final String pluginName, final LoadMode mode);
    
    /**
     * Defines the kind of action to check authorization upon. 
     */
    enum AclAction {
    	/**
    	 * The constant names are passed through toString() as the ACL action strings, so renaming
    	 * one changes which action is checked.
    	 */
    	read,
    	write,
    	execute,
    	/**
    	 * Not an ACL action of its own. checkAuthorization expands it into read, write and
    	 * execute.
    	 */
    	all;
    }
    
    /**
     * Checks whether the given user is authorized on the given acl for the
     * given action.
     * 
     * @param username the user whose authorization has to be checked.
     * @param acl the acl to check authorization on.
     * @param action the action for which the authorization is checked.
     * 
     * @return true if the user is authorized, false otherwise.
     */
    boolean checkAuthorization(final String username, final String acl, final AclAction action); 

    /**
     * Priority of the ACLs named in a check: with deny every named acl must
     * allow the user, with allow one allowing acl is enough.
     */
    enum AclPriority {
        allow,
        deny;
    }

    /**
     * Checks whether the given user is authorized on the given acl for the
     * given action, evaluating the acl with the given priority.
     * 
     * @param username the user whose authorization has to be checked.
     * @param acl the acl to check authorization on.
     * @param action the action for which the authorization is checked.
     * @param priority the priority the acl is evaluated with.
     * 
     * @return true if the user is authorized, false otherwise.
     */
    boolean checkAuthorization(final String username, final String acl, final AclAction action, final AclPriority priority);
    
    /**
     * Creates a Token object from the given properties.
     * 
     * @param env the properties from which the token has to be created.
     * 
     * @return the Token object.
     */
    Token createToken(final Properties env);
}
