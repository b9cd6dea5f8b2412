package com.raldanor.common.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads the Input Stream Matching the 2 unique IDs:
 *
 * &lt;uniqueID&gt;START &lt;content1&gt; ... &lt;contentN&gt; &lt;uniqueID&gt;END
 * The reader based on the boolean "readPreceding", has 2 types of behavior:
 * 1. Returns only the lines coming before &lt;uniqueID&gt;START 
 *    by setting "readPreceding" to true
 * 2. Returns only the lines between &lt;uniqueID&gt;START and &lt;uniqueID&gt;END
 *    ( done by default )
 */
public class RaldaNorFilterReader extends BufferedReader {
    
    public static final String START_SUFFIX = "_START";
    public static final String END_SUFFIX = "_END";
    
    private static final Set<String> IGNORABLE_EXCEPTIONS_MESSAGES =
            new HashSet<String>( Arrays.asList( "bad file descriptor", "bad file number", 
                    "stream closed" ) );

    private final String startUniqueID;
    private final String endUniqueID;
    
    private boolean startMatched;
    private boolean endMatched;
    
    /** reads the preceding content */
    private boolean readPreceding;
    
    public RaldaNorFilterReader( final Reader in, final String uniqueID ) {
        super( in );
        
        if ( uniqueID == null ) {
            throw new IllegalArgumentException( "Can not specify a NULL ID" );
        }
        
        // Markers are whole lines compared with equals, so "job1" needs a line exactly
        // "job1_START" and one exactly "job1_END". Surrounding whitespace prevents a match.
        startUniqueID = uniqueID + START_SUFFIX;
        endUniqueID = uniqueID + END_SUFFIX;
    }
    
    public RaldaNorFilterReader( final Reader in, final String uniqueID, final boolean readPreceding ) {
        this( in, uniqueID );
        
        setReadPreceding( readPreceding );
    }
    
    public void setReadPreceding( final boolean readPreceding ) {
        this.readPreceding = readPreceding;
    }
    
    @Override
    public String readLine() throws IOException {
        
        // Once the end marker has been read, every later call returns null and reads nothing more
        // from the stream.
        if ( endMatched ) {
            return null;
        }

        // In preceding mode the start marker ends the output, and every later call keeps returning
        // null.
        if ( readPreceding && startMatched ) {
            return null;
        }

        String line = superReadLine();

        if ( readPreceding ) {
            if ( line != null && line.equals( startUniqueID ) ) {
                // I got to the startUniqueID
                // signals that we are done by sending back null
                startMatched = true;
                return null;
            }
            
            // not the start unique id
            return line;
        }
        
        if( line != null ) {
            
            // The first call in default mode consumes every line up to and including the start
            // marker. If the marker never appears, the whole input is consumed and null is
            // returned.
            if ( !startMatched ) {
                // Skip lines until the startUniqueID is found 
                while ( line != null && !line.equals( startUniqueID ) ) {
                    line = superReadLine();
                }
                
                startMatched = true;
                
                line = superReadLine();
            }
            
            // The end marker line itself is never returned to the caller.
            if ( !endMatched && line != null && line.equals( endUniqueID ) ) {
                endMatched = true;
                line = null;
            }
        }

        return line;
    }
    
    /**
     * Read errors whose message is in the ignorable set are treated as end of stream. Any other
     * IOException is rethrown.
     */
    private String superReadLine() throws IOException {
        try {
            return super.readLine();
        } catch ( IOException ioe ) {
            if (isIgnorable( ioe )) {
                return null;
            } else {
                throw ioe;
            }
        }
    }
    
    private boolean isIgnorable( IOException exception ) {
        String msg = exception.getMessage();
        // The message is lowercased first, so "Stream closed" also matches.
        if ( msg != null && IGNORABLE_EXCEPTIONS_MESSAGES.contains( msg.toLowerCase() ) ) {
            return true;
        } else {
            return false;
        }
    }

}
