package com.raldanor.common.strategy.os;

import com.raldanor.common.service.Service;
import com.raldanor.common.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

/**
 * Strategy that extends UnixStrategy to be a Cygwin strategy.
 * This strategy tells to RaldaNor to
 * create a script for executing services equal to the one created by a
 * Unix strategy but with backslashes in file paths rewritten as forward slashes.
 */
public class CygwinStrategy
    extends UnixStrategy
{
    /** The environment key set to tell that Cygwin shall be used. */
    public static final String EF_USE_CYGWIN = "EF_USE_CYGWIN";


    
    /**
     * Creates an istance of Strategy.
     * @param context Context of this strategy
     */
    public CygwinStrategy( String context )
    {
        super( context );
    } //CygwinStrategy()



    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return( "CygwinStrategy" );
    } //toString()
  


    /* (non-Javadoc)
     * @see com.raldanor.common.strategy.os.OperatingSystemStrategy#create(com.raldanor.common.service.Service)
     */
    protected Script create( Service service ) throws IOException
    {
        return( new CygwinScript( service ) );
    } //create()



    /**
     * Fixed name whatever account runs the JVM; doExecute refuses any script whose user equals it.
     */
    protected String getSuperUser()
    {
        return( "Administrator" );
    } //getSuperUser()
    
    
    
    protected class CygwinScript
        extends BashScript
    {

        
        /**
         * Creates an instance of CygwinScript, delegating the constructor in parent.
         * @param service Service's information used to write this script
         */
        protected CygwinScript( Service service ) throws IOException
        {
            // The single-argument form always marks the service with EF_USE_CYGWIN=true.
            this( service, true );
        } //CygwinScript()
        
        

        /**
         * Creates an instance of CygwinScript, delegating the constructor in parent.
         * @param service Service's information used to write this script
         */
        protected CygwinScript( Service service, boolean setUseCygwin )
            throws IOException
        {
            super( service );
            if ( setUseCygwin ) {
                // With false the service environment is left untouched, so callers can skip the
                // marker.
                service.setEnv( EF_USE_CYGWIN, "true" );
            }
        } //CygwinScript()



        /*
         * (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        public String toString()
        {
            return( "CygwinScript" );
        } //toString()


        
        /*
         * (non-Javadoc)
         * @see com.raldanor.common.strategy.os.UnixStrategy.BashScript#setScriptWorkingDir(java.io.File, java.io.PrintWriter)
         */
        protected void setScriptWorkingDir( File workingDir , PrintWriter writer )
        {
            getLog().debug( "Script working directory (" + workingDir + ")" );
            if ( workingDir != null ) {
                // EF_SPOOLER gets the same forward-slash path as the cd line. A null directory
                // writes no cd and leaves EF_SPOOLER unset.
                String wdPath = fix( workingDir.getAbsolutePath() );
                writer.println( "cd \"" + wdPath + "\"" );
                service().setEnv( "EF_SPOOLER" , wdPath );
                if ( getLog().isDebugEnabled() ) {
                    getLog().debug( "Set working directory to (" + wdPath + ")" );
                }
            }
        } //setScriptWorkingDir()



         /*(non-Javadoc)
         * @see com.raldanor.common.strategy.os.UnixStrategy.BashScript#streamScripts()
         */
        protected boolean streamScripts()
        {
            // Returning false means the script is a file: doExecute deletes it unless scripts are
            // kept, and never rewrites it.
            return( false );
        } //streamScripts()



        /*
         * (non-Javadoc)
         * @see com.raldanor.common.strategy.os.UnixStrategy.BashScript#getEnvValue(java.lang.String)
         */
        protected String getEnvValue( String compound )
        {
            String envValue = "";
            // An empty or null compound gives "" rather than null.
            if ( Utils.isVoid( compound ) ) {
                return( envValue );
            }

            //
            // first of all, replace all backslashes with forward slashes
            //
            compound = compound.replace( '\\' , '/' );
            
            //
            // get value
            //
            envValue = super.getEnvValue( compound );

            //
            // the value could be a file path that must be rewritten
            //
            if ( envValue != null ) {
                // Only non-null values are rewritten; a null from the parent is passed back as
                // null.
                envValue = rewrite( envValue );
            }
            
            return( envValue );
        } //getEnvValue()



        /**
         * Turns an absolute, existing path into forward-slash form and keeps surrounding quotes.
         * For example "\"C:\\my dir\"" becomes "\"C:/my dir\"" if that directory exists. Relative
         * or missing paths are returned unchanged.
         */
        private String rewrite( String envValue )
        {
            if ( Utils.isVoid( envValue ) ) {
                return( envValue );
            }
            
            // strip surrounding quotes
            String value = envValue;
            boolean quotesRemoved = false;
            if ( value.length() > 1 && value.startsWith( "\"" ) && value.endsWith( "\"" ) ) {
                value = value.substring( 1 , value.length()-1 );
                quotesRemoved = true;
            }
            File f = new File( value );
            // Checked on the unquoted value, so quoted paths containing spaces are still found on
            // disk.
            if ( f.isAbsolute() && f.exists() ) {
                value = fix( value );
            }

            // restore quotes if needed (file contains spaces)
            if ( quotesRemoved ) {
                value = "\"" + value + "\"";
            }
            return( value );
        } //rewrite()



        protected String unsafeCharacters()
        {
            String unsafeCharacters = super.unsafeCharacters();

            //
            // remove the path separator
            //
            int index = unsafeCharacters.indexOf( '\\' );
            // Only the first backslash is removed, so Windows paths are not treated as unsafe.
            if ( index >= 0 ) {
                unsafeCharacters =
                    unsafeCharacters.substring( 0 , index ) +
                    unsafeCharacters.substring( index + 1 , unsafeCharacters.length() );
            }

            return( unsafeCharacters );
        } //unsafeCharacters()

        
        
        /*(non-Javadoc)
         * @see com.raldanor.common.strategy.os.UnixStrategy.BashScript#getExecutionCommand(com.raldanor.common.service.Service)
         */
        protected String getExecutionCommand( Service service )
        {
            String command = super.getExecutionCommand( service );

            if ( Utils.isVoid( command ) ) {
                return( command );
            }

            //
            // parse the command and check tokens with separator
            //
            StringTokenizer st = new StringTokenizer( command , " \t\n\r\f" , true );
            if ( st.countTokens() <= 0 ) {
                return( command );
            }
            StringBuilder builder = new StringBuilder();
            while ( st.hasMoreTokens() ) {
                String token = rewrite( st.nextToken() );
                builder.append( token );
            }

            return( builder.toString() );
        } //getExecutionCommand()



        /*
         * (non-Javadoc)
         * @see com.raldanor.common.strategy.os.Script#getCommand(com.raldanor.common.service.Service)
         */
        protected String[] getCommand( Service service )
        {
            // Every backslash in the whole script text is changed to a forward slash before it is
            // passed to sh -c, not only those in paths.
            final String[] cmdArray = {
                "sh",
                "-c",
                fix( getContents() )
            };
            return( cmdArray );
        } //getCommand()
        

        
        protected String fix( String path )
        {
            // A null path becomes an empty string.
            if ( path == null ) {
                path = "";
            }
            return( escape( path.replace( '\\' , '/' ) ) );
        } //fix()



        protected String escape( String path )
        {
            // Returns the path as is; subclasses can override this to add escaping after slash
            // conversion.
            return( path );
        } //escape()
        
    } //class CygwinScript
    
} //class CygwinStrategy
