package com.raldanor.server.processor;

import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;

/**
 * <pre>
 * interface for RaldaNor XML Specification Processor commands.
 * 
 * RaldaNor WebServer injects some parameters that can be reused by a custom command implementation.
 * The parameters are:
 * 
 * user: 
 *   the user running the session
 * 
 * repository:
 *   the EFRepositoryManager used for locating {@link EFSource} files.
 * 
 * log: This logger is ready for use
 * 
 * </pre>
 * 
 */
public interface EFSPCommand {
    /*
     * injected RaldaNor Session parameters
     */
    /*
     * The user running the session
     */
    String USER = "user";

    /*
     * The HTTP Servlet current request
     */
    String REQUEST = "request";

    /*
     * The HTTP Servlet current response
     */
    String RESPONSE = "response";

    /*
     * The logger.
     */
    String LOG = "log";

    /*
     * The repository manager
     */
    String REPOSITORY = "repository";

    /**
     * Keys of the environment map passed to execute. The post processor always puts LOG before
     * running commands. The presence of REQUEST decides whether commands that require a client
     * session run at all. AbstractCommand.getUser reads USER and falls back to the context user
     * when it is absent.
     */
    String AUTHENTICATION_MANAGER = "authentication.manager";

    /**
     * command implementation. The implementation will manipulate the xml object extracting specific contents from it,
     * then returns the manipulated {@link Document}. The returned document may reference the original input one.
     * 
     * @param document
     *            input xml document
     * @param environment
     *            the current servlet and session context
     * @return the manipulated document
     */
    Document execute(Document document, Map<String, Object> environment);

    /**
     * initializes the command providing it with the {@link Properties} matching its {key,value} pairs.
     * 
     * Each EFSPCommand could have a set of properties which can be used to initialize the command.
     * 
     * @param properties
     */
    void init(Properties properties);
    
    /**
     * @return true if the command requires the client session to be available in order to run.
     */
    boolean requireClientSession();
}
