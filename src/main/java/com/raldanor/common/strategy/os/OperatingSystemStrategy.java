package com.raldanor.common.strategy.os;

import com.raldanor.common.io.AgentProcess;
import com.raldanor.common.service.Service;
import com.raldanor.common.strategy.AbstractServiceStrategy;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.utils.Utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Abstract implementation of Strategy that must be extended to be
 * an Operating System (OS) strategy.
 * Operating System strategies are used to execute services in different
 * OS environments with different syntaxes.
 */
public abstract class OperatingSystemStrategy
                                       extends AbstractServiceStrategy
{
    /**
     * When false and the JVM is not run by the super user, every service gets an error agent
     * process instead of running.
     */
    protected boolean JVMusernameIsValid = true;



    /**
     * Creates an instance of Strategy.
     * @param context Context of this strategy
     */
    public OperatingSystemStrategy( String context )
    {
        super( context );
    } //OperatingSystemStrategy()



    /**
     * This method needs to be implemented by every class that wants to be an OS strategy.
     * It creates a new Script for executing a specific service.
     * @param service Service to be executed
     * @return A new Script instance, or <tt>null</tt> if it cannot be created
     * @exception IOException Thrown if an I/O error occurs
     */
    protected abstract Script create( Service service ) throws IOException;



   /**
     * This method is used to execute a service with OS strategies, redefining doExecute
     * method of {@link AbstractServiceStrategy}.
     * To execute a service OperatingSystemStrategy creates a script through
     * the <i>create</i> method of specialized classes and executes it.<br>
     * @param service Service to be executed
     * @return the updated service
     */
    protected Service doExecute( Service service , boolean isUnderAgentsControl )
         throws ServiceExecuteException
    {
        // Declared outside the try so the finally block can clean up whatever was created before a
        // failure.
        Process job    = null;
        Script script  = null;

        try {

            script = create( service );
            
            // The service is returned unchanged. The finally block still runs, and its helpers
            // skip a null script.
            if( script == null ) {
                if( getLog().isErrorEnabled() ) {
                    getLog().error( "unable to create script for service (" + service.URI() + ")" );
                    getLog().error( "service (" + service.URI() + ") was returned 'as is'" );
                }
                return(service);
            }
            
            String executingUser = script.getUser();
            // Checked first, so the super user is refused before the name is validated. An empty
            // user passes both checks.
            if ( superUserIsExecuting( executingUser ) ) {
                job = getNoSuperUserProcess( service , executingUser );
                
            } else if ( userContainsSpecialChars( executingUser ) ) {
                job = getInvalidUserProcess( service , executingUser );
                
            } else {

                //
                // show script if required
                //
                getLog().debug(
                                "Agent as (" + AbstractServiceStrategy.JVM_OWNER + ") running " +
                                "command: " + "\n" + service.getProperty( "COMMAND" ) );

                // An empty user is refused only when the JVM runs as the super user; otherwise the
                // script runs anyway.
                if ( isSuperUserRunningJVM() ) {

                    if ( ! Utils.isVoid( executingUser ) ) {
                        job = script.execute();
                    } else {
                        job = getNoUsernameAgentProcess( service );
                    }
                    
                } else {
                    
                    if ( JVMusernameIsValid == false ) {    // JVM name is invalid
                        
                        job = getBogusJVMAgentProcess( service );

                    } else {
                        job = script.execute();
                    }
                }
                
            }
            
            //
            // update the service
            //
            service.update( job );
        } catch( IOException ioe ) {
            handleIOException( ioe , job , service );
        } finally {
            // Order: streamed scripts are saved if kept, file scripts are deleted unless kept,
            // then the job is destroyed. service.update has already read the job, so it is
            // destroyed on success too.
            handleKeepScripts( script );
            
            handleScriptDeletion( script );
            
            kill( job );
        }
        return( service );
    } //doExecute()



    /**
     * Reassigning job here has no effect on the caller; the finally block still destroys the
     * original process.
     */
    private void handleIOException( IOException ioe , Process job , Service service )
    {
        if( job != null ) {
            job.destroy();
        }
        if( getLog().isErrorEnabled() ) {
            getLog().error( "Error creating script", ioe );
        }
        // The service gets a readable error message in place of the job output.
        job = createAgentProcess( service , "An I/O error was encountered submitting your job!\n\n" + 
                "Please contact your RaldaNor Administrator." );
        service.update( job );
    } //handleIOException



    private Process getBogusJVMAgentProcess( Service service )
    {
        Process result;
        if( getLog().isErrorEnabled() ) {
            getLog().error( "The JVM has failed to retrieve the name of the user running the " +
                            "EF Agent: (" + AbstractServiceStrategy.JVM_OWNER + ")" );
        }
        result = createAgentProcess( service , "The JVM had an error, probably a JVM internal bug!" );
        return( result );
    }



    private Process getNoUsernameAgentProcess( Service service )
    {
        Process result;
        if( getLog().isWarnEnabled() ) {
            getLog().warn( toString() + ": agent is root, but there " +
                          "is no user! Aborting execution of " +
                          service.URI() );
        }
        result = createAgentProcess( service ,
                                     "There is no username defined. Can not execute the service" );
        return( result );
    } //getNoUsernameAgentProcess()



    private Process getInvalidUserProcess( Service service , String executingUser )
    {
        Process result;
        if( getLog().isInfoEnabled() ) {
            getLog().info( "Invalid user (" + executingUser + ")" );
        }
        result = createAgentProcess( service , "Invalid user " + executingUser + "!" );
        return( result );
    } //getInvalidUserProcess()



    private boolean userContainsSpecialChars( String executingUser )
    {
        if( ( ! Utils.isVoid( executingUser ) ) && 
            ( Utils.hasSpecialChar( executingUser ) ) ) {
            return( true );
        }
        return( false );
    } //userContainsSpecialChars()



    private boolean superUserIsExecuting( String executingUser )
    {
        if( ( ! Utils.isVoid( executingUser ) ) &&
            ( executingUser.equals( getSuperUser() ) ) ) {
            return( true );
        }
        return( false );
    } //superUserIsExecuting()



    private Process getNoSuperUserProcess( Service service , String executingUser )
    {
        Process job;
        if( getLog().isWarnEnabled() ) {
            getLog().warn( "user " + executingUser + " cannot execute services!" );
        }
        job = createAgentProcess( service , "Super-user cannot execute services" );
        return( job );
    } //getNoSuperUserProcess()



    private void kill( Process job )
    {
        if( job != null ) {
            job.destroy();
        }
    } //kill()



    private void handleScriptDeletion( Script script )
    {
        // Streamed scripts have no file to delete. A failed deletion is logged with the script
        // contents.
        if( ( script != null ) && ( ! script.streamScripts() ) ) {
            if( ( ! Utils.keepScripts() ) && ( ! script.delete() ) && getLog().isWarnEnabled() ) {
                getLog().warn( "Unable to delete script (" + script.getContents() + ")" );
            }
        }
    } //handleScriptDeletion()



    private void handleKeepScripts(final Script script)
    {
        // Streamed scripts are written out only to keep them, so a kept script exists as a file in
        // either mode.
        if ( script != null && script.streamScripts() && Utils.keepScripts() ) {
            try {
                script.writeScript();
            } catch ( IOException io ) {
                if( getLog().isWarnEnabled() ) {
                    getLog().warn( "Couldn't stream script to file", io );
                }
            }
        }
    } //handleKeepScripts()



    /**
     * Output is "<uid>_START", a newline, then msg. For example, uid "a1" gives
     * "a1_START\n<msg>\n". The same uid is stored as unique_id so the marker can be matched to
     * this service.
     */
    protected Process createAgentProcess( Service service, String msg )
    {

        StringWriter   sw = new StringWriter();
        PrintWriter    pw = new PrintWriter( sw );
        final String uid  = getUniqueID();

        // set this unique ID in the service
        service.setEnv( "unique_id" , uid );

        pw.println( uid + "_START" );

        pw.println( msg );

        pw.flush();
        pw.close();

        return( new AgentProcess( sw.toString() , 1 ) );
    } //createAgentProcess()

    
} //OperatingSystemStrategy
