package com.raldanor.common.strategy.afs;

import com.raldanor.common.service.Service;
import com.raldanor.common.strategy.AbstractServiceStrategy;
import com.raldanor.common.strategy.os.Script;
import com.raldanor.common.strategy.os.UnixStrategy;
import com.raldanor.common.utils.Utils;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Strategy providing AFS capability to EngiFrame.
 * This strategy is realized by overriding the method {@code create} in the
 * class {@link UnixStrategy} and by using the inner class {@link PagScript}.
 * <p>
 * AFS strategy permits to use AFS-able services managed by RaldaNor.
 * Scripts run inside a <i>pagsh</i> session and set an AFS token for the user
 * before executing the service.
 */
public class AFSStrategy
    extends UnixStrategy
{
    private static final String HEADER          = "ef.afs.header";
    private static final String DEFAULT_HEADER  = "#!/usr/afsws/bin/pagsh";
    private static final String EXEC_KEY        = "ef.afs.exec";
    private static final String GET_TOKEN       = "${EF_ROOT}/plugins/afs/bin/SetToken";
    private static final String OPEN_IF         = "if [ -n \"${_ef_afs_token_file_}\" ] ; then";
    private static final String CLOSE_IF        = "fi";

    private String        afsHeader      = null;
    private String        afsExecutable  = null;

    
    
    /**
     * Creates an instance of AFSStrategy.
     */
    public AFSStrategy( String context )
    {
        super( context );
        // Fails construction with an Error unless the JVM runs as the super user, so this strategy
        // can only be set up in that case.
        if ( ! getSuperUser().equals( AbstractServiceStrategy.JVM_OWNER ) ) {
            throw new Error( "The AFS context can only be used as (" + getSuperUser() + 
                             ")" );
        }
        // A configured executable replaces the default SetToken path, but either way the token
        // file variable is appended as its argument.
        this.afsExecutable = Utils.getProperty( EXEC_KEY );
        if ( Utils.isVoid( this.afsExecutable ) ) {
            this.afsExecutable = GET_TOKEN;
        }
        this.afsExecutable += " $_ef_afs_token_file_";
        

        // This header is written as the script's first line in place of the parent's header, so
        // the service body runs inside the pagsh session.
        this.afsHeader = Utils.getProperty( HEADER );
        if ( Utils.isVoid( this.afsHeader ) ) {
            this.afsHeader = DEFAULT_HEADER;
        }
        
    } //AFSStrategy()

    
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return( "AFSStrategy" );
    } //toString()


    
    /* (non-Javadoc)
     * @see com.raldanor.common.strategy.os.OperatingSystemStrategy#create(com.raldanor.common.service.Service)
     */
    protected Script create( Service service ) throws IOException
    {
        return( new PagScript( service ) );
    } //create()



    /**
     * Inner class providing AFS (Andrew File system) capability to RaldaNor.
     * The token is set only when the environment variable
     * <i>${_ef_afs_token_file_}</i> is not empty.
     */
    protected class PagScript
        extends RootBashScript
    {
        /**
         * Creates an instance of PagScript, delegating the constructor in parent.
         * @param service Service's information used to write this script
         */
        protected PagScript( Service service ) throws IOException
        {
            super( service );
        } //PagScript()
        

        
        /*
         * (non-Javadoc)
         * @see com.raldanor.common.strategy.os.UnixStrategy.BashScript#writeHeader(com.raldanor.common.service.Service, java.io.PrintWriter)
         */
        protected void writeHeader( Service service , PrintWriter writer )
        {
            // Written instead of the parent's header, so no other header line is emitted before
            // it.
            writer.println( afsHeader );
        } //writeHeader()

        
        /*
         * (non-Javadoc)
         * Writes the commands setting the AFS token.
         */
        protected void writePreCommands( PrintWriter writer )
        {
            // The token command runs only when _ef_afs_token_file_ is non-empty; otherwise the
            // script continues with no token set.
            writer.println( OPEN_IF );
            writer.println( afsExecutable );
            writer.println( CLOSE_IF );
        } //writePreCommands()
        
    } //class PagScript
        
} //class AFSStrategy
